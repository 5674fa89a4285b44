package com.obbebex.tessy.coverageviewer.misc.xml;

/**
 * Holds the names of the important elements
 */
public class XmlNames {

	/** Some basic information needed to create pages */
	public final static String ELEM_CONDITIONS = "conditions";
	/**
	 * Names here must match the element and attribute names of the XML files exactly, since
	 * lookups compare strings.
	 */
	public final static String ELEM_BRANCHES = "branches";
	/**
	 * Child of the coverage file root holding the total C1 figures read by XmlHelper.
	 */
	public final static String ELEM_C1_DATA = "c1_data";
	/**
	 * Count attribute of a data element.
	 */
	public final static String ATTR_COUNT = "count";

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// element names
	// ///////////////////////////////////////////////////////////////////////////////////////////

	/***** - basics - **************/
	/** condition statement */
	public final static String ELEM_IF = "if";
	/** "then" belonging to if */
	public final static String ELEM_THEN = "then";
	/** "else" belonging to if */
	public final static String ELEM_ELSE = "else";

	/** The return element that contains information for a return value */
	public final static String ELEM_RETURN = "return";

	/** a block */
	public final static String ELEM_BLOCK = "block";

	/** a statement */
	public final static String ELEM_STATEMENT = "statement";
	/** a logical statement */
	public final static String ELEM_LOGICAL_STATEMENT = "logical_statement";

	
	/** a loop statement */
	public final static String ELEM_LOOP = "loop";

	/** a break statement */
	public final static String ELEM_BREAK = "break";

	// /////////////*** - Switch statements **/////////////////////
	/** switch statement */
	public final static String ELEM_SWITCH = "switch";
	/** case statement */
	public final static String ELEM_CASE = "case";
	/** default case statement */
	public final static String ELEM_DEFAULT = "default";

	// ///////////- Goto statements ///////////////////////)/////
	/** a label for the target of a goto statement */
	public final static String ELEM_LABEL = "label";
	/** a goto statement */
	public final static String ELEM_GOTO = "goto";
	/** a continue statement */
	public final static String ELEM_CONTINUE = "continue";

	// /////////// ///////////////////////////////////////////////////////////////////

	/** the function element that gives information about a function */
	public final static String ELEM_FUNCTION = "function";
	/** the scenario element */
	public final static String ELEM_SCENARIO = "scenario";

	/** element for the flow of a function */
	public final static String ELEM_FLOW = "flow";

	/** element for the subflows of a function */
	public final static String ELEM_SUBFLOWS = "subflows";

	/** element for a subflow of a function */
	public final static String ELEM_SUBFLOW = "subflow";

	/** element for summarizing the MC/C tables */
	public final static String ELEM_MCC_TABLE = "mcc_tables";

	/** element for summarizing the MC/DC tables */
	public final static String ELEM_MCDC_TABLE = "mcdc_tables";

	/** element for a single table (+decision/condition coverage) */
	public final static String ELEM_TESTSTEP = "teststep";

	/** element for a single branch */
	public final static String ELEM_BRANCH = "branch";

	/** element for a single condition */
	public final static String ELEM_CONDITION = "condition";

	/** element for listing files */
	public final static String ELEM_FILES = "files";

	/** element for listing a file */
	public final static String ELEM_FILE = "file";

	/** element for an column in C1_MCC_MCDC coverage table */
	public final static String ELEM_COLUMN = "column";

	/** element for an row in C1_MCC_MCDC coverage table */
	public final static String ELEM_ROW = "row";

	/**
	 * Element holding one coverage table.
	 */
	public final static String ELEM_COVERAGE_TABLE = "coverage_table";

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// attribute names
	// ///////////////////////////////////////////////////////////////////////////////////////////

	public final static String ATTR_ID = "id";

	/**
	 * Key that getCondition and findConditionElement use to match if and loop elements.
	 */
	public final static String ATTR_CONDITION_ID = "condition_id";

	/**
	 * Attribute name of an else branch flagged as synthetic.
	 */
	public final static String ATTR_SYNTHETIC_ELSE = "synthetic";

	// default value element
	public final static String ELEM_VALUE = "value";
	// default value element's attribute containing value as readable text
	public final static String ATTR_TEXT = "text";

	/**
	 * Marks an element that stands for a function call.
	 */
	public final static String ATTR_IS_CALL = "is_call";

	/** postcheck attribute of if, loop elements */
	public final static String ATTR_POSTCHECK = "postcheck";

	// Case statement number
	public final static String ATTR_CASE_ID = "case_id";

	// goto statement id
	public final static String ATTR_LABEL_ID = "label_id";

	// from token number
	public final static String ATTR_FROM = "from";
	// end token number
	public final static String ATTR_TO = "to";

	// does case statement has default case ( label followed has id or default )
	public final static String ATTR_HASDEFAULT = "hasdefault";

	/**
	 * Type attribute, compared against the branch type names below.
	 */
	public final static String ATTR_TYPE = "type";

	// defines coverage of data element (table or c1)
	public final static String ATTR_COVERAGE = "coverage";

	// defines number of branches or conditions ( if only branches or
	// if/conditions depend on element )
	public final static String ATTR_NUM_BRANCHES = "number_branches";

	// defines number of reached branches ( if only reached branches or reached
	// if/conditions depend on element )
	public final static String ATTR_REACHED_BRANCHES = "reached_branches";

	// defines number of rows for tables ( if only reached rows depend on
	// element )
	public final static String ATTR_ROW_COUNT = "row_count";

	// defines number of reached rows for tables
	public final static String ATTR_REACHED_ROW_COUNT = "reached_rows_count";

	// default is false. Result of case statement must match latest case or fall
	// through but against last case
	public final static String ATTR_FALL_THROUGH = "fall_through";

	/**
	 * Holds the file name on file elements, read by getSourceFiles.
	 */
	public final static String ATTR_NAME = "name";

	public final static String ATTR_TESSY_VERSION = "tessy_version";
	public final static String ATTR_TESSY_PATCH_VERSION = "tessy_patch_version";
	/**
	 * Read from the root element by getInstrumentationMode.
	 */
	public final static String ATTR_INSTRUMENTATION_MODE = "mode";

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// branch types
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public final static String BRANCHTYPE_THEN = "then";
	/**
	 * Branch type names; some share a spelling with element names above, so one string can mean
	 * either.
	 */
	public final static String BRANCHTYPE_ELSE = "else";
	public final static String BRANCHTYPE_CASE = "case";
	public final static String BRANCHTYPE_SWITCH = "switch";
	public final static String BRANCHTYPE_LABEL = "label";
	public final static String BRANCHTYPE_LOOP_BODY = "loop_body";
	public final static String BRANCHTYPE_LOOP_EXIT = "loop_exit";

}
