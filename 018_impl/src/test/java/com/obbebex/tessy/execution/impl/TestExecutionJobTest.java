/*
 * Drives whole test executions end to end in a started platform: each test builds or reuses a test
 * object, writes its test data and user code through the test-data factory and providers, runs the
 * execution job, and asserts the execution, data and result states it leaves. The class-level
 * setup starts the data daemon, a Derby network server and the model platform in a temporary root,
 * links the test driver program and the user code templates into it, and creates the shared `add`
 * test object. Tests that change the shared test object restore its data or epilog in a finally
 * block, so the other tests can keep expecting every case to pass.
 */
package com.obbebex.tessy.execution.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obbebex.tessy.execution.api.ExecutionInstrumentation;
import com.obbebex.tessy.execution.api.ExecutionSettings;
import com.obbebex.tessy.execution.api.TessyExecutionService;
import com.obbebex.tessy.execution.api.report.TessyReportService;
import com.obbebex.tessy.idb.api.IDBDatabaseFactory;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFStubUsage;
import com.obbebex.tessy.model.ModelPlatform;
import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.AttributeFactory;
import com.obbebex.tessy.model.common.TessyEnvironmentService;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestExecutionState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.sce.api.Evaluable.Result;
import com.obbebex.tessy.sce.api.FunctionCall;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.controller.ScenarioFactory;
import com.obbebex.tessy.services.TessyModuleService;
import com.obbebex.tessy.tdb.api.TDBCalltraceEntry;
import com.obbebex.tessy.tdb.api.TDBCalltraceProvider;
import com.obbebex.tessy.tdb.api.TDBDeclarationsDefinitionsProvider;
import com.obbebex.tessy.tdb.api.TDBEvaluationMacro;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBInterfaceObjectFactory;
import com.obbebex.tessy.tdb.api.TDBPrologEpilogProvider;
import com.obbebex.tessy.tdb.api.TDBStubCodeProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBUsercodeProvider;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tdb.database.Daemon;
import com.obbebex.tessy.tdb.database.TestDatabase;
import com.obbebex.tessy.tdb.impl.TDBTestStepImpl;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.List;
import java.util.prefs.Preferences;

import org.apache.derby.drda.NetworkServerControl;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Executing a test object with two test cases through the execution service's job, the test
 * driver stand-in (stubs/programs/exp32) and the evaluation into the test report, and the test
 * overview and details reports of it, on the platform's services (023's ModelPlatform), the test
 * data daemon and the report renderer stand-in.
 */
public class TestExecutionJobTest {

    /**
     * Temporary folder that serves as the platform root, the project location, the place for
     * generated sources, batch files and reports, and the BIN folder of the driver program.
     */
    private static File root;
    /**
     * Project created once in setup; each analyzedModule call adds a new document and module to
     * it.
     */
    private static Project project;
    /**
     * The shared `add` test object with its two passing test cases, used by every test that does
     * not build its own module.
     */
    private static TestObject testObject;
    /**
     * Value of the execution server's port preference read in setup, after the platform started
     * but before any execution ran.
     */
    private static String portBeforeFirstUse;

    /**
     * Runs once before all tests, and the order matters: the port preference is cleared and read
     * around platform startup, and the test object needs the daemon, the Derby server and the
     * platform to be up before it can be created.
     */
    @BeforeClass
    public static void startPlatform() throws Exception {
        root = Files.createTempDirectory("execution").toFile();
        Preferences server = Preferences.userRoot().node("Obbebex/Tessy-30/ExecutionServer");
        // Clears any port left over from an earlier run, so that a null read later shows the
        // platform start alone did not publish one.
        server.remove("Port");
        Daemon.start();
        // the test database as the test driver reads it: through a Derby network server on its port
        new NetworkServerControl(InetAddress.getLoopbackAddress(), Integer.parseInt(System.getenv("TESSY_DERBYD_PORT")))
                .start(null);
        ModelPlatform.start(root, "test");
        // Connecting once and disconnecting again opens the system database under sys/DERBY before
        // any test object is created.
        TestDatabase template = new TestDatabase(new File(root, "sys/DERBY").getAbsolutePath());
        template.connect();
        template.disconnect();
        // the test driver program is run from the BIN folder beside the system folder
        new File(root, "BIN").mkdirs();
        // The relative target resolves against the working directory of the test process, so these
        // links are only valid when the tests run from the module folder.
        Files.createSymbolicLink(new File(root, "BIN/exp32.exe").toPath(),
                Paths.get("../stubs/programs/exp32/exp32.exe").toAbsolutePath());
        // the installation's user code templates
        Files.createSymbolicLink(new File(root, "sys/templates").toPath(),
                Paths.get("../027_services/src/main/resources/sys/templates").toAbsolutePath());
        testObject = createTestObject(root);
        // Read after createTestObject has analyzed and saved a module, so any port published by
        // that work would already show here.
        portBeforeFirstUse = server.get("Port", null);
    }

    /**
     * Shorthand that runs the shared `add` test object.
     */
    private static ExecutionSettings execute() throws Exception {
        return execute(testObject);
    }

    /** Runs the test execution job of the settings: executes the test object with its test cases. */
    private static ExecutionSettings execute(TestObject testObject) throws Exception {
        // Generating the driver is switched on for every run made through this helper, so each run
        // rebuilds the driver from the current test data and user code.
        ExecutionSettings settings = settings(testObject);
        settings.setGenerateDriver(true);
        Job job = Services.require(TessyExecutionService.class).createTestExecutionJob(settings, null);
        job.schedule();
        // join blocks until the job ends, so every state and file the job writes is in place
        // before the caller makes its assertions.
        job.join();
        // The job's status text is the failure message, so a failed run shows its reason in the
        // test output.
        assertTrue(job.getResult().toString(), job.getResult().isOK());
        // The same settings are returned so that a caller can reuse them, for example to configure
        // report generation for the same run.
        return settings;
    }

    /** Settings that run the test object with all its test cases at once. */
    private static ExecutionSettings settings(TestObject testObject) {
        ExecutionSettings settings = Services.require(TessyExecutionService.class).createExecutionSettings();
        settings.setElements(List.of(testObject));
        settings.setExecuteTest(true);
        // All test cases run in one driver run instead of one run per test case.
        settings.setTestCasesSeparately(false);
        settings.setRun(true);
        return settings;
    }

    @Test
    public void testObjectWithTwoTestCasesIsExecutedAndEvaluated() throws Exception {
        execute();

        // Both states must be present at once: executed alone would not show that the evaluation
        // step ran.
        assertTrue(testObject.getTestExceutionState().containsAll(
                EnumSet.of(TestExecutionState.TEST_EXECUTED, TestExecutionState.TEST_EVALUATED)));
        assertEquals(2, testObject.getTestCaseList().size());
        for (TestItem<?> testCase : testObject.getTestCaseList()) {
            // Case 1 feeds 1 to both inputs and expects 2, and case 2 feeds 2 and expects 4, so
            // both pass when add returns a + b.
            assertTrue(testCase.getTestDataState().containsAll(EnumSet.of(TestDataState.EXECUTED, TestDataState.PASSED)));
        }
        // Compared with Boolean.TRUE because isPassed returns a Boolean; a null result would also
        // fail this assertion.
        assertEquals(Boolean.TRUE, testObject.getTestResult().isPassed());
        assertTrue(testObject.getEvaluationResultFile().isFile());

        // the driver computes add(2, 2) = 4: an expected 5 fails that step alone
        TestCase second = (TestCase) testObject.getTestCaseList().get(1);
        try {
            // The inputs stay 2 and 2 while the expected value becomes 5, so only this case's
            // comparison changes.
            setTestData(second, 2, 5);
            execute();
            // The first case is still passed, which shows one failing case does not spoil its
            // neighbour, yet the object's overall result turns false.
            assertTrue(testObject.getTestCaseList().get(0).getTestDataState().contains(TestDataState.PASSED));
            assertTrue(second.getTestDataState().contains(TestDataState.FAILED));
            assertEquals(Boolean.FALSE, testObject.getTestResult().isPassed());
        } finally {
            // Restores the expected 4 even when an assertion fails, so later tests that rely on
            // the shared object see two passing cases again.
            setTestData(second, 2, 4);
        }
    }

    /** Only the program that runs executions publishes the port of its telegrams: the service starts on its first use. */
    @Test
    public void executionServicePublishesItsPortOnItsFirstUseAlone() throws Exception {
        // Relies on the value captured in setup: once any test has executed, the preference is
        // set, so the check must use the earlier snapshot and not read the preference now.
        assertNull(portBeforeFirstUse);
        execute();
        assertNotNull(Preferences.userRoot().node("Obbebex/Tessy-30/ExecutionServer").get("Port", null));
    }

    /** Stub code and the test object's declarations and definitions, saved as the user code views save them, take effect in the run. */
    @Test
    public void stubCodeDeclarationsAndDefinitionsTakeEffectInTheRun() throws Exception {
        // scale returns ext(a) + 1, and ext has no body in the source, so the result depends on
        // the stub code written below.
        Module module = analyzedModule("scale", "int ext(int x);\nint scale(int a) { return ext(a) + 1; }\n");
        TestObject scale = module.getTestObject("scale");
        // two test cases of one step, as the test object lists them
        scale.createTestCase("stubbed", EnumSet.of(TestItemType.USER));
        scale.createTestCase("other", EnumSet.of(TestItemType.USER));
        TestCase stubbed = (TestCase) scale.getTestCaseList().get(0);
        TestCase other = (TestCase) scale.getTestCaseList().get(1);
        // With input 5 and the stub body x * 2 + offset, where offset is 100, ext returns 110 and
        // scale returns 111.
        setTestData(stubbed, 5, 111);
        // With the stub body return x, ext(5) returns 5 and scale returns 6.
        setTestData(other, 5, 6);
        module.save();
        // the interface editor's Create Stub (Test Object), then each step's code in the stub functions view, and the
        // declarations view
        IDBFunction function = IDBDatabaseFactory.getInstance().openTestObject(scale);
        // The first called function, ext, is given a test-object stub so that stub code can be
        // written for it.
        function.setStubUsage(function.getAllCalledFunctions().get(0), IFStubUsage.NORMAL_TOBJ);
        // The interface change is committed before stub code is written, so the stub functions
        // list the provider returns includes ext.
        IDBDatabaseFactory.getInstance().commitDatabase(module, "scale");
        TDBUsercodeProvider usercode = TDBFactory.createUsercodeProvider(scale);
        for (TestCase owner : List.of(stubbed, other)) {
            TDBStubCodeProvider stubs = (TDBStubCodeProvider) usercode.getProvider(owner.getTestStepList().get(0),
                    TDBStubCodeProvider.class);
            // Each step gets its own body, so passing both cases shows each step ran with its own
            // stub code and not with one shared body.
            stubs.createStubCode(stubs.getFunctionList().get(0)).setBody(owner == other ? "return x;" : "return x * 2 + offset;");
            usercode.setModified(TDBStubCodeProvider.class, stubs);
        }
        // Stub code and declarations are saved separately, each provider type with its own save
        // call after it was marked modified.
        usercode.save(TDBStubCodeProvider.class);
        TDBDeclarationsDefinitionsProvider code = (TDBDeclarationsDefinitionsProvider) usercode.getProvider(scale,
                TDBDeclarationsDefinitionsProvider.class);
        // The declaration makes offset visible to the stub body, and the definition supplies the
        // 100 used in the stubbed case's expected 111.
        code.setDeclarations("extern int offset;");
        code.setDefinitions("int offset = 100;");
        usercode.setModified(TDBDeclarationsDefinitionsProvider.class, code);
        usercode.save(TDBDeclarationsDefinitionsProvider.class);

        execute(scale);
        assertTrue(stubbed.getTestDataState().contains(TestDataState.PASSED));
        assertTrue(other.getTestDataState().contains(TestDataState.PASSED));
    }

    @Test
    public void evaluationMacroInAStepEpilogIsRecordedWithItsResult() throws Exception {
        // The first step of the shared object, which normally passes add(1, 1) = 2.
        TestStep step = ((TestCase) testObject.getTestCaseList().get(0)).getTestStepList().get(0);
        try {
            // The macro compares 2 + 2, which is 4, against 5 with ==, so the macro must be
            // recorded as failed.
            setEpilog(step, "TESSY_EVAL_S32(2 + 2, ==, 5);");
            execute();
            // The macros are read back per step after the run, which shows the evaluation stored
            // the macro result with the step.
            List<TDBEvaluationMacro> macros = TDBFactory.createEvalutionMacroProvider(step).getEvalutionMacros();
            assertEquals(1, macros.size());
            assertFalse(macros.get(0).isPassed());
        } finally {
            // An empty epilog restores the step's driver code for the other tests.
            setEpilog(step, "");
        }
    }

    /** A step's expected call trace, set as the call trace view sets it, is evaluated against the calls the run recorded. */
    @Test
    public void expectedCallTraceOfAStepIsEvaluatedAgainstItsCalls() throws Exception {
        // sense calls note once with its argument and returns it unchanged, so input 3 passes with
        // expected 3 in both cases.
        Module module = analyzedModule("sense", "void note(int ch);\nint sense(int ch) { note(ch); return ch; }\n");
        TestObject sense = module.getTestObject("sense");
        // two test cases of one step, as the test object lists them; the first gets an expected call trace
        sense.createTestCase("traced", EnumSet.of(TestItemType.USER));
        sense.createTestCase("other", EnumSet.of(TestItemType.USER));
        for (TestItem<?> testCase : sense.getTestCaseList()) {
            setTestData((TestCase) testCase, 3, 3);
        }
        module.save();
        // the interface editor's Create Stub (Test Object) makes note traceable
        IDBFunction function = IDBDatabaseFactory.getInstance().openTestObject(sense);
        // Stubbing note as a test-object stub is what makes it appear among the traceable
        // functions used below.
        function.setStubUsage(function.getAllCalledFunctions().get(0), IFStubUsage.NORMAL_TOBJ);
        IDBDatabaseFactory.getInstance().commitDatabase(module, "sense");
        TestStep step = ((TestCase) sense.getTestCaseList().get(0)).getTestStepList().get(0);
        // Loop passes: count 1 expects one call to note, and count 2 expects two, while the run
        // still calls note once.
        for (int count = 1; count <= 2; count++) {
            // A fresh usercode provider is created each pass, so the second expected trace
            // replaces the first one saved.
            TDBUsercodeProvider usercode = TDBFactory.createUsercodeProvider(sense);
            TDBCalltraceProvider calltrace = (TDBCalltraceProvider) usercode.getProvider(step, TDBCalltraceProvider.class);
            // The entry is cloned, and only the clone's count is changed before it becomes the
            // whole expected trace.
            TDBCalltraceEntry note = calltrace.getTraceableFunctions().get(2).clone();
            note.setCount(count);
            calltrace.setExpectedCalltrace(List.of(note));
            usercode.setModified(TDBCalltraceProvider.class, calltrace);
            usercode.save(TDBCalltraceProvider.class);
            execute(sense);

            // note 1 passes, note 2 fails: the run called note once
            assertTrue(step.getTestDataState().contains(count == 1 ? TestDataState.CALLTRACE_PASSED : TestDataState.CALLTRACE_FAILED));
            // The call trace result feeds the object's overall result: the return value still
            // matches, but a failed trace makes isPassed false.
            assertEquals(count == 1 ? Boolean.TRUE : Boolean.FALSE, sense.getTestResult().isPassed());
            // the actual call trace as the report and the call trace view read it
            List<TDBCalltraceEntry> actual = TDBFactory.createCalltraceProvider(TDBFactory.createUsercodeProvider(sense), step)
                    .getActualCalltrace();
            // The actual trace does not depend on the expectation: it holds one entry for note
            // with count 1 in both passes.
            assertEquals(1, actual.size());
            assertEquals("note", actual.get(0).getFunctionName());
            assertEquals(1, actual.get(0).getCount());
        }
    }

    /** Each step of the classification tree gets its own state, also one whose foreign id is another step's id. */
    @Test
    public void treeStepWhoseForeignIdIsAnotherStepsIdGetsItsOwnState() throws Exception {
        Module module = analyzedModule("twice", "int twice(int a) { return a + a; }\n");
        TestObject twice = module.getTestObject("twice");
        // Both cases are made as classification tree cases, whose test data is keyed by the step's
        // foreign id.
        twice.createTestCase("passed", EnumSet.of(TestItemType.CTE));
        twice.createTestCase("failed", EnumSet.of(TestItemType.CTE));
        TestStep passed = ((TestCase) twice.getTestCaseList().get(0)).getTestStepList().get(0);
        TestStep failed = ((TestCase) twice.getTestCaseList().get(1)).getTestStepList().get(0);
        // the ids the tree gives them, which key their test data: the second's is the first step's id
        passed.assignForeignId(1000);
        // The second step's foreign id equals the first step's own id, so the two ids could be
        // confused if states were looked up by the wrong one.
        failed.assignForeignId(passed.getId());
        setTestData(passed.getTestCase(), 2, 4);
        // twice(2) is 4, so the second step must fail while the first passes; a mixed-up key would
        // give both the same state.
        setTestData(failed.getTestCase(), 2, 5);
        module.save();

        execute(twice);
        assertTrue(passed.getTestDataState().contains(TestDataState.PASSED));
        assertTrue(failed.getTestDataState().contains(TestDataState.FAILED));
    }

    /** Steps whose test driver does not compile stay not executed, and the test object is evaluated as such. */
    @Test
    public void stepsWhoseDriverDoesNotCompileAreNotExecuted() throws Exception {
        TestStep step = ((TestCase) testObject.getTestCaseList().get(0)).getTestStepList().get(0);
        try {
            // The epilog makes the test driver fail to compile.
            setEpilog(step, "w2_gain = 1;");
            execute();
            // Even without any executed step the test object is still marked evaluated.
            assertTrue(testObject.getTestExceutionState().contains(TestExecutionState.TEST_EVALUATED));
            for (TestItem<?> testCase : testObject.getTestCaseList()) {
                // Checked per step, because a failed build stops every step of the shared run.
                assertFalse(((TestCase) testCase).getTestStepList().get(0).getTestDataState().contains(TestDataState.EXECUTED));
            }
            // Both test cases count as not executed because they share one driver run.
            assertEquals(2, testObject.getTestResult().getTestCaseStatistics().getNotExecuted());
        } finally {
            setEpilog(step, "");
        }
    }

    /**
     * Saves the epilog of the given step through the shared test object's usercode provider; empty
     * text is used to undo an earlier change.
     */
    private static void setEpilog(TestStep step, String epilog) {
        // Always the shared test object's provider, so the step passed in must belong to it.
        TDBUsercodeProvider usercode = TDBFactory.createUsercodeProvider(testObject);
        TDBPrologEpilogProvider provider = (TDBPrologEpilogProvider) usercode.getProvider(step, TDBPrologEpilogProvider.class);
        provider.setEpilog(epilog);
        usercode.setModified(TDBPrologEpilogProvider.class, provider);
        usercode.save(TDBPrologEpilogProvider.class);
    }

    @Test
    public void overviewAndDetailsReportsOfTheExecutedTestObjectAreWritten() throws Exception {
        // Reports are made from the result of a fresh run, and its settings carry the elements to
        // report on.
        ExecutionSettings settings = execute();
        File reports = new File(root, "reports");
        settings.setGenerateBatchReport(true);
        settings.setBatchReportDirectory(reports.getPath());
        settings.setBatchReportFileNamePattern("overview");
        settings.setGenerateTestReport(true);
        settings.setTestReportDirectory(reports.getPath());
        // The pattern's variable expands to the test object's name, which gives details_add.html
        // for `add`.
        settings.setTestReportFileNamePattern("details_$(TESTOBJECT)");

        // One job is expected for the overview and one for the details report, each run and
        // checked in turn.
        List<Job> jobs = Services.require(TessyReportService.class).createReportJobs(settings, null);
        for (Job job : jobs) {
            job.schedule();
            job.join();
            assertTrue(job.getResult().toString(), job.getResult().isOK());
        }

        // Checked after the loop so that a failing job shows its status before the count is
        // compared.
        assertEquals(2, jobs.size());
        assertTrue(Files.readString(new File(reports, "overview.html").toPath()).contains("add"));
        // The details file names the first test case, so it covers the object's test cases and not
        // just its name.
        assertTrue(Files.readString(new File(reports, "details_add.html").toPath()).contains("case 1"));
    }

    @Test
    public void batchTestSavedAsTbsIsLoadedAgainAndRun() throws Exception {
        TessyExecutionService service = Services.require(TessyExecutionService.class);
        ExecutionSettings settings = service.createExecutionSettings();
        // The module is the element, not the test object, so loading must expand it back to its
        // test objects.
        settings.setElements(List.of(testObject.getModule()));
        settings.setExecuteTest(true);
        // The recommended settings are applied after the elements are set, so they apply to that
        // module.
        service.applyRecommendedTestExecutionSettings(settings);
        File tbs = new File(root, "batch.tbs");
        // The settings file is written into the temporary root, so each test class run starts
        // without it.
        service.saveExecutionSettings(settings, tbs);

        ExecutionSettings loaded = service.loadExecutionSettings(tbs);
        // The module holds only `add`, so the loaded settings list exactly the shared test object.
        assertEquals(List.of(testObject), loaded.getTestObjects());
        Job job = service.createTestExecutionJob(loaded, null);
        job.schedule();
        job.join();

        assertTrue(job.getResult().toString(), job.getResult().isOK());
        assertTrue(testObject.getTestExceutionState().contains(TestExecutionState.TEST_EVALUATED));
        assertEquals(Boolean.TRUE, testObject.getTestResult().isPassed());
    }

    @Test
    public void terminatedExecutionLeavesTheTestObjectNotEvaluated() throws Exception {
        TessyExecutionService service = Services.require(TessyExecutionService.class);
        ExecutionSettings settings = service.createExecutionSettings();
        settings.setElements(List.of(testObject));
        settings.setExecuteTest(true);
        settings.setTestCasesSeparately(false);
        settings.setRun(true);
        // Clears the states left by earlier runs, so the final check shows this run did not set
        // evaluated again.
        testObject.removeTestExecutionState(TestExecutionState.TEST_EXECUTED, TestExecutionState.TEST_EVALUATED);
        Job job = service.createTestExecutionJob(settings, null);
        job.schedule();
        // Polls every 10 ms until the job is running, so cancelling happens while execution is
        // under way rather than before it starts.
        while (job.getState() != Job.RUNNING) {
            Thread.sleep(10);
        }

        // what the Terminate command does
        Job[] running = Job.getJobManager().find("TESSY Test Execution");
        // Every job of that family is cancelled, as the terminate command does, and not just the
        // job held here.
        for (Job i : running) {
            i.cancel();
        }
        job.join();

        // The family lookup found exactly this job, so no other execution was running or
        // cancelled.
        assertEquals(List.of(job), List.of(running));
        assertFalse(testObject.getTestExceutionState().contains(TestExecutionState.TEST_EVALUATED));
    }

    @Test
    public void branchCoverageOfTheTestObjectAloneLeavesTheModulesOtherFunctionsUninstrumented() throws Exception {
        Module module = analyzedModule("cover", "int twice(int x) { return 2 * x; }\nint pos(int x) { if (x > 0) return x; return 0; }\n");
        TestObject pos = module.getTestObject("pos");
        // The attribute switches on branch coverage for pos only; twice, in the same module, gets
        // no such attribute.
        pos.addAttribute(AttributeFactory.createAttribute("Enable C1 Coverage", Attribute.Type.BOOLEAN, "true", 0));
        // The empty test case list is read before a case is created, which builds the list the way
        // the tree does.
        assertTrue(pos.getTestCaseList().isEmpty()); // listed first, as the tree does
        TestCase positive = pos.createTestCase("positive", EnumSet.of(TestItemType.USER));
        setTestData(positive, 1, 1);
        module.save();
        ExecutionSettings settings = settings(pos);
        settings.setGenerateDriver(true);
        // Instrumentation is limited to the test object, so only pos should appear in the flow
        // file the run writes.
        settings.setInstrumentation(ExecutionInstrumentation.C12_TESTOBJECT);
        Job job = Services.require(TessyExecutionService.class).createTestExecutionJob(settings, null);
        job.schedule();
        job.join();

        // The flow file is read straight from the test object's working folder; this test asserts
        // on its contents rather than on the job result.
        String flow = Files.readString(new File(pos.getWorkingFolder(), "pos_flow.xml").toPath());
        assertTrue(flow, flow.contains("name=\"pos\""));
        assertFalse(flow, flow.contains("name=\"twice\""));
    }

    @Test
    public void executionWhoseTestDriverCannotBeStartedEndsWithAnError() throws Exception {
        File driver = new File(root, "BIN/exp32.exe");
        File away = new File(root, "BIN/exp32.away");
        // The driver link is moved aside so the job cannot find the program to start.
        Files.move(driver.toPath(), away.toPath());
        try {
            // The settings leave driver generation at their default, unlike the execute helper.
            Job job = Services.require(TessyExecutionService.class).createTestExecutionJob(settings(testObject), null);
            job.schedule();
            // Waits at most 30 seconds, so a job that hangs while waiting for the missing driver
            // fails this test instead of blocking the suite.
            boolean ended = job.join(30000, null);
            // A job that did not end is cancelled and joined first, so it does not keep running
            // into later tests before the assertion fails.
            if (!ended) {
                for (Job i : Job.getJobManager().find("TESSY Test Execution")) {
                    i.cancel();
                }
                job.join();
            }
            assertTrue("execution ended", ended);
            assertFalse(job.getResult().isOK());
        } finally {
            // The link is moved back even on failure, since every other test runs the driver
            // through it.
            Files.move(away.toPath(), driver.toPath());
        }
    }

    /** A scenario of the "Scenarios" test object of a component module, run by the driver stand-in and evaluated. */
    @Test
    public void scenarioOfAComponentModuleIsExecutedAndEvaluated() throws Exception {
        // Source with two functions, start and tick, in that order: start calls the external ext,
        // and tick increments count.
        File source = new File(root, "counter.c");
        Files.writeString(source.toPath(), "void ext(void);\nint count;\nvoid start(void) { ext(); }\nvoid tick(void) { count++; }\n");
        Module module = project.createDocument("counter").createModule("counter");
        module.setEnvironment(Services.require(TessyEnvironmentService.class).getEnvironment("GCC"));
        module.setCommandLineOptions("");
        // the test type attributes, as the project's attribute settings define them
        module.addAttribute(AttributeFactory.createAttribute("Unit Test", Attribute.Type.BOOLEAN, "true", 0));
        module.addAttribute(AttributeFactory.createAttribute("Component Test", Attribute.Type.BOOLEAN, "false", 0));
        // The component test type gives the module the "Scenarios" test object read below.
        module.setTestType(TestType.COMPONENT);
        module.addFile(source.getAbsolutePath());
        assertTrue(Services.require(TessyModuleService.class).analyze((IProgressMonitor) null, module, false, false));
        TestObject scenarios = module.getTestObject("Scenarios");

        // component functions in the order of the source: tick is the work task every 10 ms;
        // time 0: ext is expected within 10 ms; time 10: start is called, which calls ext
        ScenarioTestCase testCase = scenarios.createScenarioTestCase("s1");
        ScenarioFactory factory = ScenarioFactory.getInstance(scenarios);
        Scenario scenario = factory.getScenario(testCase);
        // Index 1 of the component functions is tick, made the time-based work task.
        factory.getTimeBasedWorkTask(factory.getComponentFunctionsList().get(1).getId());
        // The scenario project is saved to the test object before time steps are added to the
        // scenario.
        factory.getScenarioProject().persistToTestObject();
        FunctionCall ext = (FunctionCall) ScenarioFactory.createTimeStepChildElement(scenario,
                factory.getFunctionCallsList().get(0), scenario.insertTimeStepAtNumber(0), null);
        // A time frame of 10 lets the expected ext at time 0 match the call that start makes at
        // time 10.
        ext.setTimeFrame(10);
        ScenarioFactory.createTimeStepChildElement(scenario, factory.getComponentFunctionsList().get(0),
                scenario.insertTimeStepAtNumber(1), null);
        scenario.persist(false);
        execute(scenarios);

        // The result is read from the same FunctionCall object after the run, so the evaluation
        // writes back into the scenario elements.
        assertEquals(Result.PASSED, ext.getPassed());
        assertTrue(testCase.getTestDataState().contains(TestDataState.PASSED));

        // expected at time 0 only: the call at 10 is out of its time frame
        ext.setTimeFrame(0);
        scenario.persist(false);
        execute(scenarios);
        // The same scenario run again with a zero time frame: ext is still called at 10, so its
        // call now falls outside the frame and fails.
        assertEquals(Result.FAILED, ext.getPassed());
        assertTrue(testCase.getTestDataState().contains(TestDataState.FAILED));
    }

    /** The test object `add` of an analyzed module, with two test cases of one complete test step. */
    private static TestObject createTestObject(File root) throws Exception {
        // The environment text defines one environment, GCC, which analyzedModule looks up by that
        // name for every module.
        project = ModelPlatform.openProject(ModelPlatform.createProject(root, "execution", "[Environments]\n"
                + "Environment1=GCC\n[GCC]\nCompiler Id=Integer:0:1\nType Table File=String:0:none\nPreprocessor Call=String:0:cpp -P\n"
                + "Target Id=Integer:0:1\nLinker Options=String:0:\n"));

        Module module = analyzedModule("calc", "int add(int a, int b) { return a + b; }\n");

        TestObject testObject = module.getTestObject("add");
        // Loop passes: i = 1 gives a user case with foreign id 0, input 1 and expected 2; i = 2
        // gives a tree case with foreign id 7, input 2 and expected 4.
        for (int i = 1; i <= 2; i++) {
            // the second as the classification tree makes it: its test data stored under the step's foreign id
            TestCase testCase = testObject.createTestCase("case " + i, EnumSet.of(i == 1 ? TestItemType.USER : TestItemType.CTE));
            testCase.getTestStepList().get(0).assignForeignId(i == 1 ? 0 : 7);
            setTestData(testCase, i, 2 * i);
        }
        // Saving the module stores the new test cases together with the data written by
        // setTestData.
        module.save();
        return testObject;
    }

    /** The analyzed module of the name, of one source file. */
    private static Module analyzedModule(String name, String code) throws Exception {
        // Each source file is named after the module, so each name gives a file of its own in the
        // root.
        File source = new File(root, name + ".c");
        Files.writeString(source.toPath(), code);
        // Each call adds a new document and module of that name to the shared project.
        Module module = project.createDocument(name).createModule(name);
        module.setEnvironment(Services.require(TessyEnvironmentService.class).getEnvironment("GCC"));
        module.setCommandLineOptions("");
        module.addFile(source.getAbsolutePath());
        // Analysis must succeed, since the test objects read from the module afterwards come from
        // it.
        assertTrue(Services.require(TessyModuleService.class).analyze((IProgressMonitor) null, module, false, false));
        return module;
    }

    /** Both inputs of the test case's step and its expected return value. */
    private static void setTestData(TestCase testCase, int input, int expected) {
        // A new test data object is created for the case's test object on each call, and the
        // case's first step becomes its current step.
        TDBTestobject testData = TDBFactory.createTestObject(testCase.getTestObject());
        TDBTestStepImpl step = (TDBTestStepImpl) testData.setTestStep(testCase.getTestStepList().get(0));
        for (TDBInterfaceObject object : testData.getTestStepInterface()) {
            // Every interface object passed IN gets the same input, so a two-argument function
            // such as add receives input twice; every other object gets the expected value.
            if (object.getInterfaceObject().getPassing() == IFPass.IN) {
                step.setValue(object, DataType.Input, TDBInterfaceObjectFactory.createInputValue(Integer.toString(input)));
            } else {
                // Expected values are compared for equality, so a result that differs from the
                // expected number fails the step.
                step.setValue(object, DataType.Expected,
                        TDBInterfaceObjectFactory.createExpectedValue(TDBEvaluationMode.Equal, Integer.toString(expected)));
            }
        }
        // The data is saved right away, before the module itself is saved by the caller.
        testData.save(null);
    }
}
