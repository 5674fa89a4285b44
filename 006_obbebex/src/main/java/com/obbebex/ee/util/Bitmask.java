/*
 * Keeps one long of flag bits, with methods that replace it, clear or set given bits, and test
 * whether any or all given bits are on; the static forms wrap a raw value in a temporary instance
 * to run the same tests.
 */
package com.obbebex.ee.util;

public class Bitmask {
	/**
	 * Full field for all bit mask fields.
	 */
	private long fBitmask;
	
	public Bitmask(long bitmask) {
		fBitmask = bitmask;
	}

	public Bitmask(Bitmask b) {
		fBitmask = b.fBitmask;
	}
	
	public long get() {
		return this.fBitmask;
	}
	
	public void reset(long bitmask) {
		this.fBitmask = bitmask;
	}
	
	public void clear(long bitmask) {
		fBitmask &= ~bitmask;
	}
	
	public void set(long bitmask) {
		fBitmask |= bitmask;
	}
	
	public void clearAndSet(long clearMask, long setMask) {
		// Only bits that are also in clearMask survive the AND, so clearMask names the bits to
		// keep; the bits in setMask are then turned on.
		fBitmask &= clearMask;
		fBitmask |= setMask;
	}
	
	
	public boolean isSet(long bitmask) {
		return ((fBitmask & bitmask) != 0);
	}
	
	public boolean isNotSet(long bitmask) {
		return ((fBitmask & bitmask) == 0);
	}
	
	public boolean allSet(long bitmask) {
		// With a value of 0b0110, allSet(0b0010) is true but allSet(0b0011) is false, while
		// isSet(0b0011) is still true.
		return ((fBitmask & bitmask) == bitmask);
	}
	
	// static
	
	public static boolean isSet(long bitmask, long flag) {
		Bitmask b = new Bitmask(bitmask);
		return b.isSet(flag);
	}

	public static boolean isNotSet(long bitmask, long flag) {
		Bitmask b = new Bitmask(bitmask);
		return b.isNotSet(flag);
	}
	
	public static boolean allSet(long bitmask, long flag) {
		Bitmask b = new Bitmask(bitmask);
		return b.allSet(flag);
	}	
	
}
