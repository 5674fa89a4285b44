/*
 * Defines the six execution operations that can be offered. Each constant carries five display
 * values: a title, a short title, a description, a message and an icon. The constructor stores
 * them in the order given and the getters return them unchanged.
 */
package com.obbebex.tessy.ui.execution;

import com.obbebex.ui.icons.common.Icon;

public enum ExecutionOperation {
	  /**
	   * The constant arguments are positional, in the order title, short title, description,
	   * message, icon. In every constant the third string is the "Edit ... Settings/Properties"
	   * line and the fourth is the instruction sentence.
	   */
	  DEFINE_BATCH_TEST(
		        "Define Batch Operation",
		        "Batch Operation", 
		        "Edit Batch Operation Properties",
		        "Select operations to be performed and edit settings for each operation.",
		        Icon.GEARS_EXECUTE),
		    EXECUTE_TEST(
		        "Execute Test", 
		        "Test Execution",
		        "Edit Test Execution Settings",
		        "Select test execution actions and choose instrumentation.", 
		        Icon.EXECUTE),
		    GENERATE_BATCH_REPORT(
		        "Generate Test Overview Report",
		        "Test Overview Report",
		        "Edit Test Overview Report Settings",
		        "Select output directory and set report options.", Icon.GEARS_REPORT),
		    GENERATE_PLANNING_COVERAGE_REPORT(
		        "Generate Planning Coverage Report",
		        "Planning Coverage Report",
		        "Edit Planning Coverage Report Settings",
		        "Select requirements, test means and output directory, and set report options.",
		        Icon.COVERAGE_REPORT),
		    GENERATE_EXECUTION_COVERAGE_REPORT(
		        "Generate Execution Coverage Report",
		        "Execution Coverage Report",
		        "Edit Execution Coverage Report Settings",
		        "Select requirements, test means and output directory, and set report options.",
		        Icon.COVERAGE_EXECUTION_REPORT),
		    GENERATE_TEST_REPORT(
		        "Generate Test Details Report",
		        "Test Details Report",
		        "Edit Test Details Report Settings",
		        "Select output directory and set report options.", 
		        Icon.GLOBE_REPORT);

		    /**
		     * All five fields are final and set once per constant, so the values never change at
		     * runtime.
		     */
		    private final String title;
		    private final String shortTitle;
		    private final String description;
		    private final String message;
		    private final Icon icon;
		    
		    /**
		     * Parameter order must match every constant's argument list above. Swapping two String
		     * parameters would compile but silently exchange the texts shown for all six
		     * operations.
		     */
		    ExecutionOperation(
		        final String title,
		        final String shortTitle,
		        final String description,
		        final String message,
		        final Icon icon) {
		        this.title = title;
		        this.shortTitle = shortTitle;
		        this.description = description;
		        this.message = message;
		        this.icon = icon;
		    }

		    public String getTitle() {
		        return title;
		    }
		    
		    public String getShortTitle() {
		        return shortTitle;
		    }

		    public String getDescription() {
		        return description;
		    }

		    public String getMessage() {
		        return message;
		    }

		    public Icon getIcon() {
		        return icon;
		    }
}
