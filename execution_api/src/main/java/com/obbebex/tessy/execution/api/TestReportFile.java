package com.obbebex.tessy.execution.api;

import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestRun;

import java.io.File;

/**
 * A test report XML file of a test object, or of one of its test runs.
 */
public interface TestReportFile {

    TestObject getTestObject();

    /**
     * @return the test run of the report, or null for a report of the test object's latest results
     */
    TestRun getTestRun();

    /**
     * The report XML that the test details report renders. Plot images of the test run are written
     * into its parent directory.
     */
    File getFile();
}
