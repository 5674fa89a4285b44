/*
 * Declares the readable and writable settings of a test execution and of the four reports that can
 * follow it. These cover which operations run; which tree elements, test cases and test runs are
 * included; which execution steps and which instrumentation are used; and, per report, a
 * directory, a file name pattern, options and, for the coverage reports, requirement documents and
 * test means. The only logic sits in the two default methods, which translate between the separate
 * instrumentation type and coverage type settings and one ExecutionInstrumentation value.
 */
package com.obbebex.tessy.execution.api;

import com.obbebex.birt.reporting.api.ReportOption;
import com.obbebex.ite.requirement.api.RequirementDocument;
import com.obbebex.ite.testmeans.api.TestMean;
import com.obbebex.tessy.model.common.api.CoverageType;
import com.obbebex.tessy.model.common.api.InstrumentationType;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestRun;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The settings of a test execution and of the reports generated with it (a batch test, saved as
 * a .tbs file).
 */
public interface ExecutionSettings {

    /**
     * The directory of the report XML files, and the report directory when none is set.
     */
    String DEFAULT_REPORT_DIRECTORY = new File(System.getProperty("java.io.tmpdir"), "tessy_report").getPath();

    /**
     * Whether "compile/link" is offered as an execution step of its own.
     */
    boolean ENABLE_CL = true;

    // Operations

    boolean getExecuteTest();

    void setExecuteTest(boolean executeTest);

    boolean getGenerateBatchReport();

    void setGenerateBatchReport(boolean generateBatchReport);

    boolean getGenerateTestReport();

    void setGenerateTestReport(boolean generateTestReport);

    boolean getGenerateExecutionCoverageReport();

    void setGenerateExecutionCoverageReport(boolean generateExecutionCoverageReport);

    boolean getGeneratePlanningCoverageReport();

    void setGeneratePlanningCoverageReport(boolean generatePlanningCoverageReport);

    // Elements

    List<TessyTreeItem> getElements();

    void setElements(Collection<? extends TessyTreeItem> elements);

    boolean getSortElements();

    void setSortElements(boolean sortElements);

    List<TestObject> getTestObjects();

    List<Module> getModules();

    List<TestObject> getTestObjects(Module module);

    List<TestItem<?>> getTestCases(TestObject testObject);

    void setTestCases(TestObject testObject, Collection<? extends TestItem<?>> testCases);

    // Test execution

    boolean useDefaultInstrumentation();

    void setUseDefaultInstrumentation(boolean flag);

    boolean useDefaultCoverage();

    void setUseDefaultCoverage(boolean flag);

    boolean useDefaultCoveragePerTestObject();

    void setUseDefaultCoveragePerTestObject(boolean flag);

    /**
     * The default getInstrumentation derives its value from this and getCoverageTypes on each
     * call.
     */
    InstrumentationType getInstrumentationType();

    void setInstrumentationType(InstrumentationType type);

    Set<CoverageType> getCoverageTypes();

    /**
     * From setInstrumentation this receives an empty set, {BRANCH}, {MCDC, MCC} or all three, so a
     * set holding only MCC becomes MCDC and MCC after getInstrumentation is passed back to
     * setInstrumentation.
     */
    void setCoverageTypes(Collection<CoverageType> coverageTypes);

    /**
     * @return the instrumentation type and the C1/C2 coverage types as one value
     */
    default ExecutionInstrumentation getInstrumentation() {
        // valueOf returns NONE when the type is null or NONE or when no C1/C2 coverage is set;
        // otherwise BRANCH gives C1 and MCDC or MCC gives C2, e.g. TESTOBJECT_ONLY with {BRANCH,
        // MCC} yields C12_TESTOBJECT. Coverage types other than these three do not change the
        // result.
        return ExecutionInstrumentation.valueOf(getInstrumentationType(), getCoverageTypes());
    }

    /**
     * Sets the instrumentation type and the coverage types of the given value.
     */
    default void setInstrumentation(ExecutionInstrumentation instrumentation) {
        // A null argument is treated as NONE, which writes instrumentation type NONE and an empty
        // coverage set.
        ExecutionInstrumentation value = instrumentation == null ? ExecutionInstrumentation.NONE : instrumentation;
        // Both setters are called, type first; if the getters return what was set,
        // getInstrumentation then gives back the same value, since every value but NONE pairs a
        // type other than NONE with at least one coverage type. Example: C2_CALLEDFUNC writes
        // CALLED_FUNCTIONS and {MCDC, MCC}.
        setInstrumentationType(value.getInstrumentationType());
        // getCoverageTypes builds a new EnumSet on each call, so every call passes a fresh set.
        setCoverageTypes(value.getCoverageTypes());
    }

    boolean getCompileLink();

    void setCompileLink(boolean compileLink);

    boolean getCheckInterface();

    void setCheckInterface(boolean checkInterface);

    boolean getGenerateDriver();

    void setGenerateDriver(boolean generateDriver);

    boolean getRun();

    void setRun(boolean run);

    /**
     * @return null if each test object decides by itself
     */
    Boolean getTestCasesSeparately();

    /**
     * Boolean rather than boolean, so that null can leave the choice to each test object, as
     * documented on the getter.
     */
    void setTestCasesSeparately(Boolean testCasesSeparately);

    boolean getCreateNewTestRun();

    void setCreateNewTestRun(boolean createNewTestRun);

    boolean getDefineBreakpoint();

    void setDefineBreakpoint(boolean defineBreakpoint);

    boolean getCheckSource();

    void setCheckSource(boolean checkSource);

    // Reports (common)

    String getTemplatePath();

    void setTemplatePath(String templatePath);

    String getTestOverviewReportTemplate();

    String getTestDetailsReportTemplate();

    String getCoverageReportTemplate();

    String getLogoImage();

    void setLogoImage(String logoImage);

    // Test overview (batch) report

    String getBatchReportDirectory();

    void setBatchReportDirectory(String directory);

    String getBatchReportFileNamePattern();

    void setBatchReportFileNamePattern(String pattern);

    List<ReportOption> getBatchReportOptions();

    void setBatchReportOptions(Collection<? extends ReportOption> options);

    // Test details report

    List<TestRun> getTestRuns(TestObject testObject);

    void setTestRuns(TestObject testObject, Collection<? extends TestRun> testRuns);

    String getTestReportDirectory();

    void setTestReportDirectory(String directory);

    String getTestReportFileNamePattern();

    void setTestReportFileNamePattern(String pattern);

    List<ReportOption> getTestReportOptions();

    void setTestReportOptions(Collection<? extends ReportOption> options);

    // Execution coverage report

    String getExecutionCoverageReportDirectory();

    void setExecutionCoverageReportDirectory(String directory);

    String getExecutionCoverageReportFileNamePattern();

    void setExecutionCoverageReportFileNamePattern(String pattern);

    List<ReportOption> getExecutionCoverageReportOptions();

    void setExecutionCoverageReportOptions(Collection<? extends ReportOption> options);

    List<RequirementDocument> getExecutionCoverageReportRequirements();

    void setExecutionCoverageReportRequirements(Collection<? extends RequirementDocument> requirements);

    List<TestMean> getExecutionCoverageReportTestMeans();

    void setExecutionCoverageReportTestMeans(Collection<? extends TestMean> testMeans);

    // Planning coverage report

    String getPlanningCoverageReportDirectory();

    void setPlanningCoverageReportDirectory(String directory);

    String getPlanningCoverageReportFileNamePattern();

    void setPlanningCoverageReportFileNamePattern(String pattern);

    List<ReportOption> getPlanningCoverageReportOptions();

    void setPlanningCoverageReportOptions(Collection<? extends ReportOption> options);

    List<RequirementDocument> getPlanningCoverageReportRequirements();

    void setPlanningCoverageReportRequirements(Collection<? extends RequirementDocument> requirements);

    List<TestMean> getPlanningCoverageReportTestMeans();

    void setPlanningCoverageReportTestMeans(Collection<? extends TestMean> testMeans);
}
