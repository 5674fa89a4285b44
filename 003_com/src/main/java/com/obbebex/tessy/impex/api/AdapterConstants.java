/*
 * Shared constants that import and export adapters inherit by extending this interface: sheet
 * names, field keys, table header labels and the column ids of those headers. ExcelExportAdapter
 * finds each table by matching a header array against a row of its sheet. It finds a general or
 * user code field by its key cell and writes the value into the cell to the right of it.
 */
package com.obbebex.tessy.impex.api;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Constants for import/export adapters
 * 
 */
public interface AdapterConstants {

	
	public String EMPTY_FIELD = "";
	public String IGNORED_VALUE = "*ignore*";
	public String NONE_VALUE = "*none*";
	public String INPUT_PASSING = "i";
	public String OUTPUT_PASSING = "o";
	
	public String GENERAL_TAB = "General";
	public String GENERAL_FIELD_TESSY_VERSION = "Tessy Version";
	public String GENERAL_FIELD_PDB_FILE = "PDB File";
	public String GENERAL_FIELD_PROJECT = "Project";
	public String GENERAL_FIELD_MODULE = "Module";
	public String GENERAL_FIELD_TESTOBJECT = "Testobject";
	public String GENERAL_FIELD_EXPORT_DATE = "Export Date";		
	/**
	 * Interface fields are static, so every implementer shares this one list object. Its order
	 * differs from the declarations above: the Tessy version key comes last.
	 */
	public ArrayList<String> GENERAL_TAB_KEYS = new ArrayList<String>(Arrays.asList(
			GENERAL_FIELD_PDB_FILE,
			GENERAL_FIELD_PROJECT,
			GENERAL_FIELD_MODULE,
			GENERAL_FIELD_TESTOBJECT,
			GENERAL_FIELD_EXPORT_DATE,
			GENERAL_FIELD_TESSY_VERSION
			));
	
	public String USER_CODE_TAB = "User Code";
	public String USER_CODE_FIELD_DEFINITION = "Definition:";
	public String USER_CODE_FIELD_DECLARATION = "Declaration:";
	public String USER_CODE_TEST_ITEM_LIST_KEY = "Test Item List";
	public ArrayList<String> USER_CODE_TAB_KEYS = new ArrayList<String>(Arrays.asList(
			USER_CODE_FIELD_DEFINITION,
			USER_CODE_FIELD_DECLARATION
			));
	/**
	 * Each *_ID is the 1-based position of its label in the header array, so the array index is
	 * id-1. For example, USER_CODE_CODE_ID 5 gives index 4, "Code". checkTableHeader compares the
	 * header cells by position, so the array order is the column order the sheet must have.
	 */
	public String USER_CODE_TEST_CASE = "Test Case";
	public int USER_CODE_TEST_CASE_ID = 1;
	public String USER_CODE_TEST_STEP = "Test Step";
	public int USER_CODE_TEST_STEP_ID = 2;		
	public String USER_CODE_TYPE = "Type";
	public int USER_CODE_TYPE_ID = 3;
	public String USER_CODE_PART = "Part";
	public int USER_CODE_PART_ID = 4;
	public String USER_CODE_CODE = "Code";
	public int USER_CODE_CODE_ID = 5;
	public String[] USER_CODE_TABLE_HEADER = {USER_CODE_TEST_CASE,USER_CODE_TEST_STEP,USER_CODE_TYPE,USER_CODE_PART,USER_CODE_CODE};

	public String PROPERTIES_TAB = "Properties";
	public String PROPERTIES_TEST_CASE = "Test Case";
	public String PROPERTIES_TEST_STEP = "Test Step";
	/**
	 * The test case and test step ids are declared out of line with their labels, but they still
	 * match positions 1 and 2 of PROPERTIES_TABLE_HEADER.
	 */
	public int PROPERTIES_TEST_CASE_ID = 1;
	public int PROPERTIES_TEST_STEP_ID = 2;		
	public String PROPERTIES_REPEAT_COUNT = "Repeat Count";
	public int PROPERTIES_REPEAT_COUNT_ID = 3;
	public String PROPERTIES_NAME="Name";
	public int PROPERTIES_NAME_ID = 4;	
	public String PROPERTIES_DESCRIPTION = "Description";
	public int PROPERTIES_DESCRIPTION_ID = 5;		
	public String PROPERTIES_SPECIFICATION = "Specification";
	public int PROPERTIES_SPECIFICATION_ID = 6;		
	public String PROPERTIES_COMMENT = "Comment";
	public int PROPERTIES_COMMENT_ID = 7;		
	public String[] PROPERTIES_TABLE_HEADER = {PROPERTIES_TEST_CASE,PROPERTIES_TEST_STEP,PROPERTIES_REPEAT_COUNT,PROPERTIES_NAME,PROPERTIES_DESCRIPTION,PROPERTIES_SPECIFICATION,PROPERTIES_COMMENT};		

	/**
	 * A four-column properties layout with no test case or test step columns. Its ids shift, so
	 * Name is 2 here but 4 in the layout above.
	 */
	public String OLD_PROPERTIES_NUMBER = "Number";
	public int OLD_PROPERTIES_NUMBER_ID = 1;		
	public String OLD_PROPERTIES_NAME="Name";
	public int OLD_PROPERTIES_NAME_ID = 2;	
	public String OLD_PROPERTIES_DESCRIPTION = "Description";
	public int OLD_PROPERTIES_DESCRIPTION_ID = 3;		
	public String OLD_PROPERTIES_SPECIFICATION = "Specification";
	public int OLD_PROPERTIES_SPECIFICATION_ID = 4;		
	public String[] OLD_PROPERTIES_TABLE_HEADER = {OLD_PROPERTIES_NUMBER,OLD_PROPERTIES_NAME,OLD_PROPERTIES_DESCRIPTION,OLD_PROPERTIES_SPECIFICATION};		

	public String STUBS_TAB = "Stubs";
	public String STUBS_TEST_CASE = "Test Case";
	public int STUBS_TEST_CASE_ID = 1;
	public String STUBS_TEST_STEP = "Test Step";
	public int STUBS_TEST_STEP_ID = 2;
	public String STUBS_STUB = "Stub";
	public int STUBS_STUB_ID = 3;
	public String STUBS_STUB_BODY = "Stub Body";
	public int STUBS_STUB_BODY_ID = 4;
	public String[] STUBS_TABLE_HEADER = {STUBS_TEST_CASE,STUBS_TEST_STEP,STUBS_STUB,STUBS_STUB_BODY};		

	/**
	 * This uses the same sheet name as STUBS_TAB, so the name alone cannot separate the two stub
	 * layouts. Only the two-column header differs.
	 */
	public String OLD_STUBS_TAB = "Stubs";
	public String OLD_STUBS_STUB = "Stub";
	public int OLD_STUBS_STUB_ID = 1;
	public String OLD_STUBS_STUB_BODY = "Stub Body";
	public int OLD_STUBS_STUB_BODY_ID = 2;
	public String[] OLD_STUBS_TABLE_HEADER = {OLD_STUBS_STUB,OLD_STUBS_STUB_BODY};

    public String CALL_TRACE_TAB = "Call Trace";
	public String CALL_TRACE_TEST_CASE = "Test Case";
	public int CALL_TRACE_TEST_CASE_ID = 1;
	public String CALL_TRACE_TEST_STEP = "Test Step";
	public int CALL_TRACE_TEST_STEP_ID = 2;
	public String CALL_TRACE_COUNT = "Count";
	public int CALL_TRACE_COUNT_ID = 3;
	public String CALL_TRACE_EXPECTED_FUNCTION = "Expected Function";
	public int CALL_TRACE_EXPECTED_FUNCTION_ID = 4;
	public String[] CALL_TRACE_TABLE_HEADER = {CALL_TRACE_TEST_CASE,CALL_TRACE_TEST_STEP,CALL_TRACE_COUNT,CALL_TRACE_EXPECTED_FUNCTION};
	
	/**
	 * No header is defined for this tab. ExcelExportAdapter.createValuesSheets reuses or creates a
	 * sheet of this name and adds "Values 1", "Values 2" and so on when more sheets are needed.
	 */
	public String VALUES_TAB = "Values";
	
	public String HEADER_TAB = "Tessy";
	public String HEADER_VERSION = "Version";
	public String HEADER_FILE_TYPE = "File Type";		
	public String HEADER_FILE_TYPE_IMPEX = "Import/Export";	
}
