/*
 * Lists execution and instrumentation flags of a test object, packs any set of them into bits 40
 * to 55 of a long, and reads them back with toSet while ignoring every other bit.
 */
package com.obbebex.tessy.model.common.api;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public enum TestExecutionState {
    // DO NOT CHANGE ORDER OF ENUM!!!
    
	DRIVER_GENERATED,
	DRIVER_BUILD,
	TEST_EXECUTED,
	TEST_EVALUATED,
	DEFINE_BREAKPOINT,
	TESTCASES_SEPARATLY,
	INSTRUMENTATION_C0,
	INSTRUMENTATION_C1,
	INSTRUMENTATION_C2,
	INSTRUMENTATION_TESTOBJECT_ONLY,
	CREATE_NEW_TESTRUN,
	TEST_ABORTED,
	INSTRUMENTATION_DC,
	INSTRUMENTATION_EPC,
	INSTRUMENTATION_FC,
	INSTRUMENTATION_CPC; 
	
	public static Set<TestExecutionState> getExecutionStates() {
		return fExecutionStates;
	}
	
	public static Set<TestExecutionState> getInstrumentationStates() {
		return fInstrumentationStates;
	}

	public static long getMask() {
		return Mask;
	}

	public static long getShift() {
		return Shift;
	}

	
	private static final int Shift = 40; // lower bits hold the TestDataState entries
	
	/**
	 * Covers 16 bits, exactly one per constant; a seventeenth constant would land on bit 56,
	 * outside the mask, and toSet would drop it.
	 */
	private static final long Mask = 0xFFFF0000000000L; // TestExecutionState bitmask
	
	private static final Set<TestExecutionState> fExecutionStates;
	
	private static final Set<TestExecutionState> fInstrumentationStates;

	static {
		// fExecutionStates holds the pipeline steps plus TEST_ABORTED; DEFINE_BREAKPOINT,
		// TESTCASES_SEPARATLY and CREATE_NEW_TESTRUN are in neither set.
		fExecutionStates = 
				EnumSet.of(DRIVER_GENERATED, DRIVER_BUILD, 
						TEST_EXECUTED, TEST_EVALUATED,
						TEST_ABORTED);
		
		
		fInstrumentationStates = EnumSet.of(INSTRUMENTATION_C0, 
				INSTRUMENTATION_C1, INSTRUMENTATION_C2,
				INSTRUMENTATION_DC, INSTRUMENTATION_EPC, INSTRUMENTATION_CPC,
				INSTRUMENTATION_FC, INSTRUMENTATION_TESTOBJECT_ONLY);

		
	}


	/**
	 * Sets the bit at each ordinal, then shifts by 40. For example, TEST_EXECUTED (ordinal 2)
	 * gives 4<<40 = 0x40000000000, and no arguments give 0. Because ordinals are bit positions,
	 * reordering the constants changes what every encoded value means.
	 */
	public static long toLong(TestExecutionState ... states) {
		long result = 0;
		for(final TestExecutionState state : states) {
			result |= 1l<<state.ordinal();
		}
		
		return (result << Shift);
	}
	
	public static long toLong(Set<TestExecutionState> states) {
		long result = 0;
		for(final TestExecutionState state : states) {
			result |= 1l<<state.ordinal();
		}
		
		return (result << Shift);
	}

	/**
	 * Masks to bits 40..55, shifts them down, then tests each constant's ordinal bit, so
	 * TestDataState bits held in the same long do not leak in.
	 */
	public static Set<TestExecutionState> toSet(long value) {
		Set<TestExecutionState> result = new HashSet<TestExecutionState>();
		
		value = (value & Mask)>>Shift;
		
		for(final TestExecutionState state : values()) {
			if( (value & 1l<<state.ordinal()) != 0) {
				result.add(state);
			}
		}
		
		return result;
	}


}
