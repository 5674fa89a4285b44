/*
 * Forward variant: finds the next unassigned item after the start item.
 */
package com.obbebex.tessy.ida.view.commands;

public class NextUnassigned extends FindUnassigned {

	@Override
	protected boolean isReverseDirection() {
		return false;
	}
}
