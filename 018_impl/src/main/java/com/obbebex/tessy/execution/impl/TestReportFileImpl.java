/*
 * Immutable record tying a test report file to the test object it describes and, when one is
 * given, the specific test run.
 */
package com.obbebex.tessy.execution.impl;

import com.obbebex.tessy.execution.api.TestReportFile;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestRun;

import java.io.File;

/**
 * Implementation of {@link TestReportFile}.
 */
public class TestReportFileImpl implements TestReportFile{

    private final TestObject testObject;
    private final TestRun testRun;
    private final File file;
    
    /**
     * For reports without a run, so getTestRun returns null here; a null argument throws
     * NullPointerException.
     */
    public TestReportFileImpl(final TestObject testObject, final File file) {
        if(testObject == null || file == null) {
            throw new NullPointerException();
        }
        this.testObject = testObject;
        this.testRun = null;
        this.file = file;
    }
    
    public TestReportFileImpl(final TestRun testRun, final File file) {
        if(testRun == null || file == null) {
            throw new NullPointerException();
        }
        // The test object is taken from the run, so both getters stay consistent.
        this.testObject = testRun.getTestObject();
        this.testRun = testRun;
        this.file = file;
    }
    
    public TestObject getTestObject() {
        return testObject;
    }

    public TestRun getTestRun() {
        return testRun;
    }

    public File getFile() {
        return file;
    }
}
