/*
 * Registers the default values for the execution preferences when Eclipse initializes the plugin's
 * preference defaults. Every batch step is on except the execution and planning coverage reports.
 * Each report goes to a report folder under the $(TESSY_TESTAREA) token, and its file name carries
 * tokens such as $(DATETIME) that are stored as they are. Every default goes through
 * ExecutionPreferences.setDefault, which appends the current project's identifier to the key.
 */
package com.obbebex.tessy.ui.execution.preferences;

import java.io.File;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

public class ExecutionPreferenceInitializer extends AbstractPreferenceInitializer {

    /**
     * The Eclipse runtime calls this when the store's defaults are first needed. Keys are
     * qualified by project at each call, so only the project that is current at that moment
     * receives these defaults.
     */
    @Override
    public void initializeDefaultPreferences() {

        // Default Values
        ExecutionPreferences.setDefault(ExecutionPreferences.EXECUTE_TEST, true);
        ExecutionPreferences.setDefault(ExecutionPreferences.GENERATE_BATCH_REPORT, true);
        ExecutionPreferences.setDefault(ExecutionPreferences.GENERATE_TEST_REPORT, true);
        ExecutionPreferences.setDefault(ExecutionPreferences.GENERATE_EXECUTION_COVERAGE_REPORT, false);
        ExecutionPreferences.setDefault(ExecutionPreferences.GENERATE_PLANNING_COVERAGE_REPORT, false);

        // File.separator gives the platform's separator, so on Windows the stored value reads
        // $(TESSY_TESTAREA)\report.
        ExecutionPreferences.setDefault(ExecutionPreferences.BATCH_REPORT_DIRECTORY, "$(TESSY_TESTAREA)" + File.separator + "report");
        ExecutionPreferences.setDefault(ExecutionPreferences.BATCH_REPORT_FILENAME, "TESSY_OverviewReport_$(DATETIME)");

        ExecutionPreferences.setDefault(ExecutionPreferences.TEST_REPORT_DIRECTORY, "$(TESSY_TESTAREA)" + File.separator + "report");
        ExecutionPreferences.setDefault(ExecutionPreferences.TEST_REPORT_FILENAME, "TESSY_DetailsReport_$(TESTOBJECT)_$(DATETIME)");

        ExecutionPreferences.setDefault(ExecutionPreferences.EXECUTION_COVERAGE_REPORT_DIRECTORY, "$(TESSY_TESTAREA)" + File.separator + "report");
        ExecutionPreferences.setDefault(ExecutionPreferences.EXECUTION_COVERAGE_REPORT_FILENAME, "TESSY_RequirementExecutionCoverageReport_$(DATETIME)");
        // Requirement and test mean selections start as empty strings. Once saved, they hold
        // comma-separated names.
        ExecutionPreferences.setDefault(ExecutionPreferences.EXECUTION_COVERAGE_REPORT_REQUIREMENTS, "");
        ExecutionPreferences.setDefault(ExecutionPreferences.EXECUTION_COVERAGE_REPORT_TESTMEANS, "");

        ExecutionPreferences.setDefault(ExecutionPreferences.PLANNING_COVERAGE_REPORT_DIRECTORY, "$(TESSY_TESTAREA)" + File.separator + "report");
        ExecutionPreferences.setDefault(ExecutionPreferences.PLANNING_COVERAGE_REPORT_FILENAME, "TESSY_RequirementPlanningCoverageReport_$(DATETIME)");
        ExecutionPreferences.setDefault(ExecutionPreferences.PLANNING_COVERAGE_REPORT_REQUIREMENTS, "");
        ExecutionPreferences.setDefault(ExecutionPreferences.PLANNING_COVERAGE_REPORT_TESTMEANS, "");
    }

}
