/*
 * Registers defaults and export inclusion with a PreferenceService for the keys defined in
 * TessyPreferenceIds. initialize gives each listed key its starting value: booleans for most, a
 * string for the instrumentation mode and the four directory keys, and an int for the run limit.
 * initializeIncludeInExport then marks per key whether it is written out when preferences are
 * exported. The two lists differ: confirmation prompts start on but are kept out of export, while
 * display and execution options are exported.
 */
package com.obbebex.tessy.model.preferences;

import com.obbebex.preferences.api.PreferenceInitializer;
import com.obbebex.preferences.api.PreferenceService;

/**
 * This class initializes TESSY specific preferences
 */
public class TessyPreferenceInitializer implements PreferenceInitializer {	



	/**
	 * Each key appears once below, so its default is defined by a single line.
	 */
	public void initialize(final PreferenceService service) {
		/* preferences that require confirmation when performing a certain action */
		service.setDefault(TessyPreferenceIds.CHECK_SOURCE_BEFORE_EXECUTE, true);
		// These confirmation prompts, and the source check before execution above, start enabled,
		// so each dialog asks until the user switches it off.
		service.setDefault(TessyPreferenceIds.CONFIRM_DELETE, true);
		service.setDefault(TessyPreferenceIds.CONFIRM_DELETE_DYNAMIC, true);
		service.setDefault(TessyPreferenceIds.CONFIRM_DELETE_VARIABLE, true);
		service.setDefault(TessyPreferenceIds.CONFIRM_OVERWRITE, true);
		service.setDefault(TessyPreferenceIds.CONFIRM_REPLACE_TEST_SPECIFICATION, true);
		service.setDefault(TessyPreferenceIds.CONFIRM_SET_SEMANTIC_EQUAL, true);
		service.setDefault(TessyPreferenceIds.CONFIRM_RESTART, true);
		service.setDefault(TessyPreferenceIds.CONFIRM_REPLACE_EXISTING_PROJECT, true);
		service.setDefault(TessyPreferenceIds.CONFIRM_DELETE_PROJECT, true);
		service.setDefault(TessyPreferenceIds.CONFIRM_UPDATE_DATABASE, true);
		service.setDefault(TessyPreferenceIds.CONFIRM_UPDATE_CONFIGURATION, true);
		service.setDefault(TessyPreferenceIds.CONFIRM_RENUMBER, true);

		/* interface */
		service.setDefault(TessyPreferenceIds.HIDE_EMPTY_SECTIONS, false);
		// Options that hide or merge parts of the interface view start off, so the full view is
		// shown by default.
		service.setDefault(TessyPreferenceIds.HIDE_TYPE_NAMES, false);
		service.setDefault(TessyPreferenceIds.ONE_SECTION_FOR_GLOBALS_AND_EXTERNALS, false);
		// Although listed under interface, these two keys use the execution prefix; both remember
		// flags start false.
		service.setDefault(TessyPreferenceIds.REMEMBER_CREATE_TESTRUN, false);
		service.setDefault(TessyPreferenceIds.REMEMBER_DEFINE_BREAKPOINT, false);
		// A string default, not a boolean: lastExecution, one of the three values defined in
		// TessyPreferenceValues.
		service.setDefault(TessyPreferenceIds.REMEMBER_INSTRUMENTATION_SETTINGS, TessyPreferenceValues.REMEMBER_INSTRUMENTATION_LAST_EXECUTION);
		service.setDefault(TessyPreferenceIds.SHOW_ALIAS_NAMES, true);
		service.setDefault(TessyPreferenceIds.SHOW_AVAILABLE_TYPES_FOR_TESTOBJECTS, false);
		service.setDefault(TessyPreferenceIds.SHOW_CONSOLE_ON_ERROR, true);
		service.setDefault(TessyPreferenceIds.SHOW_DEFINES_FOR_TESTOBJECTS, false);
		service.setDefault(TessyPreferenceIds.SHOW_UNUSED_STRUCT_NAMES, false);
		service.setDefault(TessyPreferenceIds.SHOW_ASAP_UNIT, true);
		service.setDefault(TessyPreferenceIds.SORT_INTERFACE, true);
		service.setDefault(TessyPreferenceIds.SORT_PROJECT, true);
		// The overview page and the Problems view do not open automatically unless the user
		// enables them.
		service.setDefault(TessyPreferenceIds.SHOW_OVERVIEW_ON_STARTUP, false);
		service.setDefault(TessyPreferenceIds.SHOW_PROBLEMS_VIEW_ON_ERROR, false);
		// Imported and exported test data values are left unconverted by default.
		service.setDefault(TessyPreferenceIds.CONVERT_IMPORTED_VALUES_TO_ALLOWED_RANGE, false);
		service.setDefault(TessyPreferenceIds.CONVERT_TDE_VALUES_TO_ALLOWED_RANGE, false);
		service.setDefault(TessyPreferenceIds.AUTO_RESIZE_TEST_PROJECT_COLUMNS, true);
		service.setDefault(TessyPreferenceIds.SHOW_ASSOCIATED_VIEW, true);
		service.setDefault(TessyPreferenceIds.ENABLE_VALUE_CHECKING, true);
		// IMPORT_WORKSPACE defaults on, but it is the one key in this group kept out of export
		// below.
		service.setDefault(TessyPreferenceIds.IMPORT_WORKSPACE, true);
		service.setDefault(TessyPreferenceIds.EXPAND_ALL, false);
		// The four directory keys share the literal default $(PROJECTROOT), stored as given.
		service.setDefault(TessyPreferenceIds.IMPORT_EXPORT_TESTOBJECT_DIRECTORY, "$(PROJECTROOT)");
		service.setDefault(TessyPreferenceIds.EXPORT_MODULE_DIRECTORY, "$(PROJECTROOT)");
		service.setDefault(TessyPreferenceIds.ADD_SOURCE_FILE_DIRECTORY, "$(PROJECTROOT)");
		service.setDefault(TessyPreferenceIds.ADD_INCLUDE_DIRECTORY, "$(PROJECTROOT)");
		
		/* cte view status */
		service.setDefault(TessyPreferenceIds.CTE_RESTARTED_MESSAGE, true);       		

		/* interface */
		service.setDefault(TessyPreferenceIds.CONFIRM_STUBCHANGE, true);
		
		// Integer default of 5, the only int default in this method.
		service.setDefault(TessyPreferenceIds.MAX_TESTRUNS_PER_TESTOBJECT, 5);

		
		/* backup */
		service.setDefault(TessyPreferenceIds.ENABLE_VERIFY_MODULE_BACKUP, true);
		// Module backups are verified by default but leave test results out.
		service.setDefault(TessyPreferenceIds.INCLUDE_RESULTS_IN_MODULE_BACKUP, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initializeIncludeInExport(final PreferenceService service) {
		/* preferences that require confirmation when performing a certain action */
		service.setIncludeInExport(TessyPreferenceIds.CHECK_SOURCE_BEFORE_EXECUTE, true);
		// These twelve confirmation keys are marked false and so stay out of exported preferences,
		// unlike CHECK_SOURCE_BEFORE_EXECUTE just above.
		service.setIncludeInExport(TessyPreferenceIds.CONFIRM_DELETE, false);
		service.setIncludeInExport(TessyPreferenceIds.CONFIRM_DELETE_DYNAMIC, false);
		service.setIncludeInExport(TessyPreferenceIds.CONFIRM_DELETE_VARIABLE, false);
		service.setIncludeInExport(TessyPreferenceIds.CONFIRM_OVERWRITE, false);
		service.setIncludeInExport(TessyPreferenceIds.CONFIRM_REPLACE_TEST_SPECIFICATION, false);
		service.setIncludeInExport(TessyPreferenceIds.CONFIRM_SET_SEMANTIC_EQUAL, false);
		service.setIncludeInExport(TessyPreferenceIds.CONFIRM_RESTART, false);
		service.setIncludeInExport(TessyPreferenceIds.CONFIRM_REPLACE_EXISTING_PROJECT, false);
		service.setIncludeInExport(TessyPreferenceIds.CONFIRM_DELETE_PROJECT, false);
		service.setIncludeInExport(TessyPreferenceIds.CONFIRM_UPDATE_DATABASE, false);
		service.setIncludeInExport(TessyPreferenceIds.CONFIRM_UPDATE_CONFIGURATION, false);
		service.setIncludeInExport(TessyPreferenceIds.CONFIRM_RENUMBER, false);

		/* interface */
		service.setIncludeInExport(TessyPreferenceIds.HIDE_EMPTY_SECTIONS, true);
		// This group, HIDE_EMPTY_SECTIONS above included, is marked true throughout except
		// IMPORT_WORKSPACE, so these options travel with an export.
		service.setIncludeInExport(TessyPreferenceIds.HIDE_TYPE_NAMES, true);
		service.setIncludeInExport(TessyPreferenceIds.ONE_SECTION_FOR_GLOBALS_AND_EXTERNALS, true);
		service.setIncludeInExport(TessyPreferenceIds.REMEMBER_CREATE_TESTRUN, true);
		service.setIncludeInExport(TessyPreferenceIds.REMEMBER_DEFINE_BREAKPOINT, true);
		service.setIncludeInExport(TessyPreferenceIds.REMEMBER_INSTRUMENTATION_SETTINGS, true);
		service.setIncludeInExport(TessyPreferenceIds.SHOW_ALIAS_NAMES, true);
		service.setIncludeInExport(TessyPreferenceIds.SHOW_AVAILABLE_TYPES_FOR_TESTOBJECTS, true);
		service.setIncludeInExport(TessyPreferenceIds.SHOW_CONSOLE_ON_ERROR, true);
		service.setIncludeInExport(TessyPreferenceIds.SHOW_DEFINES_FOR_TESTOBJECTS, true);
		service.setIncludeInExport(TessyPreferenceIds.SHOW_UNUSED_STRUCT_NAMES, true);
		service.setIncludeInExport(TessyPreferenceIds.SORT_INTERFACE, true);
		service.setIncludeInExport(TessyPreferenceIds.SHOW_ASAP_UNIT, true);
		service.setIncludeInExport(TessyPreferenceIds.SORT_PROJECT, true);
		service.setIncludeInExport(TessyPreferenceIds.SHOW_OVERVIEW_ON_STARTUP, true);
		service.setIncludeInExport(TessyPreferenceIds.SHOW_PROBLEMS_VIEW_ON_ERROR, true);
		service.setIncludeInExport(TessyPreferenceIds.CONVERT_IMPORTED_VALUES_TO_ALLOWED_RANGE, true);
		service.setIncludeInExport(TessyPreferenceIds.CONVERT_TDE_VALUES_TO_ALLOWED_RANGE, true);
		service.setIncludeInExport(TessyPreferenceIds.AUTO_RESIZE_TEST_PROJECT_COLUMNS, true);
		service.setIncludeInExport(TessyPreferenceIds.SHOW_ASSOCIATED_VIEW, true);
		service.setIncludeInExport(TessyPreferenceIds.ENABLE_VALUE_CHECKING, true);
		// Marked false: the workspace-import flag is not written to exports.
		service.setIncludeInExport(TessyPreferenceIds.IMPORT_WORKSPACE, false);
		service.setIncludeInExport(TessyPreferenceIds.EXPAND_ALL, true);
		service.setIncludeInExport(TessyPreferenceIds.IMPORT_EXPORT_TESTOBJECT_DIRECTORY, true);
		service.setIncludeInExport(TessyPreferenceIds.EXPORT_MODULE_DIRECTORY, true);
		service.setIncludeInExport(TessyPreferenceIds.ADD_SOURCE_FILE_DIRECTORY, true);
		service.setIncludeInExport(TessyPreferenceIds.ADD_INCLUDE_DIRECTORY, true);
		
		// Of the keys given defaults above, CTE_RESTARTED_MESSAGE, CONFIRM_STUBCHANGE and
		// ENABLE_VERIFY_MODULE_BACKUP get no export call in this method, while the run limit here
		// is marked for export.
		service.setIncludeInExport(TessyPreferenceIds.MAX_TESTRUNS_PER_TESTOBJECT, true);

		/* backup */
		service.setIncludeInExport(TessyPreferenceIds.INCLUDE_RESULTS_IN_MODULE_BACKUP, true);
	}
}
