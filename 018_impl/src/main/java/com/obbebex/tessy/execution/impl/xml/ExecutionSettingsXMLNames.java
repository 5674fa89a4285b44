/*
 * Package-private string constants for the execution settings XML, available to the reader and
 * writer in this package. Changing any value changes the file format, so files written earlier
 * would no longer match.
 */
package com.obbebex.tessy.execution.impl.xml;

interface ExecutionSettingsXMLNames {

    /**
     * Element names, most in plural and singular pairs such as operations and operation.
     */
    public static final String TAG_BATCHTEST = "batchtest";
    public static final String TAG_OPERATIONS = "operations";
    public static final String TAG_OPERATION = "operation";
    public static final String TAG_OPTIONS = "options";
    public static final String TAG_OPTION = "option";
    public static final String TAG_ARGUMENTS = "arguments";
    public static final String TAG_ARGUMENT = "argument";
    public static final String TAG_REQUIREMENTS = "requirements";
    public static final String TAG_REQUIREMENT = "requirement";
    public static final String TAG_TESTMEANS = "testmeans";
    public static final String TAG_TESTMEAN = "testmean";
    public static final String TAG_ELEMENTS = "elements";
    public static final String TAG_TESTCOLLECTION = "testcollection";
    public static final String TAG_FOLDER = "folder";
    public static final String TAG_MODULE = "module";
    public static final String TAG_TESTOBJECT = "testobject";
    /**
     * Attribute names, kept apart from the element names above.
     */
    public static final String ATTR_KEY = "key";
    public static final String ATTR_VALUE = "value";
    public static final String ATTR_NAME = "name";
    /**
     * Setting keys, most spelled after a matching ExecutionSettings property, e.g. generateDriver
     * for getGenerateDriver and setGenerateDriver.
     */
    public static final String KEY_EXECUTE_TEST = "executeTest";
    public static final String KEY_GENERATE_BATCH_REPORT = "generateBatchReport";
    public static final String KEY_GENERATE_TEST_REPORT = "generateTestReport";
    public static final String KEY_GENERATE_EXECUTION_COVERAGE_REPORT = "generateExecutionCoverageReport";
    public static final String KEY_GENERATE_PLANNING_COVERAGE_REPORT = "generatePlanningCoverageReport";
    public static final String KEY_CHECK_INTERFACE = "checkInterface";
    public static final String KEY_GENERATE_DRIVER = "generateDriver";
    public static final String KEY_RUN = "run";
    public static final String KEY_CREATE_NEW_TESTRUN = "createNewTestRun";
    public static final String KEY_INSTRUMENTATION = "instrumentation";
    public static final String KEY_REPORT_OUTPUT_DIRECTORY = "reportOutputDirectory";
}
