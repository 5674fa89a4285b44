/*
 * Holds a long and tests bits against it: isSet needs every bit of the argument, isAnySet needs at
 * least one, so a zero argument gives true and false.
 */
package com.obbebex.ite.tessy.logic.impl.util;

public class Bitmask {
	
	private long fMask;
	
	public Bitmask(long mask) {
		fMask = mask;
	}
	
	public final boolean isSet(long testMask) {
		if((fMask & testMask) == testMask)
			return true;
		return false;
	}
	
	public final boolean isAnySet(long testMask) {
		if((fMask & testMask) != 0)
			return true;
		return false;
	}

}
