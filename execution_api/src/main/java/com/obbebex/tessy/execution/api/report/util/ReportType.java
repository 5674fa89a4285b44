/*
 * Names the four kinds of report, each with a display name returned by getName; report file name
 * patterns are validated against one of these kinds.
 */
package com.obbebex.tessy.execution.api.report.util;

/**
 * The kinds of reports generated from execution settings.
 */
public enum ReportType {
    TEST_OVERVIEW("Test Overview Report"),
    TEST_DETAILS("Test Details Report"),
    PLANNING_COVERAGE("Planning Coverage Report"),
    EXECUTION_COVERAGE("Execution Coverage Report");

    private final String name;

    private ReportType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
