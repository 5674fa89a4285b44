/*
 * Collects in one final class, with no methods, the element names, attribute names, a few
 * attribute values and defaults that spell the scenario and work-task XML vocabulary, plus an
 * integer format number. Keeping the spellings here means a renamed element or attribute changes
 * in one place for every user of the field.
 */
package com.obbebex.tessy.sce.impl;

public final class XMLNames {
    /**
     * The only numeric value among the leading final constants. By name it pairs with
     * ATTR_FILEVERSION, which is declared further down.
     */
    public static final int XML_FILEVERSION = 3;
    public static final String ATTR_NEXT_USED_ID = "next_timestep_id";
    /* Worktasks */
    public static final String ELEM_WORKTASKLIST = "worktasks";
    public static final String ELEM_WORKTASK = "worktask";
    /**
     * Shares the text "time" with ATTR_TIME below. Both constants therefore name the same
     * attribute and cannot be told apart on a parsed element.
     */
    public static final String ATTR_TIMEBASED = "time";
    public static final String ATTR_SEGMENTBASED = "seg";
    public static final String ATTR_FUNC_ID = "func_id";
    public static final String ATTR_START = "start";
    public static final String ATTR_CYCLE_TIME = "cycle";
    public static final String ATTR_MODE = "mode";
    public static final String ATTR_SEGMENT_COUNT = "segment_count";
    public static final String ATTR_CRANKSHAFT_POSITION = "crank_shaft_pos";
    public static final String ATTR_INIT_CRANKSHAFT_POSITION = "init_crank_shaft_pos";
    public static final String ATTR_ENGINE_SPEED_VARNAME = "engine_speed_name";
    public static final String ATTR_ACTUAL_SEGMENT_VARNAME = "actual_segment_name";
    public static final String ATTR_MODE_VARIABLE_ID = "mode_var_id";
    /**
     * From here on the fields are static but not final, so an assignment anywhere changes the
     * spelling for every later read. The final String constants above are compile-time constants
     * and are inlined into the classes that use them.
     */
    public static String ATTR_FILEVERSION = "fileversion";
    public static String ELEM_CALLEDFUNCTION = "calledfunction";
    public static String ATTR_ID = "id";
    public static String ATTR_TIMEFRAME = "timeframe";
    public static String ATTR_CALLCOUNT = "callcount";
    public static String ATTR_STUB = "stub";
    public static String ELEM_CHECKVARIABLE = "checkvariable";
    public static String ATTR_EVALNAME = "evalname";
    public static String ATTR_EXPECTED = "expected";
    public static String ATTR_ACTUAL = "actual";
    public static String ATTR_EVAL = "eval";
    public static String ELEM_DECLARATIONS = "declarations";
    public static String ELEM_DEFINITIONS = "definitions";
    public static String ELEM_STUBS = "stubs";
    public static String ELEM_FUNCTIONCALL = "functioncall";
    public static String ELEM_PARAMETER = "parameter";
    public static String ATTR_NAME = "name";
    public static String ATTR_VALUE = "value";
    public static String ELEM_RETURN = "return";
    public static String ATTR_EVALMODE = "evalmode";
    public static String ELEM_HEXSET = "hexset";
    public static String ELEM_HEXCHECK = "hexcheck";
    public static String ATTR_ADDRESS = "address";
    public static String ATTR_CONTENT = "content";
    public static String ATTR_PASSING = "passing";
    public static String ATTR_TYPE = "type";
    public static String ATTR_EXECUTED = "executed";
    public static String ELEM_SETVARIABLE = "setvariable";
    public static String ELEM_TIMESTEP = "step";
    public static String ATTR_TIME = "time";
    public static String ELEM_USERCODE = "usercode";
    public static String ATTR_CODE = "code";
    public static String ATTR_PLAIN_CODE = "plaincode";
    /* scenario */
    public static String ELEM_PROJECT = "project";
    public static String ELEM_SCENARIOLIST = "scenarios";
    public static String ELEM_SCENARIO = "scenario";
    /**
     * Same text as ELEM_WORKTASK. XML keeps element names and attribute names apart, so an
     * attribute with this name does not clash with the element.
     */
    public static String ATTR_WORKTASK = "worktask";
    public static String ATTR_TIMEUNIT = "timeunit";
    public static String ATTR_TIMESTEP = "timestep";
    public static String ATTR_DURATION = "duration";
    /**
     * The ATTRVAL fields are attribute values, not names. ATTRVAL_TIMESTEP has the same text as
     * the ATTR_TIMESTEP name just above.
     */
    public static String ATTRVAL_DEFAULT = "default";
    public static String ATTRVAL_TIMESTEP = "timestep";
    public static String ELEM_EVALMACRO = "evalmacro";
    public static String ATTR_RESULT = "result";
    public static String ATTR_POSITION = "pos";
    public static String ELEM_CALL = "call";
    public static String ELEM_CALLTRACES = "calltraces";
    public static String ELEM_CALLTRACE = "calltrace";
    /**
     * A bare number with no unit stored beside it. DEFAULT_TIMEUNIT holds the unit text "ms"
     * separately.
     */
    public static int DEFAULT_TIMESTEP = 10;
    public static String DEFAULT_TIMEUNIT = "ms";
    public static String DEFAULT_BINARY_DATA_NAME = "New Data";
    public static String ELEM_TESTDATA_STATE = "testdata_state";
}
