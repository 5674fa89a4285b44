package com.obbebex.tessy.model.common.api;

import java.util.HashSet;
import java.util.Set;

/**
 * Each ordinal is a bit position in a persisted long. Reordering or inserting constants changes
 * the meaning of stored values, so new constants go at the end only.
 */
public enum TestDataState {
    // DO NOT CHANGE ORDER OF ENUM!!!
    EXECUTEABLE, // TestItem can be executed,
    EXECUTED, // TestItem was executed,
    PASSED, // TestItem was executed and passed,
    FAILED, // TestItem was executed and failed,
    TESTDATA, // Test Data changed for TestItem,
    TESTDATA_PASSED, // Test Data was changed and passed,
    TESTDATA_FAILED, // Test Data was changed and failed,
    EVALMACROS, // Evaluation macros were executed,
    EVALMACROS_PASSED, // Evaluation macros were executed and passed,
    EVALMACROS_FAILED, // Evaluation macros wer executed and failed,
    EVALMACROS_EPILOG_PASSED, // Evaluation Macro passed in epilog,
    EVALMACROS_EPILOG_FAILED, // Evaluation Macro failed in epilog,
    EVALMACROS_STUBCODE_PASSED, // Evaluation Macro passed in stubfunction,
    EVALMACROS_STUBCODE_FAILED, // Evaluation Macro failed in stubfunction,
    CALLTRACE, // User Code changed,
    CALLTRACE_PASSED, // User Code changed and passed,
    CALLTRACE_FAILED, // User Code changed and failed,
    SCENARIO, // Stub or VAR attributes changed,
    SCENARIO_PASSED, // Stub or VAR attributes changed and passed,
    SCENARIO_FAILED, // Stub or VAR attributes changed and failed,
	OBSOLETE, // TestItem was executed but has an older test object version
    PROLOG, // Prolog has changed (triggered only in evaluation)
    EPILOG, // Epilog has changed (triggered only in evaluation)
    STUBFUNCTIONS, // Stub functions has changed (triggered only in evaluation)
    DECLARATIONS, // Global declarations has changed
    DEFINITIONS; // Global definitions has changed


    /**
     * The returned set is the shared static instance, so callers must not modify it.
     */
    public static Set<TestDataState> getExecutionStates() {
        return fExecutionStates;
    }

    public static Set<TestDataState> getDataStates() {
        return fDataStates;
    }

    public static Set<TestDataState> getFailedStates() {
        return fFailedStates;
    }

    public static Set<TestDataState> getUserCodeStates() {
        return fUserCodeStates;
    }

	public static Set<TestDataState> getEvalMacroStates() {
		return fEvalMacroStates;
	}

	/**
	 * The mask is already shifted by Shift. It can be ANDed directly with a value built by toLong.
	 */
	public static long getExecutionStatesMask() {
		return fExecutionStatesMask;
	}

	public static long getDataStatesMask() {
		return fDataStatesMask;
	}

	public static long getFailedStatesMask() {
		return fFailedStatesMask;
	}

	public static long getUserCodeStatesMask() {
		return fUserCodeStatesMask;
	}

	public static long getMask() {
		return Mask;
	}

	public static int getShift() {
		return Shift;
	}

	/**
	 * Bits 0 to 7 of the combined long are left free. TestObjectState uses them with shift 0.
	 */
	private static final int Shift = 8;

	/**
	 * Covers bits 8 to 39, which is 32 bits. That is room for ordinals 0 to 31, and the enum
	 * currently uses 0 to 25.
	 */
	private static final long Mask = 0xFFFFFFFF00L;

	private static final Set<TestDataState> fExecutionStates;

	private static final Set<TestDataState> fFailedStates;
	
	private static final Set<TestDataState> fDataStates;

	private static final Set<TestDataState> fUserCodeStates;

	private static final Set<TestDataState> fEvalMacroStates;

	private static final long fExecutionStatesMask;

	private static final long fFailedStatesMask;
	
	private static final long fDataStatesMask;

	private static final long fUserCodeStatesMask;

	static {
		// Every state that records an execution outcome, both passed and failed.
		fExecutionStates = new HashSet<TestDataState>(15);
		
		fExecutionStates.add(EXECUTED);
		fExecutionStates.add(FAILED);
		fExecutionStates.add(PASSED);

		fExecutionStates.add(TESTDATA_FAILED);
		fExecutionStates.add(TESTDATA_PASSED);

		fExecutionStates.add(EVALMACROS_FAILED);
		fExecutionStates.add(EVALMACROS_PASSED);
		fExecutionStates.add(EVALMACROS_EPILOG_PASSED);
		fExecutionStates.add(EVALMACROS_EPILOG_FAILED);
		fExecutionStates.add(EVALMACROS_STUBCODE_PASSED);
		fExecutionStates.add(EVALMACROS_STUBCODE_FAILED);
		
		fExecutionStates.add(CALLTRACE_FAILED);
		fExecutionStates.add(CALLTRACE_PASSED);

		fExecutionStates.add(SCENARIO_FAILED);
		fExecutionStates.add(SCENARIO_PASSED);
		
		fEvalMacroStates = new HashSet<TestDataState>(6);
		fEvalMacroStates.add(EVALMACROS_FAILED);
		fEvalMacroStates.add(EVALMACROS_PASSED);
		fEvalMacroStates.add(EVALMACROS_EPILOG_PASSED);
		fEvalMacroStates.add(EVALMACROS_EPILOG_FAILED);
		fEvalMacroStates.add(EVALMACROS_STUBCODE_PASSED);
		fEvalMacroStates.add(EVALMACROS_STUBCODE_FAILED);

		// States that mark test data as changed but not yet executed.
		fDataStates = new HashSet<TestDataState>(4);
		fDataStates.add(TESTDATA);
		fDataStates.add(EVALMACROS);
		fDataStates.add(CALLTRACE);
		fDataStates.add(SCENARIO);
		
		fFailedStates = new HashSet<TestDataState>(3);
		fFailedStates.add(TESTDATA_FAILED);
		fFailedStates.add(EVALMACROS_FAILED);
		fFailedStates.add(CALLTRACE_FAILED);
		fFailedStates.add(SCENARIO_FAILED);
		
		// Changes to user code, which the constant comments say are triggered during evaluation.
		fUserCodeStates = new HashSet<TestDataState>(5);
		fUserCodeStates.add(PROLOG);
		fUserCodeStates.add(EPILOG);		
		fUserCodeStates.add(DECLARATIONS);
		fUserCodeStates.add(DEFINITIONS);
		fUserCodeStates.add(STUBFUNCTIONS);
		
		// The masks are computed after the sets are filled. The fields above must be initialised
		// first, or the masks would be 0.
		fExecutionStatesMask = TestDataState.toLong(fExecutionStates);
		fFailedStatesMask = TestDataState.toLong(fFailedStates);
		fDataStatesMask = TestDataState.toLong(fDataStates);
		fUserCodeStatesMask = TestDataState.toLong(fUserCodeStates);
		
	}


	/**
	 * Sets the bit at each state's ordinal and then shifts by 8. For example PASSED has ordinal 2,
	 * which gives 4 << 8 = 0x400. No arguments give 0.
	 */
	public static long toLong(TestDataState ... states) {
		long result = 0;
		for(final TestDataState state : states) {
			result |= 1l<<state.ordinal();
		}
		
		return (result << Shift);
	}
	
	public static long toLong(Set<TestDataState> states) {
		long result = 0;
		for(final TestDataState state : states) {
			result |= 1l<<state.ordinal();
		}
		
		return (result << Shift);
	}

	/**
	 * Strips the other state groups with Mask and then shifts back. For example 0x400 gives
	 * {PASSED}. Unknown bits inside the mask are ignored.
	 */
	public static Set<TestDataState> toSet(long value) {
		Set<TestDataState> result = new HashSet<TestDataState>();
		
		value = (value & Mask)>>Shift;
		
		for(final TestDataState state : values()) {
			if( (value & 1<<state.ordinal()) != 0) {
				result.add(state);
			}
		}
		
		return result;
	}
}
