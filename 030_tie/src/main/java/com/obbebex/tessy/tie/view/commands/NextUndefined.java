/*
 * Forward search: the rotated tree order is scanned as is.
 */
package com.obbebex.tessy.tie.view.commands;

public class NextUndefined extends FindUndefined {
	@Override
	protected boolean isReverseDirection() {
		return false;
	}
}
