package com.obbebex.tessy.model.preferences;

/**
 * This class provides TESSY specific keys for preferences
 */
public class TessyPreferenceIds {
	
	/**
	 * Ask if a user really wants to delete an object.
	 */
	public static final String CONFIRM_DELETE = "dialog.confirmDelete";
	
	/**
	 * Ask if the user wants to restore a backup struct/union that would overwrite another type.
	 */
	public static final String CONFIRM_OVERWRITE = "dialog.confirmOverwrite";
	
	/**
	 * Ask if the user wants to copy the test specification from another test case of the same test object.
	 */
	public static final String CONFIRM_REPLACE_TEST_SPECIFICATION = "dialog.confirmReplaceTestSpecification";

	/**
	 * Ask if the user wants to delete a dynamic data item.
	 */
	public static final String CONFIRM_DELETE_DYNAMIC = "dialog.confirmDeleteDynamic";

	
	/**
	 * Ask if the user wants to delete a global or static local variable.
	 */
	public static final String CONFIRM_DELETE_VARIABLE = "dialog.confirmDeleteVariable";
	
	
	/**
	 * Ask if the user wants to reset the "Semantic Testdata Generation" flag for all peripheral items.
	 */
	public static final String CONFIRM_SET_SEMANTIC_EQUAL = "dialog.confirmSetSemanticEqual";

	/**
	 * Ask whether the test execution should be repeated in case of an crash.
	 */
	public static final String CONFIRM_RESTART = "dialog.confirmRestart";

	
	/**
	 * Ask whether an existing project should be replaced when importing.
	 */
	public static final String CONFIRM_REPLACE_EXISTING_PROJECT = "dialog.confirmReplace";
	
	/**
	 * Ask whether a project should be deleted.
	 */
	public static final String CONFIRM_DELETE_PROJECT = "dialog.confirmDeleteProject";
	
	/**
	 * Ask if the user wants to update the database.
	 */
	public static final String CONFIRM_UPDATE_DATABASE = "dialog.confirmUpdateDatabase";

	/**
	 * Ask if the user wants to update the test configuration in his environment.
	 */
	public static final String CONFIRM_UPDATE_CONFIGURATION = "dialog.confirmUpdateConfiguration";

	/**
	 * Ask if the user wants to renumber the test cases of this test interface of module to get a clean numbering order.
	 */
	public static final String CONFIRM_RENUMBER = "dialog.confirmRenumber";

	/**
	 * Last edited test object import/exort directory.
	 */
	public static final String IMPORT_EXPORT_TESTOBJECT_DIRECTORY = "dialog.importExportTestObjectDirectory";
	
	/**
	 * Last edited module import/exort directory.
	 */
	public static final String EXPORT_MODULE_DIRECTORY = "dialog.importExportModuleDirectory";
	
	/**
	 * Last added source file directory.
	 */
	public static final String ADD_SOURCE_FILE_DIRECTORY = "dialog.addSourceFileDirectory";

	/**
	 * Last added include directory.
	 */
	public static final String ADD_INCLUDE_DIRECTORY = "dialog.addIncludeDirectory";
	
	/**
	 * Whether to create a new identical test run (test object + instrumentation configuration + compile configuration) or to use the
	 * existing test run.
	 */
	public static final String REMEMBER_CREATE_TESTRUN = "execution.rememberCreateTestRun";
	
	/**
	 * Whether to generate additional startup code at entry into the function to put initialization data to the breakpoint.
	 */
	public static final String REMEMBER_DEFINE_BREAKPOINT = "execution.rememberDefineBreakpoint";
	
	/**
	 * Whether to use the instrumentation configuration of the last test run, the last test object instrumentation setting
	 * or the default instrumentation setting.
	 */
	public static final String REMEMBER_INSTRUMENTATION_SETTINGS = "execution.rememberInstrumentation";

	/**
	 * Whether source objects, i.e. source files and global functions, shall automatically be checked before executing a test or test suite.
	 */
	public static final String CHECK_SOURCE_BEFORE_EXECUTE = "execution.checkSourceBeforeExecute";
	

	/**
	 * Whether the TESSY console shall be shown automatically in case of an error or not
	 */
	public static final String SHOW_CONSOLE_ON_ERROR = "execution.showConsoleOnError";
	
	/**
	 * Maximum number of test runs kept per test object; the initializer sets its default to 5.
	 */
	public static final String MAX_TESTRUNS_PER_TESTOBJECT = "execution.maxTestRunsPerTestObject";
	 

	/**
	 * Collapse struct and alias trees, eliminate redundant type names, hide primitive data types.
	 */
	public static final String SORT_INTERFACE = "interface.sort";

	/**
	 * Do not show empty struct sections.
	 */
	public static final String HIDE_EMPTY_SECTIONS = "interface.hideEmptySections";

	/**
	 * Hide type names for simple elements.
	 */
	public static final String HIDE_TYPE_NAMES = "interface.hideTypeNames";

	/**
	 * Do not use separate sections for globals and externals.
	 */
	public static final String ONE_SECTION_FOR_GLOBALS_AND_EXTERNALS = "interface.oneSectionForGlobalsAndExternals";
	
	/**
	 * Show type aliases for test fixture parameters that are defined with alias type but are stored with struct type.
	 */
	public static final String SHOW_ALIAS_NAMES = "interface.showAliasNames";
	
	
	/**
	 * Show primitive data types when creating a new test object.
	 */
	public static final String SHOW_AVAILABLE_TYPES_FOR_TESTOBJECTS = "interface.showAvailableTypesForTestObjects";
	
	/**
	 * Show object-like macro definitions when creating a new test object.
	 */
	public static final String SHOW_DEFINES_FOR_TESTOBJECTS = "interface.showDefinesForTestObjects";
	
	/**
	 * Show all struct and union names from the symbol trees when creating a new test object.
	 */
	public static final String SHOW_UNUSED_STRUCT_NAMES = "interface.showUnusedStructNames";	
	
	/**
	 * Ask the user to confirm a stub modification before actually executing the modification.
	 */
	public static final String CONFIRM_STUBCHANGE = "interface.confirmStubChange";	
	
	/**
	 * Show ASAP units in the edit area
	 */
	public static final String SHOW_ASAP_UNIT = "interface.showAsapUnit";	
	
	/**
	 * Expand all struct elements in struct view
	 */
	public static final String EXPAND_ALL = "interface.expandAll";


	/**
	 * Sort test objects.
	 */
	public static final String SORT_PROJECT = "project.sort";

	/**
	 * Show overview page automatically when opening a project.
	 */
	public static final String SHOW_OVERVIEW_ON_STARTUP = "project.showOverview";
	
	/**
	 * Whether the Problems view shall automatically be shown in case of an instrumentation error or not.
	 */
	public static final String SHOW_PROBLEMS_VIEW_ON_ERROR = "project.showProblemsViewOnError";
	
	/**
	 * Whether columns of the test project view are resized automatically.
	 */
	public static final String AUTO_RESIZE_TEST_PROJECT_COLUMNS = "project.autoResizeTestProjectColumns";
	 
	/**
	 * Whether the associated view is shown.
	 */
	public static final String SHOW_ASSOCIATED_VIEW = "project.showAssociatedView"; 

	
	/** Enable checking test data when entering values into the test data browser **/
	public static final String ENABLE_VALUE_CHECKING = "tdb.enableValueChecking";

	/** Enable including test results in module backups **/
	public static final String INCLUDE_RESULTS_IN_MODULE_BACKUP = "backup.includeTestResults";
	
	/** Enable verifying module backups after export **/
	public static final String ENABLE_VERIFY_MODULE_BACKUP = "backup.enableVerifyModuleBackup";

	
	/**
	 * Convert imported test data values to the allowed range of the corresponding simple element when importing from a project, backup or source code tests.
	 */
	public static final String CONVERT_IMPORTED_VALUES_TO_ALLOWED_RANGE = "testdata.convertImportValues";	

	/**
	 * Convert test data values in the allowed value range of the tested element when exporting test cases to a test data elements, e.g. assigning a
	 * test data value of True to an int variable.
	 */
	public static final String CONVERT_TDE_VALUES_TO_ALLOWED_RANGE = "testdata.convertTdeValues";
	
	/**
	 * Indicates whether an import should import workspace data for auto-imports.
	 */
	public static final String IMPORT_WORKSPACE = "internal.importWorkspace";

	/**
	 * Indicates whether the CTE view had been restarted.
	 */
	public static final String CTE_RESTARTED_MESSAGE = "cteview.restarted";

}
