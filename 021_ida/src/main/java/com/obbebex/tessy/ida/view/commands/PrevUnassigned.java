/*
 * Backward variant: finds the previous unassigned item before the start item.
 */
package com.obbebex.tessy.ida.view.commands;

public class PrevUnassigned extends FindUnassigned {

	@Override
	protected boolean isReverseDirection() {
		return true;
	}
}
