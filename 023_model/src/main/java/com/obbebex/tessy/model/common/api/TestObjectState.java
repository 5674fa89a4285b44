/*
 * Lists eight test object states and converts sets of them to and from a bit field held in the low
 * eight bits of a long.
 */
package com.obbebex.tessy.model.common.api;

import java.util.HashSet;
import java.util.Set;

public enum TestObjectState {
	ADDED, REMOVED, INTERFACE_CHANGED, INTERFACE, INTERFACE_IS_EMPTY, xxx, SCENARIO, TESTITEMS;
	
	private static final int Shift = 0;
	private static final long Mask = (0xFFL >> Shift);

	/**
	 * Each bit position is the ordinal, so {REMOVED, SCENARIO} gives 2 | 64 = 66. The result does
	 * not depend on set order, and an empty set gives 0.
	 */
	public static long toLong(Set<TestObjectState> states) {
		long result = 0;
		
		for(final TestObjectState state : TestObjectState.values()) {
			if(states.contains(state)) {
				result |= 1<<state.ordinal();
			}
		}
		
		return result;
	}

	public static Set<TestObjectState> toSet(long value) {
		Set<TestObjectState> result = new HashSet<TestObjectState>();
		
		value = (value & Mask)>>Shift;
		
		for(final TestObjectState state : values()) {
			if( (value & 1<<state.ordinal()) != 0) {
				result.add(state);
			}
		}
		
		return result;
	}

	public static long getMask() {
		return Mask;
	}

	public static long getShift() {
		return Shift;
	}
	
	
}
