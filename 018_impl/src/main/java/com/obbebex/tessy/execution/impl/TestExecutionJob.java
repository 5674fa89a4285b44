/*
 * Runs a test execution as an Eclipse job. Selected modules and test objects are locked first. A
 * preparation thread then validates, analyzes and saves each module and prepares each of its test
 * objects. An execution thread takes the prepared test objects from a blocking queue, which ends
 * with the endOfTest sentinel, and schedules one job per object; each job runs an external process
 * on a generated script. The threads share the queue, the locked-object set, the task stack, the
 * error list and the progress counters, guarded by synchronized methods or blocks, and a
 * caller-supplied map keyed by test object id keeps two runs of one test object from overlapping.
 */
package com.obbebex.tessy.execution.impl;

import com.obbebex.ite.remoting.webapp.servlet.progress.DefaultServletProgress;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.library.kernel32.Kernel32;
import com.obbebex.tessy.execution.api.ExecutionSettings;
import com.obbebex.tessy.model.common.api.Environment;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ModuleState;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestExecutionState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestObjectState;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.services.TessyCDTService;
import com.obbebex.tessy.services.TessyModuleService;
import com.obbebex.tessy.services.TessyTDBDocumentProviderService;
import com.obbebex.tessy.services.common.ProjectSchedulingRule;
import com.obbebex.tessy.tdb.api.TDBProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

@SuppressWarnings("unchecked")
public class TestExecutionJob extends Job {
	private static final boolean TRACE = false;
    private static final String ERRORS_OCCURRED = "Test execution finished with errors."; //$NON-NLS-1$
    private static final String UNKNOWN_ERROR = "An internal error occurred."; //$NON-NLS-1$
    private static final String EMPTY_TEST = "Test not executed; no elements specified."; //$NON-NLS-1$
    /**
     * Messages with %s are filled with the object's name by createStatus or Task; a null object
     * leaves the text unformatted.
     */
    private static final String MODULE_LOCKED = "Module `%s` removed from test; it is locked."; //$NON-NLS-1$
    private static final String MODULE_UNCOMMITTED_REQUIREMENTS = "Module `%s` removed from test; there are uncommitted linked requirements."; //$NON-NLS-1$
    private static final String MODULE_SUSPICIOUS_REQUIREMENTS = "Module `%s` removed from test; there are suspicious requirement links."; //$NON-NLS-1$
    private static final String MODULE_VALIDATE_FAILED = "Module `%s` removed from test; failed to validate module."; //$NON-NLS-1$
    private static final String MODULE_ANALYZE_FAILED = "Module `%s` removed from test; failed to analyze interface."; //$NON-NLS-1$
    private static final String MODULE_SAVE_FAILED = "Module `%s` removed from test; failed to save module."; //$NON-NLS-1$
    private static final String TESTOBJECT_LOCKED = "Test Object `%s` removed from test; it is locked."; //$NON-NLS-1$
    private static final String TESTOBJECT_UNCOMMITED_REQUIREMENTS = "Test Object `%s` removed from test; there are uncommitted linked requirements."; //$NON-NLS-1$
    private static final String TESTOBJECT_SUSPICIOUS_REQUIREMENTS = "Test Object `%s` removed from test; there are suspicious requirement links."; //$NON-NLS-1$
    private static final String TESTOBJECT_NOT_EXECUTABLE = "Test Object `%s` removed from test; it is not executable."; //$NON-NLS-1$
    private static final String TESTOBJECT_INTERFACE_CHANGED = "Test Object `%s` removed from test; interface has changed."; //$NON-NLS-1$ 
    private static final String TESTOBJECT_REMOVED = "Test Object `%s` removed from test; it no longer exists."; //$NON-NLS-1$
    private static final String TESTOBJECT_VALIDATE_FAILED = "Test Object `%s` removed from test; failed to validate test object."; //$NON-NLS-1$
    private static final String TESTOBJECT_PREPARE_FAILED = "Test Object `%s` removed from test; failed to prepare test object."; //$NON-NLS-1$
    private static final String TESTOBJECT_EXECUTION_FAILED = "Failed to execute Test Object `%s`."; //$NON-NLS-1$
    private static final String TESTOBJECT_PROCESS_CREATION_FAILED = "Failed to create process for Test Object `%s`."; //$NON-NLS-1$
    /**
     * Progress weights: each module and test object adds 100 units of preparation work, and each
     * test object adds 300 units of execution work; run sums them into totalWork.
     */
    private static final int PREPARE_WORK_PER_OBJECT = 100;
    private static final int EXECUTE_WORK_PER_OBJECT = 300;
    
    /**
     * Per-test-object execution state. prepare computes the instrumentation and action masks, sets
     * up the test object and collects its test items. getScript writes those masks and the
     * executable test case ids into a script file. While the execution job runs, the instance sits
     * in the shared executingTestObjects map, where it offers id look-ups for test cases and steps
     * and carries the evaluated flag the job waits on.
     */
    public class ExecutingTestObject {
        /**
         * Instrumentation bits; getInstrumentationMask combines them and getScript writes the
         * result as a decimal number, so these values are part of the script format.
         */
        private static final int INSTRUMENT_NONE                    = 0x0001;
        private static final int INSTRUMENT_C1                      = 0x0004;
        private static final int INSTRUMENT_C2				        = 0x0008;
        private static final int INSTRUMENT_TESTOBJECT_ONLY			= 0x0010;
        private static final int INSTRUMENT_FLAG_C2_MCDC			= 0x0100;        // MCDC
        private static final int INSTRUMENT_FLAG_C2_MCC			    = 0x0200;        // MCC

        /**
         * Action bits built by getActionMask and written into the script next to the
         * instrumentation mask.
         */
        private static final int ACTION_GENERATE_DRIVER             = 0x0001;
        private static final int ACTION_COMPILE                     = 0x0002;
        private static final int ACTION_EXECUTE                     = 0x0004;
        private static final int ACTION_DEFINE_BREAKPOINT           = 0x0020;
        private static final int ACTION_CHECK_INTERFACE             = 0x0040;
        private static final int ACTION_SEPARATELY                  = 0x0080;
        private static final int ACTION_CREATE_TESTRUN              = 0x0100;

        private final TestObject fTestObject;
        private final ExecutionSettings fSettings;
        /**
         * Test cases and scenario test cases by id, plus only the executable test steps; filled by
         * collectTestCases.
         */
        private final Map<Long, TestItem<?>> fTestItemMap;
        private final Set<TestItem<?>> fTestItemSet;
        /**
         * Ids of executable test cases and scenario test cases, in the order the settings return
         * them; getScript appends them to the script's second line.
         */
        private final List<Long> fTestCaseList;
        /**
         * Volatile because setEvaluated and the execution job's polling loop run on different
         * threads.
         */
        private volatile boolean fEvaluated;
        /**
         * Number of executable test steps across all test cases; scenario test cases add nothing.
         * It sizes the job's progress monitor and each step's share of execution work.
         */
        private int fExecutable;
        private int fActionMask;
        private int fInstrumentationMask;
        /**
         * The running job's monitor, set by ExecuteTestObjectJob before the process starts; while
         * it is null, step only advances the overall progress.
         */
        private IProgressMonitor fMonitor;

        /**
         * Both arguments are null only for the endOfTest sentinel, which is compared by identity
         * and never prepared.
         */
        private ExecutingTestObject(TestObject testObject, ExecutionSettings settings) {
            fTestObject = testObject;
            fSettings = settings;
            fTestItemMap = new HashMap<Long, TestItem<?>>();
            fTestItemSet = new HashSet<TestItem<?>>();
            fTestCaseList = new ArrayList<Long>();
            fEvaluated = false;
        }

        /**
         * Order matters here. getActionMask compares the object's stored instrumentation states
         * with getInstrumentationState, which reads fInstrumentationMask, so the instrumentation
         * mask must be computed first. prepareExecution needs both masks through
         * getTestExecutionState.
         */
        void prepare() throws Exception {
            fInstrumentationMask = getInstrumentationMask();
            fActionMask = getActionMask();
            fTestObject.prepareExecution(getTestExecutionState());
            if ((fActionMask & ACTION_GENERATE_DRIVER) != 0) {
                // Creating user code is serialized on the project object, so any other code that
                // synchronizes on the same project waits meanwhile.
                synchronized (fTestObject.getProject()) {
	                Services.require(TessyTDBDocumentProviderService.class)
	                        .createDocumentProvider(fTestObject, TDBProvider.Representation.SOURCE).createUsercode(false);
                }
            }
            collectTestCases();
        }

        /**
         * Walks the items the settings select for this test object and ignores items that are
         * neither TestCase nor ScenarioTestCase. A test case that is not executable is still
         * stored in the map, but its id does not reach fTestCaseList; its executable steps are
         * still counted and stored.
         */
        private void collectTestCases() {
            for (TestItem<?> i : fSettings.getTestCases(fTestObject)) {
                if (i instanceof TestCase) {
                	fTestItemMap.put(i.getId(), i);
                	fTestItemSet.add(i);
                	if (i.getTestDataState().contains(TestDataState.EXECUTEABLE)) {
                		fTestCaseList.add(i.getId());
                	}
                    for (TestStep j : ((TestCase) i).getTestStepList()) {
                    	fTestItemSet.add(i);
                    	if (j.getTestDataState().contains(TestDataState.EXECUTEABLE)) {
                        	fExecutable++;
                            fTestItemMap.put(j.getId(), j);
                        }
                    }
                } else if (i instanceof ScenarioTestCase) {
                	fTestItemMap.put(i.getId(), i);
                	fTestItemSet.add(i);
                	if (i.getTestDataState().contains(TestDataState.EXECUTEABLE)) {
                		fTestCaseList.add(i.getId());
                	}
                }
            }
        }

        /**
         * Writes <working folder>/<name>.tbs with two lines. The first holds the
         * getReverseShortPath form of the TESSY root, the project id, the action mask and the
         * instrumentation mask; the second holds the module id, the test object id and each
         * executable test case id. Example: action 0x107 and instrumentation 0x1 end the first
         * line with "263 1", and module 12, test object 34 and cases 56 and 57 give "12 34 56 57".
         * Returns null if anything fails.
         */
        File getScript() {
        	FileWriter writer = null;
        	File file = new File(String.format("%s/%s.tbs", //$NON-NLS-1$
        			fTestObject.getWorkingFolder(), fTestObject.getName()));
        	
        	StringBuilder sb = new StringBuilder(String.format("%s(", TestExecutionJob.getPath(fTestObject))); //$NON-NLS-1$
            try {
                writer = new FileWriter(file);

                String line = String.format("%s %d %d %d", //$NON-NLS-1$
                		FileUtilities.getReverseShortPath(fTestObject.getProject().getTessyRoot().getAbsolutePath()),
                		fTestObject.getProject().getId(), fActionMask, fInstrumentationMask);
                writer.write(String.format("%s\n", line)); //$NON-NLS-1$
                sb.append(line);
                sb.append("\\n"); //$NON-NLS-1$

                line = String.format("%d %d", fTestObject.getModule().getId(), fTestObject.getId()); //$NON-NLS-1$
                writer.write(line);
                sb.append(line);

                for (Long i : fTestCaseList) {
                	writer.write(" " + i.toString()); //$NON-NLS-1$
                	sb.append(" " + i.toString()); //$NON-NLS-1$
                }
                writer.write('\n');
                sb.append(")\n"); //$NON-NLS-1$
            } catch (Throwable t) {
            	file = null;
            } finally {
                // The writer is closed on every path; a failing close is ignored and does not turn
                // the result into null.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                    }
                }
            }
            
            return file;
        }

        TestObject getTestObject() {
            return fTestObject;
        }

        /**
         * Returns the item for id only if it is a test case or scenario test case; step ids and
         * unknown ids give null.
         */
        TestItem<?> getTestCase(long id) {
            TestItem<?> testitem = fTestItemMap.get(id);
            if (testitem instanceof TestCase || testitem instanceof ScenarioTestCase) {
                return testitem;
            }
            return null;
        }

        /**
         * Returns null for unknown ids and for test case ids; only executable steps were stored,
         * so non-executable steps are not found either.
         */
        TestStep getTestStep(long id) {
            TestItem<?> testitem = fTestItemMap.get(id);
            if (testitem instanceof TestStep) {
                return (TestStep) testitem;
            }
            return null;
        }

        boolean getEvaluated() {
            return fEvaluated;
        }

        void setEvaluated() {
            fEvaluated = true;
        }

        int getExecutable() {
            return fExecutable;
        }

        void setMonitor(IProgressMonitor monitor) {
            fMonitor = monitor;
        }
        
        /**
         * Each call ticks the job's monitor by one against a total of getExecutable(). It also
         * adds EXECUTE_WORK_PER_OBJECT / (2 * getExecutable()) to the overall progress, so 2 *
         * getExecutable() calls add exactly 300 units; with 3 executable steps, each call adds 50.
         */
        synchronized void step() {
            if (fMonitor != null) {
                fMonitor.worked(1);
            }
            TestExecutionJob.this.step((double) TestExecutionJob.EXECUTE_WORK_PER_OBJECT / (double) (2 * getExecutable())); 
        }

        /**
         * Translates the masks into the state set handed to prepareExecution: the instrumentation
         * states plus CREATE_NEW_TESTRUN, TESTCASES_SEPARATLY and DEFINE_BREAKPOINT for the
         * matching action bits. The generate, compile, execute and check-interface bits have no
         * state here.
         */
        private Set<TestExecutionState> getTestExecutionState() {
            Set<TestExecutionState> result = new HashSet<TestExecutionState>();
            result.addAll(getInstrumentationState());

            if ((fActionMask & ACTION_CREATE_TESTRUN) != 0) {
                result.add(TestExecutionState.CREATE_NEW_TESTRUN);
            }
            if ((fActionMask & ACTION_SEPARATELY) != 0) {
                result.add(TestExecutionState.TESTCASES_SEPARATLY);
            }
            if ((fActionMask & ACTION_DEFINE_BREAKPOINT) != 0) {
                result.add(TestExecutionState.DEFINE_BREAKPOINT);
            }

            return result;
        }

        /**
         * Maps only the C1, C2 and TESTOBJECT_ONLY bits; the NONE bit and the MC/DC and MCC flags
         * produce no state.
         */
        private Set<TestExecutionState> getInstrumentationState() {
            Set<TestExecutionState> result = new HashSet<TestExecutionState>();
            if ((fInstrumentationMask & INSTRUMENT_C1) != 0) {
                result.add(TestExecutionState.INSTRUMENTATION_C1);
            }
            if ((fInstrumentationMask & INSTRUMENT_C2) != 0) {
                result.add(TestExecutionState.INSTRUMENTATION_C2);
            }
            if ((fInstrumentationMask & INSTRUMENT_TESTOBJECT_ONLY ) != 0) {
                result.add(TestExecutionState.INSTRUMENTATION_TESTOBJECT_ONLY);
            }
            return result;
        }

        /**
         * Combines the instrumentation requested in the settings with the coverage measures
         * enabled on the test object; a measure that is requested but not enabled is dropped. The
         * *_TESTOBJECT variants add TESTOBJECT_ONLY.
         */
        private int getInstrumentationMask() {
            boolean c1_enabled = fTestObject.getBoolean("Enable C1 Coverage", Boolean.valueOf(false)); //$NON-NLS-1$
            boolean mcdc_enabled = fTestObject.getBoolean("Enable MC/DC Coverage", Boolean.valueOf(false)); //$NON-NLS-1$
            boolean mcc_enabled = fTestObject.getBoolean("Enable MCC Coverage", Boolean.valueOf(false)); //$NON-NLS-1$

            // INSTRUMENT_NONE stays when nothing applies, and the C12 cases OR into it.
            // C12_TESTOBJECT with only MC/DC enabled gives 0x0001 | 0x0008 | 0x0010 = 0x0019, and
            // 0x0119 after the flag below. C1 plus MC/DC gives 0x0014, then 0x001C, then 0x011C.
            int result = INSTRUMENT_NONE;
            switch (fSettings.getInstrumentation()) {
            	case C1_TESTOBJECT:
            		if (c1_enabled) { result = (INSTRUMENT_C1 | INSTRUMENT_TESTOBJECT_ONLY); }
            		break;
            	case C1_CALLEDFUNC:
            		if (c1_enabled) { result = INSTRUMENT_C1; }
            		break;
            	case C2_TESTOBJECT:
            		if (mcdc_enabled || mcc_enabled) { result = (INSTRUMENT_C2 | INSTRUMENT_TESTOBJECT_ONLY); }
            		break;
            	case C2_CALLEDFUNC:
            		if (mcdc_enabled || mcc_enabled) { result = INSTRUMENT_C2; }
            		break;
            	case C12_TESTOBJECT:
            		if (c1_enabled) { result = (INSTRUMENT_C1 | INSTRUMENT_TESTOBJECT_ONLY); }
            		if (mcdc_enabled || mcc_enabled) { result |= (INSTRUMENT_C2 | INSTRUMENT_TESTOBJECT_ONLY); }
            		break;
            	case C12_CALLEDFUNC:
            		if (c1_enabled) { result = INSTRUMENT_C1; }
            		if (mcdc_enabled || mcc_enabled) { result |=  INSTRUMENT_C2; }
            		break;
			default:
				break;
            }

            // The MC/DC and MCC flags are added only when the C2 bit is set, so they never appear
            // for C1-only or no instrumentation.
            if ((result & INSTRUMENT_C2) == INSTRUMENT_C2) {
            	if (mcdc_enabled) {
					result |= INSTRUMENT_FLAG_C2_MCDC;
				}
				if (mcc_enabled) {
					result |= INSTRUMENT_FLAG_C2_MCC;
				}
			}
            
            return result;
        }

        /**
         * Builds the action bits. Example: a run with a new test run, no breakpoint, test cases
         * not separate and unchanged instrumentation, but no generated driver. This gives EXECUTE
         * 0x4 | CREATE_TESTRUN 0x100 | GENERATE_DRIVER 0x1 | COMPILE 0x2 = 0x107.
         */
        private int getActionMask() {
            int actionFlags = 0;
            
            if (fSettings.getCheckInterface()) {
                actionFlags |= ACTION_CHECK_INTERFACE;
            }
            
            // The test run and breakpoint bits are set only together with execution.
            if (fSettings.getRun()) {
                actionFlags |= ACTION_EXECUTE;
                if (fSettings.getCreateNewTestRun()) {
                    actionFlags |= ACTION_CREATE_TESTRUN;
                }
                if (fSettings.getDefineBreakpoint()) {
                    actionFlags |= ACTION_DEFINE_BREAKPOINT;
                }
            }

            // A null setting defers to the test object: its "Execute Testcases Separately"
            // property is copied into its execution state, and that state then decides. An
            // explicit FALSE leaves the bit off whatever the object holds.
            Boolean testCasesSeparately = fSettings.getTestCasesSeparately();
            if (testCasesSeparately == null) {
            	if (fTestObject.getBoolean("Execute Testcases Separately", false)) { //$NON-NLS-1$
            		fTestObject.setTestExecutionState(TestExecutionState.TESTCASES_SEPARATLY);
            	}
                if (fTestObject.getTestExceutionState().contains(TestExecutionState.TESTCASES_SEPARATLY)) {
                    actionFlags |= ACTION_SEPARATELY;
                }
            } else if (testCasesSeparately.booleanValue()) {
                actionFlags |= ACTION_SEPARATELY;
            }

            // Compares the instrumentation states stored on the test object with those the new
            // mask implies. Any difference, such as stored C1 against a new C1 plus C2, forces the
            // driver to be regenerated and rebuilt.
            boolean instrumentationChanged = false;
            Set<TestExecutionState> instrumentationState = new HashSet<TestExecutionState>(fTestObject.getTestExceutionState());
			instrumentationState.retainAll(TestExecutionState.getInstrumentationStates());
            if (!instrumentationState.equals(getInstrumentationState())) {
            	instrumentationChanged = true;
            }

            Set<TestExecutionState> testExecutionState = fTestObject.getTestExceutionState();
            boolean driverGenerated = testExecutionState.contains(TestExecutionState.DRIVER_GENERATED);
            boolean driverBuilt = testExecutionState.contains(TestExecutionState.DRIVER_BUILD);

            // A missing generated driver also forces compilation, while a missing build alone
            // forces only compilation. The explicit settings below can add these bits but never
            // remove them.
            if (instrumentationChanged || !driverGenerated) {
                actionFlags |= ACTION_GENERATE_DRIVER;
                actionFlags |= ACTION_COMPILE;
            }
            if (!driverBuilt) {
                actionFlags |= ACTION_COMPILE;
            }            
            if (fSettings.getGenerateDriver()) {
                actionFlags |= ACTION_GENERATE_DRIVER;
            }
            if (fSettings.getCompileLink()) {
                actionFlags |= ACTION_COMPILE;
            }            
            return actionFlags;
        }
    }

    /**
     * Entry on the task stack: the name is the message formatted with the object's name, and
     * getTime returns the milliseconds since construction.
     */
    private static class Task {
        private final String name;
        private final long time;

        public Task(String message, TessyObject<?> tessyObject) {
            this.name = tessyObject == null ? message : String.format(message, tessyObject.getName());
            this.time = System.currentTimeMillis();
        }

        public String getName() {
            return this.name;
        }

        public long getTime() {
            return System.currentTimeMillis() - this.time;
        }
    }

    /**
     * Checked for null before use; when it is null, the CDT debugger is never started.
     */
    private final TessyCDTService cdtService;
    /**
     * Sentinel put on the queue after preparation ends; the execution thread stops taking when it
     * sees this exact instance.
     */
    private final ExecutingTestObject endOfTest;

    private final ExecutionSettings settings;
    private final IServletProgress progress;
    /**
     * Set at the start of run; isCanceled, step and the task methods dereference it, so they may
     * only be used after that point.
     */
    private IProgressMonitor monitor;
    /**
     * Replaced in run by the subsets that were not already locked.
     */
    private List<Module> modules;
    private List<TestObject> testObjects;

    /**
     * Progress budget in monitor units; workDone stays fractional so that small per-step shares
     * add up before being passed on as whole units.
     */
    private int prepareWork;
    private int executeWork;
    private int totalWork;
    private double workDone;

    /**
     * Shared with the caller and guarded by synchronizing on the map itself, which is also the
     * monitor the execution job waits on.
     */
    private final Map<Long, ExecutingTestObject> executingTestObjects;
    private final BlockingQueue<ExecutingTestObject> testObjectQueue;
    /**
     * Objects this job locked and has not unlocked yet; run's finally unlocks whatever is left,
     * such as test objects skipped after cancellation.
     */
    private final Set<TessyObject<?>> lockedObjects;
    /**
     * Nested tasks; the monitor shows the name of the newest.
     */
    private final Stack<Task> tasks;
    /**
     * Only errors are collected here; warnings are traced but never make the result non-OK.
     */
    private final List<IStatus> errors;
    /**
     * True when the caller passed a progress. Errors are then also set as the progress's
     * exception, and the job's result is OK even with errors.
     */
    private final boolean headlessMode;

    public TestExecutionJob(ExecutionSettings settings, IServletProgress progress, Map<Long, ExecutingTestObject> executingTestObjects) {
        super("Execute Test"); //$NON-NLS-1$
        
        this.cdtService = Services.get(TessyCDTService.class);
        this.endOfTest = new ExecutingTestObject(null, null);
        
        this.settings = settings;
        // Without a caller progress, a DefaultServletProgress is created and headlessMode below is
        // false.
        this.progress = progress != null ? progress : new DefaultServletProgress();
        this.modules = settings.getModules();
        this.testObjects = settings.getTestObjects();

        this.executingTestObjects = executingTestObjects;
        this.testObjectQueue = new LinkedBlockingQueue<ExecutingTestObject>();
        this.lockedObjects = new HashSet<TessyObject<?>>();
        this.tasks = new Stack<Task>();
        this.errors = new ArrayList<IStatus>();
        this.headlessMode = progress != null;
    }

    /**
     * The job family the terminate commands find running test executions by.
     */
    @Override
    public boolean belongsTo(Object family) {
        return "TESSY Test Execution".equals(family); //$NON-NLS-1$
    }

    @Override 
    protected IStatus run(IProgressMonitor monitor) {
        // With no modules nothing runs, even if test objects were selected, and the result is OK
        // because a warning is not an error.
        if (this.modules.isEmpty()) {
            warning(EMPTY_TEST, null);
        } else {
            long time = System.currentTimeMillis();
            try {
                List<Module> modules = new ArrayList<Module>(this.modules.size());
                for (Module module : this.modules) {
                    if (module.getLocked()) {
                        warning(MODULE_LOCKED, module);
                    } else {
                        lock(module);
                        modules.add(module);
                    }
                }

                List<TestObject> testObjects = new ArrayList<TestObject>(this.testObjects.size());
                for (TestObject testObject : this.testObjects) {
                    if (testObject.getLocked()) {
                        warning(TESTOBJECT_LOCKED, testObject);
                    } else {
                        lock(testObject);
                        testObjects.add(testObject);
                    }
                }

                this.modules = modules;
                this.testObjects = testObjects;
                
                int moduleCount = modules.size();
                int testObjectCount = testObjects.size();
                
                this.prepareWork = (moduleCount + testObjectCount) * TestExecutionJob.PREPARE_WORK_PER_OBJECT;
                this.executeWork = testObjectCount * TestExecutionJob.EXECUTE_WORK_PER_OBJECT;
                this.totalWork = this.prepareWork + this.executeWork;
                this.monitor = monitor;
                monitor.beginTask("Executing Test...", this.totalWork); //$NON-NLS-1$
                this.progress.setProgress(0);

                Thread prepareExecutionThread = new Thread(new PrepareExecutionRunnable(), "Prepare Test Execution"); //$NON-NLS-1$
                Thread executeTestThread = new Thread(new ExecuteTestRunnable(), "Execute Test"); //$NON-NLS-1$
                prepareExecutionThread.start();
                executeTestThread.start();
                // Joining both threads also waits for all execution jobs, since the execution
                // thread joins its jobs before it ends.
                prepareExecutionThread.join();
                executeTestThread.join();
            } catch (Throwable t) {
                error(UNKNOWN_ERROR, null, t);
                abort(t);
            } finally {
            	// Runs even after an abort, so every lock this job still holds is released.
            	unlockAll();
            	monitor.done();
                // An aborted run keeps its last percentage.
                if (!this.progress.isAborted()) {
                    this.progress.setProgress(100);
                }
                
                time = System.currentTimeMillis() - time;
                trace(String.format("Execution took %d.%d seconds.", time / 1000, time % 1000)); //$NON-NLS-1$
            }
        }

        if (this.errors.isEmpty()) {
            return Status.OK_STATUS;
        }

        // In headless mode, errors other than analyze failures have already been set on the
        // progress as exceptions, so the job result stays OK.
        if (headlessMode) {
            return Status.OK_STATUS;
        }

        // The MultiStatus gathers every recorded error under ERRORS_OCCURRED.
        IStatus[] children = this.errors.toArray(new IStatus[this.errors.size()]);
        return new MultiStatus("com.obbebex.tessy.execution.impl", Status.OK, children, ERRORS_OCCURRED, null); //$NON-NLS-1$
    }

    /**
     * Locking and recording happen under the set's monitor, so unlockAll sees each object either
     * before it is locked or after it is recorded.
     */
    private void lock(TessyObject<?> tessyObject) {
        synchronized (this.lockedObjects) {
            tessyObject.lock();
            this.lockedObjects.add(tessyObject);
        }
    }

    /**
     * Removing the object from the set keeps unlockAll from unlocking it a second time.
     */
    private void unlock(TessyObject<?> tessyObject) {
        synchronized (this.lockedObjects) {
            tessyObject.unlock();
            this.lockedObjects.remove(tessyObject);
        }
    }

    private void unlockAll() {
        synchronized (this.lockedObjects) {
        	for (TessyObject<?> tessyObject : this.lockedObjects) {
        		tessyObject.unlock();
        	}
        	this.lockedObjects.clear();
        }
    }

    /**
     * With a null object the message is used unformatted; callers here pass null only with
     * UNKNOWN_ERROR or EMPTY_TEST, which contain no %s.
     */
    private static IStatus createStatus(int severity, String message, TessyObject<?> tessyObject, Throwable exception) {
        String text = tessyObject == null ? message : String.format(message, tessyObject.getName());
        return new Status(severity, "com.obbebex.tessy.execution.impl", text, exception); //$NON-NLS-1$
    }

	/**
	 * Builds a dotted path by prepending each ancestor's name: an item f whose parent m has parent
	 * p, which has no parent, yields p.m.f.
	 */
	private static String getPath(TessyTreeItem object) {
		String result;
		TessyTreeItem element = object;
		result = element.getName();
		while( (element = element.getParent()) != null) {
			result = element.getName() + '.' + result;
		}
		return result;
	}
    
    /**
     * Only the first abort records its cause, and later calls return at once; a cause without a
     * message sets a null error message.
     */
    private synchronized void abort(Throwable cause) {
        if (this.progress.isAborted()) {
            return;
        }

        this.progress.abort();
        this.progress.setErrorMessage(cause.getMessage());
        this.progress.setException(cause);
    }

    /**
     * Traces the warning and returns it; unlike error, it is neither collected nor logged.
     */
    private synchronized IStatus warning(String message, TessyObject<?> tessyObject) {
        IStatus status = createStatus(Status.WARNING, message, tessyObject, null);
		FileUtilities.trace(status.getMessage() + '\n');
        return status;
    }

    /**
     * Records the error for the job result and, in headless mode, also hands it to the progress as
     * a RuntimeException unless the message is MODULE_ANALYZE_FAILED. It returns the status so job
     * code can return it directly.
     */
    private synchronized IStatus error(String message, TessyObject<?> tessyObject, Throwable exception) {
        IStatus status = createStatus(Status.ERROR, message, tessyObject, exception);
        this.errors.add(status);
        
        if (this.headlessMode && !MODULE_ANALYZE_FAILED.equals(message)) {
            RuntimeException ex = new RuntimeException(status.getMessage());
            this.progress.setException(ex);
        }
        
        FileUtilities.trace(status.getMessage() + '\n');
        // Writes the status to the log of the package's Activator, and prints any exception's
        // stack trace.
        Activator.getDefault().getLog().log(status);
        if (exception != null) {
            exception.printStackTrace();
        }
        return status;
    }

    /**
     * True once the job's monitor is canceled or the progress was aborted, for example by abort
     * after an unexpected exception.
     */
    private synchronized boolean isCanceled() {
        if (this.monitor.isCanceled() || this.progress.isAborted()) {
            return true;
        }
        return false;
    }

    /**
     * Adds fractional work and forwards only the whole units crossed. From 10.6, adding 0.5
     * reaches 11.1 and reports 1 unit, while adding 0.3 reaches 10.9 and reports nothing. The
     * percentage is recomputed each time, so 700 of 1400 gives 50. Non-positive work and calls
     * after cancellation are ignored.
     */
    private synchronized void step(double work) {
        if (work <= 0 || isCanceled()) {
            return;
        }

    	int oldWork = (int) this.workDone;
        this.workDone += work;
        int newWork = (int) this.workDone;
        int step = newWork - oldWork;
        
        if (step > 0) {
            this.monitor.worked(step);
        }
        this.progress.setProgress((int) (100 * this.workDone / this.totalWork));
    }

    /**
     * Pushes a task and shows its name on the job's monitor; callers pair each call with endTask
     * in a finally block.
     */
    private synchronized Task beginTask(String message, TessyObject<?> tessyObject) {
        traceTasks();

        Task task = new Task(message, tessyObject);
        this.tasks.push(task);
        String newTaskName = task.getName();
        this.monitor.setTaskName(newTaskName);
        trace(String.format("Begin Task \"%s\"", newTaskName)); //$NON-NLS-1$

        return task;
    }

    /**
     * Removes the task wherever it sits on the stack, because tasks from the preparation thread
     * and the execution jobs interleave. It then shows the newest remaining name, or an empty one;
     * a task already removed is ignored.
     */
    private synchronized void endTask(Task task) {
        if (!this.tasks.remove(task)) {
            return;
        }

        long time = task.getTime();
        trace(String.format("Task \"%s\" finished after %d.%d seconds.", task.getName(), time / 1000, time % 1000)); //$NON-NLS-1$

        String newTaskName;
        if (this.tasks.empty()) {
            newTaskName = ""; //$NON-NLS-1$
        } else {
            newTaskName = this.tasks.peek().getName();
        }
        this.monitor.setTaskName(newTaskName);
    }

    
    private void traceTasks() {
    }

    private void trace(String message) {
    }

    /**
     * Preparation side. Modules are prepared one at a time on a single-thread executor, each
     * followed by its test objects. Prepared test objects go to the queue as they finish, so
     * execution can start before preparation ends.
     */
    private class PrepareExecutionRunnable implements Runnable {
        /**
         * Modules and test objects still owed preparation progress; worked removes an element so
         * that its 100 units count once, and elements not in the set add nothing.
         */
        private final Set<TessyObject<?>> elements;
        /**
         * Analyze jobs currently scheduled and awaited, so the finally block can cancel any that
         * are still pending.
         */
        private final List<Job> analyzeJobs;
        
        public PrepareExecutionRunnable() {
            this.analyzeJobs = Collections.synchronizedList(new ArrayList<Job>());
            
            this.elements = new HashSet<TessyObject<?>>();
            this.elements.addAll(TestExecutionJob.this.modules);
            this.elements.addAll(TestExecutionJob.this.testObjects);
        }
        
        /**
         * The finally block enqueues endOfTest after success and after errors alike, so the
         * execution thread stops taking once preparation is over.
         */
        public void run() {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            try {
                for (Module module : TestExecutionJob.this.modules) {
                    executor.execute(new PrepareModuleRunnable(module));
                }
                
                executor.shutdown();
                // Long.MAX_VALUE nanoseconds is about 292 years, so this waits until all module
                // tasks have finished.
                executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                return;
            } catch(Throwable t) {
                error(UNKNOWN_ERROR, null, t);
                abort(t);
            } finally {
                TestExecutionJob.this.testObjectQueue.add(TestExecutionJob.this.endOfTest);
             
                synchronized (this.analyzeJobs) {
                    for (Iterator<Job> iterator = this.analyzeJobs.iterator(); iterator.hasNext(); ) {
                        Job analyzeModuleJob = iterator.next();
                        analyzeModuleJob.cancel();
                    }
                }
                
                // Stops module tasks that are still queued or running when the wait was left
                // through an exception.
                if (!executor.isTerminated()) {
                    executor.shutdownNow();
                }
            }
        }
        
        private synchronized void worked(TessyObject<?> element) {
            if (this.elements.remove(element)) {
                step(TestExecutionJob.PREPARE_WORK_PER_OBJECT);
            }
        }
        
        /**
         * Handles one module: validate and analyze it, decide whether its test objects are
         * processed at all, and unlock the module. Then each test object is validated, the module
         * saved once, and the object prepared and enqueued. Test objects not enqueued are unlocked
         * here; enqueued ones are unlocked by their execution job's done listener.
         */
        private class PrepareModuleRunnable implements Runnable {
            private final Module module;

            public PrepareModuleRunnable(Module module) {
                this.module = module;
            }

            public void run() {
                if (isCanceled()) {
                    return;
                }
                
                boolean processTestObjects = validate(this.module);
                if (processTestObjects) {
                    processTestObjects = analyze(this.module);
                    if (processTestObjects) {
                        // Test objects are processed only when the settings ask to generate a
                        // driver, to run, or, with ExecutionSettings.ENABLE_CL, to compile and
                        // link.
                        processTestObjects = TestExecutionJob.this.settings.getGenerateDriver() || TestExecutionJob.this.settings.getRun()
                                || ExecutionSettings.ENABLE_CL && TestExecutionJob.this.settings.getCompileLink();
                    }
                }
                // The module counts as worked and is unlocked even when validation or analysis
                // failed.
                worked(this.module);
                unlock(this.module);

                boolean isModuleSaved = false;
                // Cancellation returns without unlocking the remaining test objects; run's
                // unlockAll releases them.
                for (TestObject testObject : TestExecutionJob.this.settings.getTestObjects(this.module)) {
                    if (isCanceled()) {
                        return;
                    }

                    boolean executeTest = processTestObjects;
                    if (executeTest) {
                    	executeTest = validate(testObject);
                        if (executeTest) {
                            // The module is saved once, before the first test object that passed
                            // validation is prepared; a failed save stops processing of every
                            // later test object of this module.
                            if (!isModuleSaved) {
                                if (save(this.module)) {
                                    isModuleSaved = true;
                                } else {
                                	processTestObjects = executeTest = false;
                                }
                            }

                            if (executeTest) {
                            	ExecutingTestObject executingTestObject = new ExecutingTestObject(testObject, TestExecutionJob.this.settings);
                            	executeTest = prepare(executingTestObject);
                                if (executeTest) {
                                	TestExecutionJob.this.testObjectQueue.add(executingTestObject);
                                }
                            }
                        }
                    }
                    worked(testObject);
                    if (!executeTest) {
                        unlock(testObject);
                    }
                }
            }
            
			/**
			 * Uncommitted or suspicious requirement links exclude the module with a warning; an
			 * exception is recorded as an error.
			 */
			private boolean validate(Module module) {
                if (isCanceled()) {
                    return false;
                }

                Task task = beginTask("Validating Module `%s`...", module); //$NON-NLS-1$
                try {
                    if (module.hasUncommittedRequirementLinks()) {
                        warning(MODULE_UNCOMMITTED_REQUIREMENTS, module);
                        return false;
                    }

                    if (module.isSuspicious()) {
                        warning(MODULE_SUSPICIOUS_REQUIREMENTS, module);
                        return false;
                    }
                } catch (Throwable t) {
                    error(MODULE_VALIDATE_FAILED, module, t);
                    return false;
                } finally {
                    endTask(task);
                }
                return true;
            }
            
			/**
			 * Returns true when analysis is not needed or when the analyze job returned
			 * Status.OK_STATUS.
			 */
			private boolean analyze(Module module) {
				if (isCanceled()) {
					return false;
				}

				try {
					// When the source check fails, the module is forced to make and its test
					// objects lose DRIVER_GENERATED and DRIVER_BUILD. getActionMask later sets the
					// generate and compile bits for them.
					if (TestExecutionJob.this.settings.getCheckSource()) {
						if (!Services.require(TessyModuleService.class).check(module)) {
							module.setModuleState(ModuleState.FORCE_MAKE);
							for (TestObject testObject : module.getTestObjects()) {
								testObject.removeTestExecutionState(TestExecutionState.DRIVER_GENERATED, TestExecutionState.DRIVER_BUILD);
							}
						}
					}

                    Set<ModuleState> moduleState = module.getModuleState();
					// Analysis is skipped only if interface checking is off, the module is
					// ANALYZED, and it is either not forced to make or a support root exists.
					if (!TestExecutionJob.this.settings.getCheckInterface() && moduleState.contains(ModuleState.ANALYZED) && ( !moduleState.contains(ModuleState.FORCE_MAKE) || FileUtilities.getSupportRoot() != null)) {
						return true;
					}

					Job analyzeModuleJob = new AnalyzeModuleJob(module);
					PrepareExecutionRunnable.this.analyzeJobs.add(analyzeModuleJob);
					
					// A new ProjectSchedulingRule and LONG priority are set before scheduling;
					// join then blocks this preparation thread until the job ends.
					analyzeModuleJob.setRule(new ProjectSchedulingRule());
					analyzeModuleJob.setPriority(Job.LONG);
					analyzeModuleJob.schedule();
					
					analyzeModuleJob.join();
					PrepareExecutionRunnable.this.analyzeJobs.remove(analyzeModuleJob);
					// Compared by identity: only the shared Status.OK_STATUS instance counts as
					// success, and AnalyzeModuleJob returns CANCEL_STATUS on every failure.
					if (analyzeModuleJob.getResult() == Status.OK_STATUS) {
					    return true;
					} else {
					    return false;
					}
				} catch (Throwable t) {
					error(MODULE_ANALYZE_FAILED, module, t);
					return false;
				}
			}

            /**
             * A failed save is recorded as an error; the caller then stops processing further test
             * objects of this module.
             */
            private boolean save(Module module) {
                if (isCanceled()) {
                    return false;
                }

                Task task = beginTask("Saving Module `%s`...", module); //$NON-NLS-1$
                try {
                    module.save();
                } catch (Throwable t) {
                    error(MODULE_SAVE_FAILED, module, t);
                    return false;
                } finally {
                    endTask(task);
                }
                return true;
            }

            /**
             * Checks in this order: interface changed, removed, not executable, uncommitted links,
             * suspicious links. The first hit excludes the object with its own warning.
             */
            private boolean validate(TestObject testObject) {
                if (isCanceled()) {
                    return false;
                }

                Task task = beginTask("Validating Test Object `%s`...", testObject); //$NON-NLS-1$
                try {
                    Set<TestObjectState> testObjectState = testObject.getTestObjectState();
                    if (testObjectState.contains(TestObjectState.INTERFACE_CHANGED)) {
                        warning(TESTOBJECT_INTERFACE_CHANGED, testObject);
						return false;
                    }

					if (testObjectState.contains(TestObjectState.REMOVED)) {
					    warning(TESTOBJECT_REMOVED, testObject);
					    return false;
					}

					if (!testObject.getTestDataState().contains(TestDataState.EXECUTEABLE)) {
                        warning(TESTOBJECT_NOT_EXECUTABLE, testObject);
                        return false;
                    }

                    if (testObject.hasUncommittedRequirementLinks()) {
                        warning(TESTOBJECT_UNCOMMITED_REQUIREMENTS, testObject);
                        return false;
                    }

                    if (testObject.isSuspicious()) {
                        warning(TESTOBJECT_SUSPICIOUS_REQUIREMENTS, testObject);
                        return false;
                    }
                } catch (Throwable t) {
                    error(TESTOBJECT_VALIDATE_FAILED, testObject, t);
                    return false;
                } finally {
                    endTask(task);
                }
                return true;
            }

            /**
             * Runs ExecutingTestObject.prepare inside a task; any exception becomes
             * TESTOBJECT_PREPARE_FAILED and keeps the object off the queue.
             */
            private boolean prepare(ExecutingTestObject testObject) {
                if (isCanceled()) {
                    return false;
                }

                Task task = beginTask("Preparing Test Object `%s`...", testObject.getTestObject()); //$NON-NLS-1$
                try {
                    testObject.prepare();
                } catch (Throwable t) {
                    error(TESTOBJECT_PREPARE_FAILED, testObject.getTestObject(), t);
                    return false;
                } finally {
                    endTask(task);
                }
                return true;
            }
            
            /**
             * Analyzes one module through TessyModuleService inside the job framework. The service
             * receives a null monitor, so this job's monitor shows only an indeterminate task.
             */
            private class AnalyzeModuleJob extends Job {
                private final Module module;

                public AnalyzeModuleJob(Module module) {
                    super("Analyze Module"); 
                    this.module = module;
                }
                
                @Override
                protected IStatus run(IProgressMonitor monitor) {
                    // Cancellation before starting returns CANCEL_STATUS without recording an
                    // error.
                    if (isCanceled() || monitor.isCanceled()) {
                        return Status.CANCEL_STATUS;
                    }
                    
                    Task task = beginTask("Analyzing Module `%s`...", this.module); //$NON-NLS-1$
                    try {
                        monitor.beginTask(new StringBuilder("Analyzing Module ") //$NON-NLS-1$
                        		.append('`').append(this.module.getName()).append('`').append("...").toString(), IProgressMonitor.UNKNOWN); //$NON-NLS-1$
                        TessyModuleService moduleService = Services.require(TessyModuleService.class);
                        // A false result is logged as MODULE_ANALYZE_FAILED and returned as
                        // CANCEL_STATUS, which the caller treats as failure.
                        if (!moduleService.analyze((IProgressMonitor) null, this.module, false, true)) {
                            error(MODULE_ANALYZE_FAILED, this.module, null);
                            return Status.CANCEL_STATUS;
                        }
                        return Status.OK_STATUS;
                    } catch (Throwable t) {
                        error(MODULE_ANALYZE_FAILED, this.module, t);
                    } finally {
                        monitor.done();
                        endTask(task);
                    }
                    
                    // Reached only after an exception was recorded.
                    return Status.CANCEL_STATUS;
                }
            }
        }
    }

    /**
     * Execution side: takes prepared test objects from the queue and schedules one job for each
     * until endOfTest arrives, then waits for all jobs still running.
     */
    private class ExecuteTestRunnable implements Runnable {
        /**
         * Jobs scheduled and not yet done; the done listener removes each, so joinJobs and
         * cancelJobs iterate over copies.
         */
        private final List<Job> jobs;

        public ExecuteTestRunnable() {
            this.jobs = Collections.synchronizedList(new ArrayList<Job>());
        }

        public void run() {
            try {
                while (true) {
                	// Cancellation is checked only between queue elements; while blocked in take,
                	// the thread waits until preparation enqueues the next element or endOfTest.
                	if (isCanceled()) {
                        cancelJobs();
                        return;
                    }
                    
                	final ExecutingTestObject executingTestObject = TestExecutionJob.this.testObjectQueue.take();
                    if (executingTestObject == TestExecutionJob.this.endOfTest) {
                        return;
                    }

                    final Job job = new ExecuteTestObjectJob(executingTestObject);
                    job.setRule(new ProjectSchedulingRule());
                    // The done listener unlocks the test object on every outcome, including
                    // cancellation, and drops the job from the list.
                    job.addJobChangeListener(new JobChangeAdapter() {
                        @Override
                        public void done(IJobChangeEvent event){
                            unlock(executingTestObject.getTestObject());
                            worked(job);
                        }
                    });
                    this.jobs.add(job);
                    job.schedule();
                }
            } catch (Throwable t) {
                error(UNKNOWN_ERROR, null, t);
                abort(t);
            } finally {
                // Jobs still listed are joined after the sentinel or an error alike; interrupts
                // during a join are ignored.
                joinJobs();
            }
        }

        private void cancelJobs() {
            for (Job job : new ArrayList<Job>(this.jobs)) {
                job.cancel();
            }
        }

        private void joinJobs() {
            for (Job job : new ArrayList<Job>(this.jobs)) {
                try {
                    job.join();
                } catch (InterruptedException e) {
                }
            }
        }

        private void worked(Job job) {
            this.jobs.remove(job);
        }
    }
    
    /**
     * Runs the external test process for one prepared test object, with the CDT debugger when
     * requested, while the object is registered in the shared map.
     */
    private class ExecuteTestObjectJob extends Job {
        private final ExecutingTestObject executingTestObject;
        private final TestObject testObject;

        public ExecuteTestObjectJob(ExecutingTestObject executingTestObject) {
            super(String.format("Execute Test Object `%s`", executingTestObject.getTestObject().getName())); //$NON-NLS-1$
            this.executingTestObject = executingTestObject;
            this.testObject = executingTestObject.getTestObject();
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            if (isCanceled() || monitor.isCanceled()) {
                return Status.CANCEL_STATUS;
            }

            // A missing Target Id fails when unboxed below and ends in the catch as UNKNOWN_ERROR.
            Long targetId = this.testObject.getInteger("Target Id"); //$NON-NLS-1$
            int hProcess = 0;
            boolean useCDTDebugger = false;
            boolean processSucceeded = false;
            Task task = beginTask("Executing Test Object `%s`...", this.testObject); //$NON-NLS-1$
            try {
                this.executingTestObject.setMonitor(monitor);
                // The monitor's total is the executable step count, and ExecutingTestObject.step
                // ticks it by one.
                monitor.beginTask("Executing Test...", this.executingTestObject.getExecutable()); //$NON-NLS-1$

                // The debugger starts only for the Eclipse CDT target, with a CDT service present
                // and a breakpoint request; the finally block stops it.
                if (targetId.longValue() == Environment.TARGET_ID_ECLIPSE_CDT && TestExecutionJob.this.cdtService != null) {
                    if (TestExecutionJob.this.settings.getDefineBreakpoint()) {
                        useCDTDebugger = true;
                        TestExecutionJob.this.cdtService.startDebugger(this.testObject);
                    }
                }

                // wait until no other run of this test object is registered
                while (true) {
                	if (isCanceled() || monitor.isCanceled()) {
                		return Status.CANCEL_STATUS;
                	}

                	// Checking and registering under the map's monitor happen atomically, so only
                	// one job per test object id gets past; the others poll every 100 ms.
                	synchronized (TestExecutionJob.this.executingTestObjects) {
						Long id = this.testObject.getId();
						if (!TestExecutionJob.this.executingTestObjects.containsKey(id)) {
							TestExecutionJob.this.executingTestObjects.put(id, this.executingTestObject);
							break;
						}
					}
                	
                	try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return Status.CANCEL_STATUS;
					}
                }

                // The executable path is built from the test system path by replacing every "sys"
                // with "BIN" and appending exp32.exe; the script path is passed in quotes.
                String exe = String.format("%s/exp32.exe", FileUtilities.getTestSysPath().replace("sys", "BIN"));//$NON-NLS-1$ //$NON-NLS-2$
                String command = String.format("%s \"%s\"", new File(exe).getAbsolutePath(), this.executingTestObject.getScript().getAbsolutePath()); //$NON-NLS-1$
                // A pid or handle of 0 means the process could not be started or opened, and ends
                // in TESTOBJECT_PROCESS_CREATION_FAILED.
                int pid = FileUtilities.detached(command);
                if (pid != 0) {
                    hProcess = Kernel32.getProcessHandle(pid);
                    if (hProcess != 0) {
                    	PersistenceHelper.getInstance().startBulkOperation();
                        while (true) {
                            // Waits in 100 ms slices. A non-zero result is taken as the process
                            // having ended, and a non-zero exit code becomes
                            // TESTOBJECT_EXECUTION_FAILED.
                            if (FileUtilities.wait(hProcess, 100) != 0) {
                                int exitCode = FileUtilities.getProcessExitCode(hProcess);
                                if (exitCode != 0) {
                                    return error(TESTOBJECT_EXECUTION_FAILED, this.testObject, null);
                                }
                                // Only this path sets processSucceeded, so only a clean exit makes
                                // the finally block wait for evaluation.
                                processSucceeded = true;
                                return Status.OK_STATUS;
                            }
                            if (isCanceled() || monitor.isCanceled()) {
                                break;
                            }
                        }
                        // On cancellation, FileUtilities.terminateAll is called and the job
                        // returns CANCEL_STATUS.
                        FileUtilities.terminateAll();
                        return Status.CANCEL_STATUS;
                    }
                }
                return error(TESTOBJECT_PROCESS_CREATION_FAILED, this.testObject, null);
            } catch (Throwable t) {
                return error(UNKNOWN_ERROR, this.testObject, t);
            } finally {
            	Long id = this.testObject.getId();
            	// wait until the test object has been evaluated
                try {
                    if (useCDTDebugger) {
                        TestExecutionJob.this.cdtService.stopDebugger();
                    }

                    // After the process ends successfully, waits in 100 ms slices for the shared
                    // entry to be marked evaluated, then removes it; cancellation breaks out early,
                    // and the outer finally removes the id anyway.
                    poll: while (processSucceeded) {
                    	if (isCanceled() || monitor.isCanceled()) {
                    		break;
                    	}

                    	synchronized (TestExecutionJob.this.executingTestObjects) {
                    		try {
                        		TestExecutionJob.this.executingTestObjects.wait(100);
    						} catch (InterruptedException e) {
    						}
							if (TestExecutionJob.this.executingTestObjects.get(id).getEvaluated()) {
								TestExecutionJob.this.executingTestObjects.remove(id);
								break poll;
							}
						}
                	}
                } catch (Throwable t) {
                    error(UNKNOWN_ERROR, null, t);
                } finally {
                    // Runs on every path: the handle is closed, the id is unregistered so a
                    // waiting job for the same object can proceed, and the bulk operation is
                    // stopped.
                    if (hProcess != 0) {
                        Kernel32.closeHandle(hProcess);
                    }
                    
                    synchronized (TestExecutionJob.this.executingTestObjects) {
                        TestExecutionJob.this.executingTestObjects.remove(id);
                    }
                    
                    PersistenceHelper.getInstance().stopBulkOperation();
                }
                // After cancellation, the test object loses TEST_EXECUTED and TEST_EVALUATED and
                // its data is marked OBSOLETE.
                if (isCanceled() || monitor.isCanceled()) {
                    this.testObject.removeTestExecutionState(TestExecutionState.TEST_EXECUTED, TestExecutionState.TEST_EVALUATED);
                    this.testObject.setTestDataState(TestDataState.OBSOLETE);
                }
                monitor.done();
                endTask(task);
            }
        }
    }

}
