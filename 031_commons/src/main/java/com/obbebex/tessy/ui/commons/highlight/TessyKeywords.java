package com.obbebex.tessy.ui.commons.highlight;

/**
 * Names of the TESSY macros known to the usercode editor.
 * <br>{@link #TESSY_EVALMACRO} is the argument template appended to the name
 * of an evaluation macro when it is inserted.
 */
public class TessyKeywords {

	public static final String TESSY_EVAL_U8 = "TESSY_EVAL_U8";

	public static final String TESSY_EVAL_S8 = "TESSY_EVAL_S8";

	public static final String TESSY_EVAL_U16 = "TESSY_EVAL_U16";

	public static final String TESSY_EVAL_S16 = "TESSY_EVAL_S16";

	public static final String TESSY_EVAL_U32 = "TESSY_EVAL_U32";

	public static final String TESSY_EVAL_S32 = "TESSY_EVAL_S32";

	public static final String TESSY_EVAL_U64 = "TESSY_EVAL_U64";

	public static final String TESSY_EVAL_S64 = "TESSY_EVAL_S64";

	public static final String TESSY_EVAL_FLOAT = "TESSY_EVAL_FLOAT";

	public static final String TESSY_EVAL_DOUBLE = "TESSY_EVAL_DOUBLE";

	public static final String TESSY_EVAL_LONGDOUBLE = "TESSY_EVAL_LONGDOUBLE";

	/**
	 * Appended right after a macro name on insertion, forming a full call ending in a newline.
	 */
	public static final String TESSY_EVALMACRO = "(\"name\", actual, ==, expected);\n";

	public static final String TS_CURRENT_TESTCASE = "TS_CURRENT_TESTCASE";

	public static final String TS_CURRENT_TESTSTEP = "TS_CURRENT_TESTSTEP";

	public static final String TS_TESTOBJECT_RETURN = "TS_TESTOBJECT_RETURN";

	public static final String TS_REPEAT_COUNT = "TS_REPEAT_COUNT";

	public static final String TS_CALL_COUNT = "TS_CALL_COUNT";
}
