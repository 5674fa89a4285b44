/*
 * Backward search: the rotated tree order is reversed before scanning.
 */
package com.obbebex.tessy.tie.view.commands;

public class PreviousUndefined extends FindUndefined {
	@Override
	protected boolean isReverseDirection() {
		return true;
	}
}
