/*
 * Holds the options for one test execution: which operations to run, which tree items to process,
 * how to build and run the tests, and where and how to write four kinds of report. Callers pass a
 * selection of tree items to setElements, which drops unsupported types and items that have a
 * selected ancestor, and keeps both the given order and a sorted copy; setSortElements chooses
 * which of the two later queries read. The test object, module and per-module views are derived
 * from that selection lazily and cached in nullable fields that setElements and setSortElements
 * reset to null. Per test object, a stored choice of test cases or test runs can narrow the
 * defaults, and each query intersects that choice with what the object still has. Most methods are
 * synchronized on the instance, and the collection getters return new collections rather than the
 * stored ones.
 */
package com.obbebex.tessy.execution.impl;

import com.obbebex.birt.reporting.api.ReportOption;
import com.obbebex.ite.requirement.api.RequirementDocument;
import com.obbebex.ite.testmeans.api.TestMean;
import com.obbebex.tessy.execution.api.ExecutionSettings;
import com.obbebex.tessy.model.common.api.CoverageType;
import com.obbebex.tessy.model.common.api.Folder;
import com.obbebex.tessy.model.common.api.FolderContainer;
import com.obbebex.tessy.model.common.api.InstrumentationType;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestObjectState;
import com.obbebex.tessy.model.common.api.TestRun;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The settings to execute a tessy test.
 */
public class ExecutionSettingsImpl implements ExecutionSettings
{
	// Operations
	private boolean executeTest;
	private boolean generateBatchReport;
	private boolean generateTestReport;
	private boolean generateExecutionCoverageReport;
	private boolean generatePlanningCoverageReport;

	// Elements
	private final Set<TessyTreeItem> elements = new LinkedHashSet<TessyTreeItem>();
	/**
	 * The same items as elements, in the order produced by sort; getElements and the derivation
	 * walks read this set instead of elements while sortElements is true.
	 */
	private final Set<TessyTreeItem> sortedElements = new LinkedHashSet<TessyTreeItem>();
	/**
	 * Lazily filled cache of test objects reached from the current selection; null means it must
	 * be rebuilt on the next getTestObjects call, which setElements and setSortElements arrange by
	 * nulling it.
	 */
	private Set<TestObject> testObjects = new LinkedHashSet<TestObject>();
	/**
	 * Lazily filled cache of modules reached from the selection, reset to null together with
	 * testObjects.
	 */
	private Set<Module> modules = new LinkedHashSet<Module>();
	/**
	 * Cache mapping each module to its selected test objects, built from getTestObjects and reset
	 * to null together with the other two caches.
	 */
	private Map<Module, Set<TestObject>> testObjectsPerModule = new HashMap<Module, Set<TestObject>>();
	private boolean sortElements;
	/**
	 * Optional narrowing of test cases per test object, stored by setTestCases; an object with no
	 * entry means all of its test cases.
	 */
	private final Map<TestObject, Set<TestItem<?>>> testCasesPerTestObject = new HashMap<TestObject, Set<TestItem<?>>>();

	// Test Execution
	private InstrumentationType instrumentationType;
	private final Set<CoverageType> coverageTypes = new LinkedHashSet<CoverageType>();
	private boolean useDefaultInstrumentation;
	private boolean useDefaultCoverage;
	private boolean useDefaultCoveragePerTestObject;
	private boolean compileLink;
	private boolean checkInterface;
	private boolean generateDriver;
	private boolean run;
	/**
	 * Boxed so that it can hold null as a third state besides true and false; the getter returns
	 * it unchanged.
	 */
	private Boolean testCasesSeparately;
	private boolean createNewTestRun;
	private boolean defineBreakpoint;
	private boolean checkSource;

	// Reports
	private String templatePath;
	private String logoImage;

	// Batch Report
	private String batchReportDirectory;
	private String batchReportFileNamePattern;
	/**
	 * Null means no options were set, and the getter passes that through as null instead of an
	 * empty list.
	 */
	private List<ReportOption> batchReportOptions;

	// Test Report
	private final Map<TestObject, Set<TestRun>> testRunsPerTestObject = new HashMap<TestObject, Set<TestRun>>();
	private String testReportDirectory;
	private String testReportFileNamePattern;
	private List<ReportOption> testReportOptions;

	// ExecutionCoverage Report
	private String executionCoverageReportDirectory;
	private String executionCoverageReportFileNamePattern;
	private List<ReportOption> executionCoverageReportOptions;
	private final Set<RequirementDocument> executionCoverageReportRequirements = new LinkedHashSet<RequirementDocument>();
	private final Set<TestMean> executionCoverageReportTestMeans = new LinkedHashSet<TestMean>();

	// PlanningCoverage Report
	private String planningCoverageReportDirectory;
	private String planningCoverageReportFileNamePattern;
	private List<ReportOption> planningCoverageReportOptions;
	private final Set<RequirementDocument> planningCoverageReportRequirements = new LinkedHashSet<RequirementDocument>();
	private final Set<TestMean> planningCoverageReportTestMeans = new LinkedHashSet<TestMean>();

	/**
	 * Constructor.
	 */
	public ExecutionSettingsImpl()
	{
		super();
	}

	@Override
	public synchronized boolean getExecuteTest()
	{
		return executeTest;
	}

	@Override
	public synchronized void setExecuteTest(boolean executeTest)
	{
		this.executeTest = executeTest;
	}

	@Override
	public synchronized boolean getGenerateBatchReport()
	{
		return generateBatchReport;
	}

	@Override
	public synchronized void setGenerateBatchReport(boolean generateBatchReport)
	{
		this.generateBatchReport = generateBatchReport;
	}

	@Override
	public synchronized boolean getGenerateTestReport()
	{
		return generateTestReport;
	}

	@Override
	public synchronized void setGenerateTestReport(boolean generateTestReport)
	{
		this.generateTestReport = generateTestReport;
	}

	@Override
	public synchronized boolean getGenerateExecutionCoverageReport()
	{
		return generateExecutionCoverageReport;
	}

	@Override
	public synchronized void setGenerateExecutionCoverageReport(boolean generateExecutionCoverageReport)
	{
		this.generateExecutionCoverageReport = generateExecutionCoverageReport;
	}

	@Override
	public synchronized boolean getGeneratePlanningCoverageReport()
	{
		return generatePlanningCoverageReport;
	}

	@Override
	public synchronized void setGeneratePlanningCoverageReport(boolean generatePlanningCoverageReport)
	{
		this.generatePlanningCoverageReport = generatePlanningCoverageReport;
	}

	@Override
	public synchronized List<TessyTreeItem> getElements()
	{
		// Picks the sorted or the given-order set by the current sortElements flag and copies it,
		// so callers can change the list without touching the stored selection.
		Set<TessyTreeItem> tessyTreeItems = sortElements ? sortedElements : elements;
		return new ArrayList<TessyTreeItem>(tessyTreeItems);
	}

	@Override
	public synchronized void setElements(Collection<? extends TessyTreeItem> elements)
	{
		// Clearing the caches first makes the next getTestObjects, getModules or
		// getTestObjects(Module) recompute from the new selection; the stored test case choices
		// are dropped as well, while the test run choices are kept.
		this.elements.clear();
		sortedElements.clear();
		testObjects = null;
		modules = null;
		testObjectsPerModule = null;
		testCasesPerTestObject.clear();

		// Check the given elements are not null.
		if (elements == null)
		{
			// A null argument therefore leaves an empty selection instead of failing.
			return;
		}

		// Do not include duplicated elements and
		// only add the given elements
		// that do not have already a parent
		// that is also an element.
		Collection<TessyTreeItem> copy = new ArrayList<TessyTreeItem>(elements);
		for (TessyTreeItem element : copy)
		{
			// Only add elements of an included type.
			if (!include(element))
			{
				continue;
			}

			boolean isChild = false;
			TessyTreeItem parent = element.getParent();
			// Walks every ancestor up to the root, not just the direct parent, so a selected
			// grandparent also hides the item.
			while (parent != null)
			{
				if (copy.contains(parent))
				{
					isChild = true;
					break;
				}
				parent = parent.getParent();
			}

			if (!isChild)
			{
				// The LinkedHashSet drops repeated items and keeps the position where each first
				// appeared.
				this.elements.add(element);
			}
		}

		// The sorted copy is built once here, so toggling sortElements later needs no new sorting
		// of the top-level items.
		sortedElements.addAll(sort(this.elements));
	}

	@Override
	public synchronized List<TestObject> getTestObjects()
	{
		// Set the test objects if not already set.
		if (testObjects == null)
		{
			// The first call after a reset walks the selection tree; later calls reuse the cached
			// set.
			testObjects = doGetTestObjects();
		}

		// Each cached test object is looked up again through its module by name, so the caller
		// gets the object the module currently holds under that name, and objects marked REMOVED
		// since caching are left out.
		return doGetTestObjects(testObjects);
	}

	@Override
	public synchronized List<Module> getModules()
	{
		// Set the modules if not already set.
		if (modules == null)
		{
			// Unlike test objects, cached modules are returned as they are, only copied into a new
			// list.
			modules = doGetModules();
		}

		return new ArrayList<Module>(modules);
	}

	@Override
	public synchronized List<TestObject> getTestObjects(Module module)
	{
		// Set the test objects per module if not already set.
		if (testObjectsPerModule == null)
		{
			// Built from getTestObjects, so the per-module sets already hold resolved, non-removed
			// objects; that call re-enters the lock, which Java allows for synchronized methods on
			// the same instance.
			testObjectsPerModule = doGetTestObjectsPerModule();
		}

		// A module that is not a key of the map yields null from get and therefore an empty list.
		return doGetTestObjects(testObjectsPerModule.get(module));
	}

	/**
	 * Resolves stored test objects to their current instances, skipping names that no longer
	 * resolve and objects whose state contains REMOVED; null or empty input returns the immutable
	 * empty list from Collections.
	 */
	private List<TestObject> doGetTestObjects(Collection<TestObject> testObjects)
	{
		if (testObjects == null || testObjects.isEmpty())
		{
			return Collections.emptyList();
		}

		List<TestObject> result = new ArrayList<TestObject>();
		for (TestObject i : testObjects)
		{
			// Looking up by name instead of using i directly gives the object the module holds now
			// under that name, which may differ from the cached one.
			TestObject to = i.getModule().getTestObject(i.getName());
			if (to != null && !to.getTestObjectState().contains(TestObjectState.REMOVED))
			{
				result.add(to);
			}
		}

		return result;
	}

	@Override
	public synchronized boolean getSortElements()
	{
		return sortElements;
	}

	@Override
	public synchronized void setSortElements(boolean sortElements)
	{
		// Setting the same value again keeps the caches; only a real change invalidates them,
		// because test objects and modules are collected in a different order when sorting is on.
		if (this.sortElements == sortElements)
		{
			return;
		}

		this.sortElements = sortElements;
		testObjects = null;
		modules = null;
		testObjectsPerModule = null;
	}

	@Override
	public synchronized List<TestItem<?>> getTestCases(TestObject testObject)
	{
		List<TestItem<?>> testCaseList = new ArrayList<TestItem<?>>();

		// Check the given test object is not null.
		if (testObject == null)
		{
			// A null object gives an empty list that the caller may still modify.
			return testCaseList;
		}

		// With no stored choice every test case of the object is returned; with one, the stored
		// items keep their stored order but only while the object's test case list still contains
		// them. Example: stored {C1, C2, C3} while the object now lists C3 and C1 gives [C1, C3].
		Set<TestItem<?>> testCaseSet = testCasesPerTestObject.get(testObject);
		if (testCaseSet == null)
		{
			testCaseList.addAll(testObject.getTestCaseList());
		}
		else
		{
			testCaseList.addAll(testCaseSet);
			testCaseList.retainAll(testObject.getTestCaseList());
		}

		return testCaseList;
	}

	/**
	 * Stores a narrowed choice of test cases for one object. Items are kept only when their test
	 * object is the very same instance as the given one, and all kept items must be of one kind,
	 * TestCase or ScenarioTestCase, fixed by the first matching item. Example: input [S1, C1, S2],
	 * where S1 and S2 are scenario test cases and C1 is a test case, yields {S1, S2}. Null or
	 * empty input, or input where nothing matches, leaves any earlier choice for that object in
	 * place.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void setTestCases(TestObject testObject, Collection<? extends TestItem<?>> testCases)
	{
		// Check the given test object and test cases are not null or empty.
		if ((testObject == null) || (testCases == null) || testCases.isEmpty())
		{
			return;
		}

		Set<TestItem<?>> testCaseSet = new LinkedHashSet<TestItem<?>>();

		// The test item type. Only test items of one type,
		// TestCase or ScenarioTestCase, are added.
		Class<? extends TestItem<?>> type = null;

		for (TestItem<?> testItem : testCases)
		{
			// Only add the test item if its test object is equal to the given test object.
			if (testItem.getTestObject() != testObject)
			{
				continue;
			}

			// Items of other TestItem kinds are ignored and do not influence which kind is chosen.
			if (testItem instanceof TestCase || testItem instanceof ScenarioTestCase)
			{
				// If the test type has not been set,
				// set it on the base of the current test.
				if (type == null)
				{
					if (testItem instanceof TestCase)
					{
						type = TestCase.class;
					}
					else if (testItem instanceof ScenarioTestCase)
					{
						type = ScenarioTestCase.class;
					}
				}

				// Only add the current test item if it match the current test type.
				else if (!type.isInstance(testItem))
				{
					// Mismatching kinds are skipped rather than replacing the chosen type, so the
					// first kind seen wins.
					continue;
				}

				testCaseSet.add(testItem);
			}
		}

		if (!testCaseSet.isEmpty())
		{
			testCasesPerTestObject.put(testObject, testCaseSet);
		}
	}

	@Override
	public synchronized InstrumentationType getInstrumentationType()
	{
		// The field can be null only before the first setter call, since the setter turns null
		// into NONE; this getter reads that case as NONE too.
		return instrumentationType == null ? InstrumentationType.NONE : instrumentationType;
	}

	@Override
	public synchronized void setInstrumentationType(InstrumentationType instrumentationType)
	{
		this.instrumentationType = instrumentationType == null ? InstrumentationType.NONE : instrumentationType;
	}

	@Override
	public synchronized Set<CoverageType> getCoverageTypes()
	{
		// Returns a copy in insertion order, so callers cannot change the stored coverage types.
		return new LinkedHashSet<CoverageType>(coverageTypes);
	}

	@Override
	public synchronized void setCoverageTypes(Collection<CoverageType> coverageTypes)
	{
		// Replaces the whole set; a null argument leaves it empty.
		this.coverageTypes.clear();
		if (coverageTypes != null)
		{
			this.coverageTypes.addAll(coverageTypes);
		}
	}

	@Override
	public synchronized boolean useDefaultInstrumentation()
	{
		return useDefaultInstrumentation;
	}

	@Override
	public synchronized void setUseDefaultInstrumentation(boolean flag)
	{
		useDefaultInstrumentation = flag;
	}

	@Override
	public synchronized boolean useDefaultCoverage()
	{
		return useDefaultCoverage;
	}

	@Override
	public synchronized void setUseDefaultCoverage(boolean flag)
	{
		useDefaultCoverage = flag;
	}

	@Override
	public synchronized boolean useDefaultCoveragePerTestObject()
	{
		return useDefaultCoveragePerTestObject;
	}

	@Override
	public synchronized void setUseDefaultCoveragePerTestObject(boolean flag)
	{
		useDefaultCoveragePerTestObject = flag;
	}

	@Override
	public synchronized boolean getCompileLink()
	{
		// When ENABLE_CL is false the stored compileLink value is ignored and the answer follows
		// getGenerateDriver, so compile and link is reported exactly when the driver is generated.
		if (ENABLE_CL)
		{
			return compileLink;
		}
		else
		{
			return getGenerateDriver();
		}
	}

	@Override
	public synchronized void setCompileLink(boolean compileLink)
	{
		this.compileLink = compileLink;
	}

	@Override
	public synchronized boolean getCheckInterface()
	{
		return checkInterface;
	}

	@Override
	public synchronized void setCheckInterface(boolean checkInterface)
	{
		this.checkInterface = checkInterface;
	}

	@Override
	public synchronized boolean getGenerateDriver()
	{
		return generateDriver;
	}

	@Override
	public synchronized void setGenerateDriver(boolean generateDriver)
	{
		this.generateDriver = generateDriver;
	}

	@Override
	public synchronized boolean getRun()
	{
		return run;
	}

	@Override
	public synchronized void setRun(boolean run)
	{
		this.run = run;
	}

	@Override
	public synchronized Boolean getTestCasesSeparately()
	{
		return testCasesSeparately;
	}

	@Override
	public synchronized void setTestCasesSeparately(Boolean testCasesSeparately)
	{
		this.testCasesSeparately = testCasesSeparately;
	}

	@Override
	public synchronized boolean getCreateNewTestRun()
	{
		return createNewTestRun;
	}

	@Override
	public synchronized void setCreateNewTestRun(boolean createNewTestRun)
	{
		this.createNewTestRun = createNewTestRun;
	}

	@Override
	public synchronized boolean getDefineBreakpoint()
	{
		return defineBreakpoint;
	}

	@Override
	public synchronized void setDefineBreakpoint(boolean defineBreakpoint)
	{
		this.defineBreakpoint = defineBreakpoint;
	}

	@Override
	public synchronized boolean getCheckSource()
	{
		return checkSource;
	}

	@Override
	public synchronized void setCheckSource(boolean checkSource)
	{
		this.checkSource = checkSource;
	}

	@Override
	public synchronized String getBatchReportDirectory()
	{
		// A null field reads as DEFAULT_REPORT_DIRECTORY; the test, execution coverage and
		// planning coverage directories below follow the same rule.
		return batchReportDirectory == null ? DEFAULT_REPORT_DIRECTORY : batchReportDirectory;
	}

	@Override
	public synchronized void setBatchReportDirectory(String directory)
	{
		this.batchReportDirectory = directory;
	}

	@Override
	public synchronized List<ReportOption> getBatchReportOptions()
	{
		// Copying on the way out and in setBatchReportOptions on the way in keeps the stored list
		// independent of callers; null is passed through so callers can tell unset from empty.
		return batchReportOptions == null ? null : new ArrayList<ReportOption>(batchReportOptions);
	}

	@Override
	public synchronized void setBatchReportOptions(Collection<? extends ReportOption> options)
	{
		if (options == null)
		{
			batchReportOptions = null;
		}
		else
		{
			batchReportOptions = new ArrayList<ReportOption>(options);
		}
	}

	@Override
	public synchronized List<TestRun> getTestRuns(TestObject testObject)
	{
		List<TestRun> testRunList = new ArrayList<TestRun>();

		// Check the given test object is not null.
		if (testObject == null)
		{
			return testRunList;
		}

		// Without a stored choice only the active test run is returned, and only if the object
		// also has a test result; otherwise the list stays empty. With a stored choice, runs the
		// object no longer has are dropped and the stored order is kept.
		Set<TestRun> testRunSet = testRunsPerTestObject.get(testObject);

		if (testRunSet == null)
		{
			TestRun activeTestRun = testObject.getActiveTestRun();

			// Check the test object has stored test results and an active test run is given.
			if (testObject.getTestResult() != null && activeTestRun != null)
			{
				// Only add the active test run.
				testRunList.add(activeTestRun);
			}
		}
		else
		{
			testRunList.addAll(testRunSet);

			// Only add test runs that do exist for the test object.
			// (Stored test runs may have been removed).
			testRunList.retainAll(testObject.getTestRuns());
		}

		return testRunList;
	}

	/**
	 * Stores the given runs without duplicates and without runs the object does not currently
	 * have. Example: runs [R1, R2, R1] for an object that has only R1 store {R1}. If nothing
	 * remains, or the input is null or empty, the earlier choice for the object stays unchanged.
	 */
	public void setTestRuns(TestObject testObject, Collection<? extends TestRun> testRuns)
	{
		// Check the given test object and test runs are not null or empty.
		if (testObject == null || testRuns == null || testRuns.isEmpty())
		{
			return;
		}

		Set<TestRun> testRunSet = new LinkedHashSet<TestRun>();
		testRunSet.addAll(testRuns);

		// Only add test runs that do exist for the test object.
		// (Stored test runs may have been removed).
		testRunSet.retainAll(testObject.getTestRuns());

		if (!testRunSet.isEmpty())
		{
			testRunsPerTestObject.put(testObject, testRunSet);
		}
	}

	@Override
	public synchronized String getTestReportDirectory()
	{
		return testReportDirectory == null ? DEFAULT_REPORT_DIRECTORY : testReportDirectory;
	}

	@Override
	public synchronized void setTestReportDirectory(String directory)
	{
		this.testReportDirectory = directory;
	}

	@Override
	public synchronized List<ReportOption> getTestReportOptions()
	{
		return testReportOptions == null ? null : new ArrayList<ReportOption>(testReportOptions);
	}

	@Override
	public synchronized void setTestReportOptions(Collection<? extends ReportOption> options)
	{
		if (options == null)
		{
			testReportOptions = null;
		}
		else
		{
			testReportOptions = new ArrayList<ReportOption>(options);
		}
	}

	@Override
	public synchronized String getExecutionCoverageReportDirectory()
	{
		return executionCoverageReportDirectory == null ? DEFAULT_REPORT_DIRECTORY : executionCoverageReportDirectory;
	}

	@Override
	public synchronized void setExecutionCoverageReportDirectory(String directory)
	{
		this.executionCoverageReportDirectory = directory;
	}

	@Override
	public synchronized List<ReportOption> getExecutionCoverageReportOptions()
	{
		return executionCoverageReportOptions == null ? null : new ArrayList<ReportOption>(executionCoverageReportOptions);
	}

	@Override
	public synchronized void setExecutionCoverageReportOptions(Collection<? extends ReportOption> options)
	{
		if (options == null)
		{
			executionCoverageReportOptions = null;
		}
		else
		{
			executionCoverageReportOptions = new ArrayList<ReportOption>(options);
		}
	}

	@Override
	public synchronized List<RequirementDocument> getExecutionCoverageReportRequirements()
	{
		return new ArrayList<RequirementDocument>(executionCoverageReportRequirements);
	}

	@Override
	public synchronized void setExecutionCoverageReportRequirements(Collection<? extends RequirementDocument> requirements)
	{
		// Replaces all stored requirement documents; a null argument simply clears them.
		executionCoverageReportRequirements.clear();
		if (requirements != null)
		{
			executionCoverageReportRequirements.addAll(requirements);
		}
	}

	@Override
	public synchronized List<TestMean> getExecutionCoverageReportTestMeans()
	{
		return new ArrayList<TestMean>(executionCoverageReportTestMeans);
	}

	@Override
	public synchronized void setExecutionCoverageReportTestMeans(Collection<? extends TestMean> testMeans)
	{
		// Replaces all stored test means; a null argument simply clears them.
		executionCoverageReportTestMeans.clear();
		if (testMeans != null)
		{
			executionCoverageReportTestMeans.addAll(testMeans);
		}
	}

	@Override
	public synchronized String getPlanningCoverageReportDirectory()
	{
		return planningCoverageReportDirectory == null ? DEFAULT_REPORT_DIRECTORY : planningCoverageReportDirectory;
	}

	@Override
	public synchronized void setPlanningCoverageReportDirectory(String directory)
	{
		this.planningCoverageReportDirectory = directory;
	}

	@Override
	public synchronized List<ReportOption> getPlanningCoverageReportOptions()
	{
		return planningCoverageReportOptions == null ? null : new ArrayList<ReportOption>(planningCoverageReportOptions);
	}

	@Override
	public synchronized void setPlanningCoverageReportOptions(Collection<? extends ReportOption> options)
	{
		if (options == null)
		{
			planningCoverageReportOptions = null;
		}
		else
		{
			planningCoverageReportOptions = new ArrayList<ReportOption>(options);
		}
	}

	@Override
	public synchronized List<RequirementDocument> getPlanningCoverageReportRequirements()
	{
		return new ArrayList<RequirementDocument>(planningCoverageReportRequirements);
	}

	@Override
	public synchronized void setPlanningCoverageReportRequirements(Collection<? extends RequirementDocument> requirements)
	{
		planningCoverageReportRequirements.clear();
		if (requirements != null)
		{
			planningCoverageReportRequirements.addAll(requirements);
		}
	}

	@Override
	public synchronized List<TestMean> getPlanningCoverageReportTestMeans()
	{
		return new ArrayList<TestMean>(planningCoverageReportTestMeans);
	}

	@Override
	public synchronized void setPlanningCoverageReportTestMeans(Collection<? extends TestMean> testMeans)
	{
		planningCoverageReportTestMeans.clear();
		if (testMeans != null)
		{
			planningCoverageReportTestMeans.addAll(testMeans);
		}
	}

	/**
	 * A null or empty path falls back to the system property
	 * com.obbebex.tessy.application.reportDir, which is read again on every call.
	 */
	@Override
	public synchronized String getTemplatePath()
	{
		// Unset, the templates come from the report directory of the installation.
		return templatePath == null || templatePath.isEmpty()
				? System.getProperty("com.obbebex.tessy.application.reportDir", "") : templatePath;
	}

	@Override
	public synchronized void setTemplatePath(String templatePath)
	{
		this.templatePath = templatePath;
	}

	@Override
	public String getTestOverviewReportTemplate()
	{
		// Each template file name is joined to the current template path with java.io.File, so the
		// platform's separator is used; these three getters are not synchronized themselves but
		// read the path through the synchronized getTemplatePath.
		return new File(getTemplatePath(), "TestOverviewReport.rptdesign").getPath();
	}

	@Override
	public String getTestDetailsReportTemplate()
	{
		return new File(getTemplatePath(), "TestDetailsReport.rptdesign").getPath();
	}

	@Override
	public String getCoverageReportTemplate()
	{
		return new File(getTemplatePath(), "RequirementCoverageReport.rptdesign").getPath();
	}

	@Override
	public synchronized String getLogoImage()
	{
		return logoImage;
	}

	@Override
	public synchronized void setLogoImage(String logoImage)
	{
		this.logoImage = logoImage;
	}

	@Override
	public synchronized String getBatchReportFileNamePattern()
	{
		// A null pattern falls back to a built-in default containing the $(DATETIME) placeholder;
		// the test report default also contains $(TESTOBJECT).
		return batchReportFileNamePattern == null ? "TESSY_OverviewReport_$(DATETIME)" : batchReportFileNamePattern;
	}

	@Override
	public synchronized void setBatchReportFileNamePattern(String pattern)
	{
		batchReportFileNamePattern = pattern;
	}

	@Override
	public synchronized String getTestReportFileNamePattern()
	{
		return testReportFileNamePattern == null ? "TESSY_DetailsReport_$(TESTOBJECT)_$(DATETIME)" : testReportFileNamePattern;
	}

	@Override
	public synchronized void setTestReportFileNamePattern(String pattern)
	{
		testReportFileNamePattern = pattern;
	}

	@Override
	public synchronized String getExecutionCoverageReportFileNamePattern()
	{
		return executionCoverageReportFileNamePattern == null
				? "TESSY_RequirementExecutionCoverageReport_$(DATETIME)" : executionCoverageReportFileNamePattern;
	}

	@Override
	public synchronized void setExecutionCoverageReportFileNamePattern(String pattern)
	{
		executionCoverageReportFileNamePattern = pattern;
	}

	@Override
	public synchronized String getPlanningCoverageReportFileNamePattern()
	{
		return planningCoverageReportFileNamePattern == null
				? "TESSY_RequirementPlanningCoverageReport_$(DATETIME)" : planningCoverageReportFileNamePattern;
	}

	@Override
	public synchronized void setPlanningCoverageReportFileNamePattern(String pattern)
	{
		planningCoverageReportFileNamePattern = pattern;
	}

	@Override
	public synchronized String toString()
	{
		// Each report section is written only when its operation flag is on; null or empty option
		// lists and empty requirement or test mean lists print None, and the elements listed
		// follow the sorting flag through getElements.
		StringBuilder sb = new StringBuilder();
		sb.append("\n");
		sb.append(this.getClass().getSimpleName());
		sb.append(" {");

		// Operations.
		sb.append("\n");
		sb.append("\n Operations: ");
		sb.append("\n - Execute Test: ");
		sb.append(getExecuteTest());
		sb.append("\n - Generate Batch Report: ");
		sb.append(getGenerateBatchReport());
		sb.append("\n - Generate Test Report: ");
		sb.append(getGenerateTestReport());
		sb.append("\n - Generate Execution Coverage Report: ");
		sb.append(getGenerateExecutionCoverageReport());
		sb.append("\n - Generate Planning Coverage Report: ");
		sb.append(getGeneratePlanningCoverageReport());

		// Elements.
		sb.append("\n");
		sb.append("\n Elements: ");
		List<TessyTreeItem> elements = getElements();
		if (!elements.isEmpty())
		{
			for (TessyTreeItem element : elements)
			{
				sb.append("\n - ");
				sb.append(element.getName());
			}
		}
		else
		{
			sb.append("None");
		}

		// Test Execution.
		sb.append("\n");
		// Compile Link below shows the effective value from getCompileLink, which may mirror
		// Generate Driver rather than the stored field.
		if (getExecuteTest())
		{
			sb.append("\n Test Execution: ");
			sb.append("\n - Check Interface: ");
			sb.append(getCheckInterface());
			sb.append("\n - Generate Driver: ");
			sb.append(getGenerateDriver());
			sb.append("\n - Run: ");
			sb.append(getRun());
			sb.append("\n - Test Cases Separately: ");
			sb.append(getTestCasesSeparately());
			sb.append("\n - Create New Test Run: ");
			sb.append(getCreateNewTestRun());
			sb.append("\n - Compile Link: ");
			sb.append(getCompileLink());
			sb.append("\n - Instrumentation: ");
			sb.append(getInstrumentation());
			sb.append("\n - Define Breakpoint: ");
			sb.append(getDefineBreakpoint());
			sb.append("\n");
		}

		// Batch Report.
		if (getGenerateBatchReport())
		{
			sb.append("\n Batch Report: ");
			sb.append("\n - Batch Report Directory: ");
			sb.append(getBatchReportDirectory());
			sb.append("\n - Batch Report Options: ");
			List<ReportOption> options = getBatchReportOptions();
			if (options != null && !options.isEmpty())
			{
				for (ReportOption option : options)
				{
					sb.append("\n   - ");
					sb.append(option.getKey());
					sb.append(" = ");
					sb.append(option.getValue());
				}
			}
			else
			{
				sb.append("None");
			}
			sb.append("\n");
		}

		// Test Report.
		if (getGenerateTestReport())
		{
			sb.append("\n Test Report: ");
			sb.append("\n - Test Report Directory: ");
			sb.append(getTestReportDirectory());
			sb.append("\n - Test Report Options: ");
			List<ReportOption> options = getTestReportOptions();
			if (options != null && !options.isEmpty())
			{
				for (ReportOption option : options)
				{
					sb.append("\n   - ");
					sb.append(option.getKey());
					sb.append(" = ");
					sb.append(option.getValue());
				}
			}
			else
			{
				sb.append("None");
			}
			sb.append("\n");
		}

		// ExecutionCoverage Report.
		if (getGenerateExecutionCoverageReport())
		{
			sb.append("\n ExecutionCoverage Report: ");
			sb.append("\n - ExecutionCoverage Report Directory: ");
			sb.append(getExecutionCoverageReportDirectory());
			sb.append("\n - ExecutionCoverage Report Options: ");
			List<ReportOption> options = getExecutionCoverageReportOptions();
			if (options != null && !options.isEmpty())
			{
				for (ReportOption option : options)
				{
					sb.append("\n   - ");
					sb.append(option.getKey());
					sb.append(" = ");
					sb.append(option.getValue());
				}
			}
			else
			{
				sb.append("None");
			}
			sb.append("\n - Requirements: ");
			List<RequirementDocument> requirements = getExecutionCoverageReportRequirements();
			if (!requirements.isEmpty())
			{
				for (RequirementDocument requirement : requirements)
				{
					sb.append("\n   - ");
					sb.append(requirement.getName());
				}
			}
			else
			{
				sb.append("None");
			}
			sb.append("\n - Test Means: ");
			List<TestMean> testMeans = getExecutionCoverageReportTestMeans();
			if (!testMeans.isEmpty())
			{
				for (TestMean testMean : testMeans)
				{
					sb.append("\n   - ");
					sb.append(testMean.getName());
				}
			}
			else
			{
				sb.append("None");
			}
			sb.append("\n");
		}

		// PlanningCoverage Report.
		if (getGeneratePlanningCoverageReport())
		{
			sb.append("\n PlanningCoverage Report: ");
			sb.append("\n - PlanningCoverage Report Directory: ");
			sb.append(getPlanningCoverageReportDirectory());
			sb.append("\n - PlanningCoverage Report Options: ");
			List<ReportOption> options = getPlanningCoverageReportOptions();
			if (options != null && !options.isEmpty())
			{
				for (ReportOption option : options)
				{
					sb.append("\n   - ");
					sb.append(option.getKey());
					sb.append(" = ");
					sb.append(option.getValue());
				}
			}
			else
			{
				sb.append("None");
			}
			sb.append("\n - Requirements: ");
			List<RequirementDocument> requirements = getPlanningCoverageReportRequirements();
			if (!requirements.isEmpty())
			{
				for (RequirementDocument requirement : requirements)
				{
					sb.append("\n   - ");
					sb.append(requirement.getName());
				}
			}
			else
			{
				sb.append("None");
			}
			sb.append("\n - Test Means: ");
			List<TestMean> testMeans = getPlanningCoverageReportTestMeans();
			if (!testMeans.isEmpty())
			{
				for (TestMean testMean : testMeans)
				{
					sb.append("\n   - ");
					sb.append(testMean.getName());
				}
			}
			else
			{
				sb.append("None");
			}
			sb.append("\n");
		}

		sb.append("\n}\n");
		return sb.toString();
	}

	/**
	 * Collects the test objects reachable from the selection in depth-first order. A selected test
	 * object is taken as is, a module contributes all its test objects, and any other item is
	 * replaced by its children, pushed to the front of the queue so a whole subtree is finished
	 * before the next selected item. Example: a selected project P whose children are folder F,
	 * holding module M1, and module M2 yields M1's test objects and then M2's. The LinkedHashSet
	 * keeps the first occurrence of an object reached twice.
	 */
	private Set<TestObject> doGetTestObjects()
	{
		// Use sorted elements if sorting is enabled.
		Set<TessyTreeItem> elements = sortElements ? sortedElements : this.elements;

		Set<TestObject> testObjects = new LinkedHashSet<TestObject>();

		List<TessyTreeItem> queue = new LinkedList<TessyTreeItem>(elements);
		while (!queue.isEmpty())
		{
			TessyTreeItem element = queue.remove(0);

			if (element instanceof TestObject)
			{
				testObjects.add((TestObject) element);
			}

			else if (element instanceof Module)
			{
				if (sortElements)
				{
					testObjects.addAll(sort(((Module) element).getTestObjects()));
				}
				else
				{
					testObjects.addAll(((Module) element).getTestObjects());
				}
			}
			else
			{
				if (sortElements)
				{
					// With sorting on, each child list is sorted before insertion, so siblings are
					// visited folders first and then by name ignoring case.
					queue.addAll(0, sort(element.getChilds()));
				}
				else
				{
					queue.addAll(0, element.getChilds());
				}
			}
		}

		return testObjects;
	}

	/**
	 * Same depth-first walk as doGetTestObjects, but it stops at modules: a module adds itself and
	 * a test object adds its owning module, so modules are never expanded. Example: a selection
	 * holding T1 of module M and M itself gives {M} once.
	 */
	private Set<Module> doGetModules()
	{
		// Use sorted elements if sorting is enabled.
		Set<TessyTreeItem> elements = sortElements ? sortedElements : this.elements;

		Set<Module> modules = new LinkedHashSet<Module>();

		List<TessyTreeItem> queue = new LinkedList<TessyTreeItem>(elements);
		while (!queue.isEmpty())
		{
			TessyTreeItem element = queue.remove(0);

			if (element instanceof TestObject)
			{
				modules.add(((TestObject) element).getModule());
			}

			else if (element instanceof Module)
			{
				modules.add((Module) element);
			}
			else
			{
				if (sortElements)
				{
					queue.addAll(0, sort(element.getChilds()));
				}
				else
				{
					queue.addAll(0, element.getChilds());
				}
			}
		}

		return modules;
	}

	/**
	 * Groups the resolved test objects by module, keeping each module's objects in the order
	 * getTestObjects returns them; because it calls getTestObjects, it also fills the test object
	 * cache when that is empty.
	 */
	private Map<Module, Set<TestObject>> doGetTestObjectsPerModule()
	{
		Map<Module, Set<TestObject>> result = new HashMap<Module, Set<TestObject>>();

		List<TestObject> testObjectList = getTestObjects();

		for (TestObject testObject : testObjectList)
		{
			// Get the module of the test object.
			Module module = testObject.getModule();

			// Get the current test objects for the module.
			Set<TestObject> testObjects = result.get(module);

			// Check if the module has not been initialized yet.
			if (testObjects == null)
			{
				// Initialize the set of test objects.
				testObjects = new LinkedHashSet<TestObject>();
				result.put(module, testObjects);
			}

			// Add the current test object to the set of test objects for the module.
			testObjects.add(testObject);
		}

		return result;
	}

	/*
	 * Sort project explorer elements in ascending order.
	 * Among siblings, a folder is sorted before a module.
	 * All other elements are sorted first by parent and then it is compared its name.
	 */
	private static <T extends TessyTreeItem> List<T> sort(Collection<T> elements)
	{
		List<T> result = new ArrayList<T>(elements);

		// The comparator reduces any two items to a pair of siblings: identical items are equal,
		// an ancestor comes before its descendants, and otherwise the deeper item is replaced by
		// its parent until both are at the same depth, after which both climb together. Example:
		// module M under folder F against folder G, where F and G are both under project P: M is
		// deeper, so compare(F, G) runs, they are siblings, and their lower-cased names decide.
		Collections.sort(result, new Comparator<TessyTreeItem>()
		{
			@Override
			public int compare(TessyTreeItem t1, TessyTreeItem t2)
			{
				if (t1 == t2)
				{
					return 0;
				}

				// Compare elements with the same parent.
				else if (isSibling(t1, t2))
				{
					// Among siblings a folder precedes a module whatever their names; any other
					// pair, such as two folders or two modules, is compared by lower-cased name.
					if (t1 instanceof Module && t2 instanceof Folder)
					{
						return 1;
					}
					else if (t1 instanceof Folder && t2 instanceof Module)
					{
						return -1;
					}
					// Example: Beta and alpha become beta and alpha, so alpha sorts first. Names
					// differing only in case compare as 0, and Collections.sort is stable, so such
					// items keep their input order.
					return t1.getName().toLowerCase().compareTo(t2.getName().toLowerCase());
				}

				// Compare elements that have a parent-child relationship.
				else if (isParent(t1, t2))
				{
					// isParent is true when t1 is any ancestor of t2, so a project sorts before
					// every item below it.
					return -1;
				}
				else if (isParent(t2, t1))
				{
					return 1;
				}

				// Compare elements that do not have a parent-child relationship.
				int t1ParentCount = getParentCount(t1);
				int t2ParentCount = getParentCount(t2);
				if (t1ParentCount > t2ParentCount)
				{
					// Two roots count as siblings because both parents are null, so items from
					// different trees end up ordered by their root names.
					return compare(t1.getParent(), t2);
				}
				else if (t1ParentCount < t2ParentCount)
				{
					return compare(t1, t2.getParent());
				}

				return compare(t1.getParent(), t2.getParent());
			}
		});

		return result;
	}

	/**
	 * Return the tree item level from the root.
	 * 
	 * @param element
	 *            The element to return its count of parents.
	 * @return The tree item level relative to the root.
	 */
	private static int getParentCount(TessyTreeItem element)
	{
		// Example: a root returns 0 and a direct child of a root returns 1.
		int count = 0;

		TessyTreeItem parent = element.getParent();
		while (parent != null)
		{
			count++;
			parent = parent.getParent();
		}

		return count;
	}

	/**
	 * Return whether t1 is in the parent hierarchy of t2.
	 * 
	 * @param t1
	 *            A tree item to evaluate.
	 * @param t2
	 *            A tree item to evaluate.
	 * @return <code>true</code> if t1 is parent of t2, <code>false</code>
	 *         otherwise.
	 */
	private static boolean isParent(TessyTreeItem t1, TessyTreeItem t2)
	{
		// Starts from t2's parent, so an item is never its own parent; ancestors are compared by
		// identity, not equals.
		TessyTreeItem parent = t2.getParent();
		while (parent != null)
		{
			if (parent == t1)
			{
				return true;
			}
			parent = parent.getParent();
		}

		return false;
	}

	private static boolean isSibling(TessyTreeItem t1, TessyTreeItem t2)
	{
		// Parents are compared by identity; two roots, both with a null parent, also count as
		// siblings.
		if (t1.getParent() == t2.getParent())
		{
			return true;
		}

		return false;
	}

	/**
	 * Return whether the given tree item should be included.
	 * 
	 * @param element
	 *            The element to evaluate.
	 * @return Whether the given tree item should be included.
	 */
	private static boolean include(TessyTreeItem element)
	{
		// Project.
		if (element instanceof Project)
		{
			return true;
		}

		// FolderContainer.
		if (element instanceof FolderContainer)
		{
			return true;
		}

		// Module.
		if (element instanceof Module)
		{
			return true;
		}

		// TestObject.
		if (element instanceof TestObject)
		{
			return true;
		}

		// Any other tree item type is dropped by setElements, though it still counts as an
		// ancestor there, because the ancestor check searches the full input copy.
		return false;
	}
}
