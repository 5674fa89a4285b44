package com.obbebex.ite.tessy.logic.api;

import java.util.List;

/**
 * This interface defines XML entity to handle <code>Testobject</code> XML tag.
 */

public interface TestobjectXMLEntity extends ITEObjectXMLEntity, TestitemContainerXMLEntity, ProjectObjectXMLEntity, TestcodeProviderXMLEntity {

    /** Cover interest object instrumentation mask */
    long INSTRUMENTATION_MASK = 0xF000;
    /** Cover interest object instrumented for C1 coverage */
    long INSTRUMENTATION_C1 = 0x1000;
    /** Cover interest object instrumented for C1 coverage tested */
    long INSTRUMENTATION_C1_ALL = 0x2000;
    /** Cover interest object instrumented for C2(MCC) coverage */
    long INSTRUMENTATION_C2 = 0x4000;
    /** Cover interest object instrumented for C2(MCC) coverage tested */
    long INSTRUMENTATION_C2_ALL = 0x8000;
    /** Cover interest object instrumented for C1 coverage */
    long INSTRUMENTATION_C1_ANY = (INSTRUMENTATION_C1 | INSTRUMENTATION_C1_ALL);
    /** Cover interest object instrumented for C2(MCC) coverage */
    long INSTRUMENTATION_C2_ANY = (INSTRUMENTATION_C2 | INSTRUMENTATION_C2_ALL);
    /** Cover interest object state mask */
    long STATE_MASK = 0xFF;
    /** Cover interest object state initially */
    long STATE_INITIAL = 0x00000001;
    /** Cover interest object interface available */
    long STATE_INTERFACE = 0x00000002;
    /** Cover interest object testcases available */
    long STATE_TESTCASES = 0x00000004;
    /** Cover interest object test data available */
    long STATE_TESTDATA = 0x00000008;
    /** Cover interest object driver generated */
    long STATE_DRIVER_GENERATED = 0x00000010;
    /** Cover interest object driver build */
    long STATE_DRIVER_BUILD = 0x00000020;
    /** Cover interest object executed */
    long STATE_EXECUTED = 0x00000040;
    /** Cover interest object results got */
    long STATE_RESULTS_OK = 0x00000080;



    /**
     * Return list of all test cases contained in this test object.
     * @return list of all test cases contained in this test object
     */
    List<TestcaseXMLEntity> getTestcaseList();

    /**
     * Create and return an initialized {@link ExecutionSettingsXMLEntity} object
     * for this test object which then can be used in {@link #execute(ExecutionSettingsXMLEntity)} method.
     * @return initialized {@link ExecutionSettingsXMLEntity} object for this test object
     */
    ExecutionSettingsXMLEntity initializeExecutionSettings();

    /**
     * Executes current test object with the given {@link ExecutionSettingsXMLEntity} .
     * @param executionSettings
     */
    void execute(ExecutionSettingsXMLEntity executionSettings);

    /**
     * Returns the execution start time.
     * If start time is not available, the time is 0
     */
    long getExecutionStartTime();

    /**
     * Returns the execution end time.
     * If end time is not available, the time is 0
     */
    long getExecutionEndTime();

    /**
     * Returns an XML Entity for the coverage of this test object or null if no coverage was calculated.
     */
    CoverageXMLEntity getCoverage();

    /**
     * Returns a new {@link TestcaseXMLEntity} with an unused ID within its parents list of children, but without any input or expected data in the test data tree.
     */
    TestcaseXMLEntity createTestcase();
}
