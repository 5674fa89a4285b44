package com.obbebex.tessy.model.common.api;

/**
 * For each test step the level of tracing can be configured. The values are
 * encoded in mask<br>
 */
public interface ExecutionInstrumentation {

    /** disable tracing */
    final static int INSTRUMENT_NONE = 1;

    /** Trace function entry */
    final static int INSTRUMENT_C0 = 1 << 1;

    /** Trace return of non-void functions */
    final static int INSTRUMENT_C1 = 1 << 2;

    /** Trace content of performed branches (no meaning for coverage) */
    final static int INSTRUMENT_C2 = 1 << 3;

    /** check for modified condition / decision coverage */
    final static int INSTRUMENT_FLAG_C2_MCDC = 1 << 8;

    /** check for modified condition coverage */
    final static int INSTRUMENT_FLAG_C2_MCC = 1 << 9;

    /** check for decision coverage */
    final static int INSTRUMENT_FLAG_C2_DC = 1 << 12;

    /** trace entry point coverage (Tessy) */
    final static int INSTRUMENT_EPC = 1 << 13;

    /** trace function call coverage (Tessy) */
    final static int INSTRUMENT_FC = 1 << 14;

    /** trace call pair coverage (Tessy) */
    final static int INSTRUMENT_CPC = 1 << 15;

    /** add instrumentation to test object only */
    final static int INSTRUMENT_TESTOBJECT_ONLY = 1 << 4;

    /** this is the default (no special bit set) */
    final static int INSTRUMENT_CALLED_FUNCTIONS = 0;

    /**
     * The bits combine with OR. For example, C0 | C1 = 2 | 4 = 6. CALLED_FUNCTIONS is 0, so it is
     * the state when TESTOBJECT_ONLY (16) is not set and cannot be tested with a bit AND.
     */
    public int getMask();

}
