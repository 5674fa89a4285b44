/*
 * Adapts a procedure from the ITE layer into a test object node of the model tree, backed by a
 * persistence DAO that is found or created under the parent module's DAO. Three state sets
 * describe the object: test object state and test execution state are held here, and test data
 * state is held by an inner root container of test items. Each change to them is folded into one
 * long bit mask and written through setTessyState. Test cases, scenario cases and folders are
 * managed through that container, while the tree children of this node are its test runs.
 * Evaluation builds a test result from item states and coverage, then reuses or creates a test
 * run, makes it active and trims old runs; copy operations build a new target under a module and
 * carry over folder, links, items and states.
 */
package com.obbebex.tessy.model.common.impl;

import com.obbebex.event.api.EventService;
import com.obbebex.ite.common.server.util.xml.XmlAppendableWriter;
import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.ite.common.util.InternationalDate;
import com.obbebex.ite.execution.api.TestRunService;
import com.obbebex.ite.model.common.api.exception.IteException;
import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.ite.note.api.Note;
import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.procedure.api.ProcedureRequirementLinking;
import com.obbebex.ite.procedure.api.ProcedureService;
import com.obbebex.ite.procedure.api.ReferenceItem;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.ite.rig.api.RigService;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.AttributeFactory;
import com.obbebex.tessy.model.common.api.AttributedObject;
import com.obbebex.tessy.model.common.api.Coverage;
import com.obbebex.tessy.model.common.api.CoverageData;
import com.obbebex.tessy.model.common.api.CoverageType;
import com.obbebex.tessy.model.common.api.Document;
import com.obbebex.tessy.model.common.api.DropType;
import com.obbebex.tessy.model.common.api.Folder;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestExecutionState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestItemContainer;
import com.obbebex.tessy.model.common.api.TestItemGroup;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestObjectState;
import com.obbebex.tessy.model.common.api.TestResult;
import com.obbebex.tessy.model.common.api.TestRun;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.helper.NamingHelper;
import com.obbebex.tessy.model.helper.XMLHelper;
import com.obbebex.tessy.model.persistence.api.IModuleDAO;
import com.obbebex.tessy.model.persistence.api.ITestDatabaseService;
import com.obbebex.tessy.model.persistence.api.ITestItemDAO;
import com.obbebex.tessy.model.persistence.api.ITestItemGroupDAO;
import com.obbebex.tessy.model.persistence.api.ITestObjectDAO;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;
import com.obbebex.tessy.model.proxy.api.ReferenceItemProxy;
import com.obbebex.tessy.model.proxy.api.TestObjectProxy;
import com.obbebex.tessy.model.proxy.impl.ITETestObjectProxy;
import com.obbebex.tessy.model.service.Services;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Uses the ITE Procedure as delegate, wrapped in a test object proxy, and an ITestObjectDAO as
 * persistence object; it serves both as the model object and as its own proxy.
 */
public class TestObjectAdapter extends AbstractTessyObject<ITETestObjectProxy, ITestObjectDAO, Procedure> implements TestObject, TestObjectProxy {

	/**
	 * Root item group of this object, created lazily by getTestItemContainerAdapter; it owns the
	 * test data state set that the outer class reads and changes directly.
	 */
	private MyTestItemContainer fTestItemContainerAdapter;
	/**
	 * Counter behind getNextTestItemId; the container writes it as the "last_id" attribute and can
	 * set it back through setNextTestItemId.
	 */
	private long fNextTestItemId;
	/**
	 * Backed by a ConcurrentHashMap, so iterating it while another thread adds or removes a state
	 * does not throw ConcurrentModificationException; the same holds for the execution state set
	 * below.
	 */
	private final Set<TestObjectState> fTestObjectState;
	private final Set<TestExecutionState> fTestExecutionState;
	/**
	 * Reference items of the procedure keyed by their external id, which is the id of the test
	 * item they stand for; getReferenceItem fills it on first use and prepareExecution reads it.
	 */
	private Map<Long, ReferenceItem> fReferenceItems;
	/**
	 * Built by prepareExecution from the current test cases; getTestItem returns null for every id
	 * until that has run once.
	 */
	private Map<Long, TestItem<?>> fTestItems;

	TestObjectAdapter(final ModuleAdapter parent, final Procedure delegate, final Type type, final EventService eventService) {
		super(parent, new ITETestObjectProxy(delegate), eventService);
		
		// The procedure's element id is the foreign id that links this adapter to its DAO, so a
		// delegate without one cannot be adapted at all.
		final Long id = delegate.getElementId();
		if (id == null) {
			throw new RuntimeException("can't find id for delegate object");
		}
		else {
			//* try to find existing persistance object.
			ITestObjectDAO persistence = null;
			final IModuleDAO module = parent.getPersistanceObject();
			// An existing DAO under the module is reused when one already carries this foreign id;
			// only otherwise is a new one created, using the given type and the procedure text as
			// its name.
			if ((persistence = (ITestObjectDAO) module.getChildByForeignId(id)) == null) {
				persistence = module.createTestObject(id.longValue(), type, delegate.getProcedureText());
			}
			
			if (persistence == null) {
				throw new RuntimeException("failed to create persistance object");
			}
			else {
				setPersistenceObject(persistence, null);
			}
		}
		// The state sets must exist before setupStates runs, because setupStates fills them from
		// the stored mask; setupStates also creates the item container, which needs the DAO set
		// just above.
		fTestObjectState = Collections.newSetFromMap(new ConcurrentHashMap<TestObjectState, Boolean>());
		fTestExecutionState = Collections.newSetFromMap(new ConcurrentHashMap<TestExecutionState, Boolean>());
		setupStates();
	}

	//* TestObject
	@Override
	public void setName(final String name) {
		// Renaming to the current name returns at once, so the sibling check below does not reject
		// an object for clashing with itself.
		if (getName().equals(name))
			return;
		
		if (NamingHelper.existsIn(name, getParent().getChilds()) == true) {
			throw new IllegalArgumentException("A test object with the given name already exists");
		}
		
		// The name is stored as the procedure text and committed before the base class records it,
		// so a failing commit leaves the base name unchanged.
		getDelegate().setProcedureText(name);
		commit();
		
		super.setName(name);	
	}
	
	@Override
	public void updateAllLinks() {
		try {
			// Any IteException from the delegate is rethrown unchecked, so callers need no checked
			// handling.
			getDelegate().updateAllLinks();
			commit();
		}
		catch(IteException e) {
			throw new RuntimeException(e);
		}
	}
	
	private void setupStates() {
		// One stored mask carries all three state groups; each toSet call picks out only the bits
		// of its own group, so the three sets are restored independently.
		final long tessy_state_mask = fPersistenceObject.getTessyState();
		setupTestObjectState(TestObjectState.toSet(tessy_state_mask));
		setupTestExecutionState(TestExecutionState.toSet(tessy_state_mask));
		getTestItemContainerAdapter().setupTestDataState(TestDataState.toSet(tessy_state_mask));
	}
	
	private void setupTestObjectState(final Collection<TestObjectState> state) {
		// Passing the field itself would clear it before addAll copies it back, leaving it empty,
		// so that case returns without change; a null argument clears the set.
		if (state == fTestObjectState) {
			return;
		}
		fTestObjectState.clear();
		if (state != null) {
			fTestObjectState.addAll(state);
		}
	}

	private void setupTestExecutionState(final Collection<TestExecutionState> state) {
		if (state == fTestExecutionState) {
			return;
		}
		fTestExecutionState.clear();
		if (state != null) {
			fTestExecutionState.addAll(state);
		}
	}

	@Override
	public Procedure getDelegate() {
		return fProxy.getDelegate(); 
	}
	
	@Override
	public Type getType() {
		return fPersistenceObject.getTestObjectType();
	}
	
	@Override
	public synchronized void prepareExecution(final Set<TestExecutionState> states) {
		try {
			if (fTestItems != null) {
				fTestItems.clear();
			}
			else {
				fTestItems = new HashMap<Long, TestItem<?>>();
			}
			
			// Only items that are ReferenceItemProxy instances are registered, because only those
			// have reference items on the procedure.
			for (final TestItem<?> i:getTestCaseList()) {
				if (i instanceof ReferenceItemProxy) {
					fTestItems.put(i.getId(), i);
				}
			}
			// Iterates over a copy of the values, so removing stale entries from the map during
			// the loop does not disturb the iteration; a reference item whose test item no longer
			// exists is deleted.
			final Set<ReferenceItem> items = new HashSet<ReferenceItem>(fReferenceItems.values());
			for (final ReferenceItem i:items) {
				final Long id = i.getExternalId();
				if (fTestItems.containsKey(id)==false) {
					i.delete();
					fReferenceItems.remove(id);
				}
			}
			PersistenceHelper.getInstance().startBulkOperation();
			
			// Collects every flag that belongs to a previous run, instrumentation states included,
			// so none of them survives into the new run unless the caller passes it again.
			final Set<TestExecutionState> to_remove = new HashSet<TestExecutionState>(TestExecutionState.getInstrumentationStates());
			to_remove.add(TestExecutionState.TEST_EXECUTED);
			to_remove.add(TestExecutionState.TEST_EVALUATED);
			to_remove.add(TestExecutionState.TEST_ABORTED);
			to_remove.add(TestExecutionState.TESTCASES_SEPARATLY);
			to_remove.add(TestExecutionState.DEFINE_BREAKPOINT);
			to_remove.add(TestExecutionState.CREATE_NEW_TESTRUN);
			
			// The old flag is read before the removeAll below clears it; the "Execute Testcases
			// Separately" attribute is written only when the requested value differs from the
			// current one.
			final boolean oldTestCasesSeparately = fTestExecutionState.contains(TestExecutionState.TESTCASES_SEPARATLY);
			final boolean newTestCasesSeparately = (null != states) && states.contains(TestExecutionState.TESTCASES_SEPARATLY);
			if (newTestCasesSeparately != oldTestCasesSeparately) {
				setBoolean("Execute Testcases Separately", newTestCasesSeparately);
			}
			
			fTestExecutionState.removeAll(to_remove);
			
			// A null states argument leaves the object with none of the removed run flags.
			if (states != null) {
				 fTestExecutionState.addAll(states);
			}
			
			// After the run flags are set, the object leaves the obsolete state, enters execute
			// mode, has its items and result reset and then writes the combined mask.
			removeTestDataState(TestDataState.OBSOLETE);
			setOperationMode(TessyObject.OperationMode.EXECUTE);
			fTestItemContainerAdapter.prepareExecution();
			fTestResult.resetTestResult();
			doSetEvaluated();
			doSetTessyState();
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
		finally {
			PersistenceHelper.getInstance().stopBulkOperation();
		}
	}

	@Override
	public File getEvaluationResultFile() {
		// Report file path is working folder/report/<id>/<id>.xml; for id 42 that is
		// report/42/42.xml under the module's working folder.
		final File reportFolder = new File(getWorkingFolder(), "report");
		final File testobjectFolder = new File(reportFolder, Long.toString(getId()));
		return new File(testobjectFolder, String.format("%d.xml", getId()));
	}
	
	@Override
	public void commit() {
		final Procedure delegate = getDelegate();
		try {
			// The module is committed first, then the procedure only when it holds uncommitted
			// changes; a STATE event follows, and any failure on the way is rethrown unchecked.
			getModule().commit();
			if (delegate.hasUncommitedChanges()) {
				delegate.commitChanges("Autocommit by TESSY", false);
			}
			fEventService.fireEvent(this, CommonEvent.STATE);
		}
		catch(Throwable t) {
			throw new RuntimeException(t);
		}
	}

	@Override
	public List<TestItem<?>> getTestCaseList() {
		// Returns a flat, unmodifiable list of test cases and scenario test cases gathered
		// depth-first in container order; folders themselves are not included.
		final List<TestItem<?>> result = new ArrayList<TestItem<?>>();
		
		collectTestCases(getTestItemContainerAdapter(),result);
		
		return Collections.unmodifiableList(result);
	}
	
	private void collectTestCases(final TestItemContainer<?> container, final List<TestItem<?>> list) {
		// A container that is itself a test case is not searched, so items nested below a test
		// case never appear in the list.
		if ((container instanceof TestCase)) {
			return;
		}
		for (final TestItem<?> i:container.getTestItems()) {
			if ((i instanceof TestCase) || (i instanceof ScenarioTestCaseAdapter)) {
				list.add(i);
			}
			else if (i instanceof TestItemContainer) {
				 collectTestCases((TestItemContainer<?>)i, list);
			}
		}
	}
	
	@Override
	public List<? extends TestItem<?>> getTestItems() {
		return getTestItemContainerAdapter().getTestItems();
	}
	
	@Override
	public int getChildCount() {
		return getTestItemContainerAdapter().getChildCount();
	}
	
	@Override
	public TessyTreeItem removeChild(final TessyTreeItem child) {
		try {
			return super.removeChild(child);
		}
		catch(Throwable t) {
			throw new RuntimeException(t);
		}
	}
	
	@Override
	public void reorderChildren(final List<? extends TestItem<?>> children) {
		final List<ITestItemDAO> DAOchildren = new ArrayList<ITestItemDAO>();
		for (final TestItem<?> testItem : children) {
			DAOchildren.add(((AbstractTestItem<?>) testItem).fPersistenceObject);
		}
		fPersistenceObject.reorderChildren(DAOchildren);
		((MyTestItemContainer) getTestItemContainer()).clear();
	}

	@Override
	public TestRun createTestRun(final String name) {
		TestRunAdapter testRun = null;
		try {
			// Pending changes are committed before the rig service creates the ITE run for this
			// procedure; the given name is stored as that run's comment and the new adapter is
			// inserted among the children.
			commit();
			final RigService service = Services.require(RigService.class);
			final com.obbebex.ite.execution.api.TestRun result = service.createRigTestRun(getDelegate(), null);
			result.setComment(name);
			testRun = TessyObjectFactory.getInstance().createTestRun(this,result);
			refreshChildrenAfterInsert(testRun);
		}
		catch(IteException e) {
			throw new RuntimeException(e);
		}
		return testRun;
	}

	@Override
	protected List<TessyObject<?>> doGetChildren() {
		final List<TessyObject<?>> result = new ArrayList<TessyObject<?>>();
		final TessyObjectFactory factory = TessyObjectFactory.getInstance();
		
		final Procedure delegate = getDelegate();
			final TestRunService service = Services.require(TestRunService.class);
			final List<? extends com.obbebex.ite.execution.api.TestRun> testruns = service.getTestRuns(delegate);
			Collections.sort(testruns, new Comparator<com.obbebex.ite.execution.api.TestRun>() {
				@Override
				public int compare(com.obbebex.ite.execution.api.TestRun testrun1, com.obbebex.ite.execution.api.TestRun testrun2) {
					final Date date1 = testrun1.getExecutionStartDate();
					final Date date2 = testrun2.getExecutionStartDate();
					
					if (date1 != null && date2 != null) {
						return date1.compareTo(date2);
					}
					if (date1 == null) {
						System.err.printf("TestRun.getExecutionStartDate() returned null for `%s`\n", testrun1.toString());
					}
					if (date2 == null) {
						System.err.printf("TestRun.getExecutionStartDate() returned null for `%s`\n", testrun2.toString());
					}
					// Runs without a start date sort before dated ones, two undated runs compare
					// equal; for example date1 null and date2 set gives -1, placing testrun1
					// first.
					return date1 == date2 ? 0 :date1 == null ? -1 : 1;
				}
			});
			
			if (testruns != null) {
				for (final com.obbebex.ite.execution.api.TestRun i:testruns) {
					result.add(factory.getTestRun(this, i));
				}
			}
		return result;
	}

	@Override
	public List<TestRun> getTestRuns() {
		final List<TessyObject<?>> children = getChildren();
		final List<TestRun> result = new ArrayList<TestRun>();
		for (final TessyObject<?> i:children) {				
			result.add((TestRun) i);
		}
		return Collections.unmodifiableList(result);
	}
	
	@Override
	public File getDatabaseFolder() {
		// The folder is built once as <module database folder>/.database/.tdb/<uppercased hex
		// string of the id> and cached; it is created again on any call that finds it missing.
		if (fDatabaseFolder == null) {
			final String folder = String.format("%s/.database/.tdb/%s",getModule().getDatabaseFolder().getAbsolutePath(), XMLHelper.hexString(getId()).toUpperCase());
			fDatabaseFolder = new File(folder);
		}
		if (fDatabaseFolder.exists() == false) {
			fDatabaseFolder.mkdirs();
		}
		
		return fDatabaseFolder;
	}

	@Override
	public Module getModule() {
		return (Module) getParent();
	}

	@Override
	public TestObject getTestObject() {
		return this;
	}

	@Override
	public File getWorkingFolder() {
		return getModule().getWorkingFolder();
	}

	@Override
	public File getDataFile() {
		return new File(getDatabaseFolder(), "testobject.xml");
	}

	@Override
	public TestItemGroup createFolder(final String name) {
		return getTestItemContainerAdapter().createFolder(name);
	}

	@Override
	public TestCase insertTestCase(final String name, final Set<TestItemType> type) {
		return getTestItemContainerAdapter().insertTestCase(name,type);
	}
	
	@Override
	public TestCase createTestCase(final String name, final Set<TestItemType> type) {
		return getTestItemContainerAdapter().createTestCase(name, type);
	}

	@Override
	public ScenarioTestCase insertScenarioTestCase(final String name) {
		return getTestItemContainerAdapter().insertScenarioTestCase(name);
	}

	@Override
	public ScenarioTestCase createScenarioTestCase(final String name) {
		return getTestItemContainerAdapter().createScenarioTestCase(name);
	}

	@Override
	public void removeFolder(final TestItemGroup folder) {
		getTestItemContainerAdapter().removeFolder(folder);
		// Every removal goes through itemRemoved, so the TESTITEMS flag and the execution flags
		// follow the new item count.
		itemRemoved();
	}

	@Override
	public void removeTestCase(final TestCase testCase) {
		getTestItemContainerAdapter().removeTestCase(testCase);
		itemRemoved();
	}

	@Override
	public void removeScenarioTestCase(final ScenarioTestCase scenarioTestCase) {
		getTestItemContainerAdapter().removeScenarioTestCase(scenarioTestCase);
		itemRemoved();
	}
	
	TestItemContainer<?> getTestItemContainer() {
		return getTestItemContainerAdapter();
	}
	
	/**
	 * Returns null for items that are not ReferenceItemProxy; on first use the cache is loaded
	 * from all reference items of the procedure.
	 */
	public synchronized ReferenceItem getReferenceItem(final TestItem<?> testitem) {
		ReferenceItem result = null;
		if (testitem instanceof ReferenceItemProxy) {
			final Procedure procedure = getDelegate();
			final long id = testitem.getId();
			if (fReferenceItems == null) {
				fReferenceItems = new HashMap<Long, ReferenceItem>();
				for (final ReferenceItem i:procedure.getReferenceItems()) {
					fReferenceItems.put(i.getExternalId(), i);
				}
			}
			
			// A missing reference item is created on the procedure with the item id as external id
			// and a name from the test case number; for item id 7 with number 3 it gets external
			// id 7 and the name "Test Case 3".
			if ((result = fReferenceItems.get(id)) == null) {
				int number = 0;
				if (testitem instanceof TestCase) {
					number = ((TestCase)testitem).getTestCaseNumber();
				}
				else {
					// Any proxy that is not a TestCase is treated as a ScenarioTestCase here.
					number = ((ScenarioTestCase)testitem).getTestCaseNumber();
				}
				result = procedure.createReferenceItem();
				result.setExternalId(id);
				result.setName(String.format("Test Case %d", number));
				fReferenceItems.put(id, result);
			}
		}
		return result;
	}

	synchronized ReferenceItem removeReferenceItem(final TestItem<?> testitem) {
		// getReferenceItem creates the reference item first when none exists, so a proxy item
		// always gets a reference item that is then deleted.
		final ReferenceItem result = getReferenceItem(testitem);
		if (result != null) {
			result.delete();
		}
		return result;
	}
	
	TestItem<?> getTestItem(long id) {
		TestItem<?> result = null;
		if (fTestItems != null) {
			result = fTestItems.get(id);
		}
		return result;
	}

	void itemAdded() {
		doItemsChanged();
	}
	
	void itemRemoved() {
		doItemsChanged();
	}

	/**
	 * TESTITEMS tracks whether the root container has at least one child; any change to the items
	 * also drops the driver, execution, evaluation and abort flags, because built drivers and
	 * results no longer match the data.
	 */
	private void doItemsChanged() {
		if (getChildCount() > 0) {
			fTestObjectState.add(TestObjectState.TESTITEMS);
		}
		else {
			fTestObjectState.remove(TestObjectState.TESTITEMS);
		}
		fTestExecutionState.remove(TestExecutionState.DRIVER_BUILD);
		fTestExecutionState.remove(TestExecutionState.DRIVER_GENERATED);
		fTestExecutionState.remove(TestExecutionState.TEST_EXECUTED);
		fTestExecutionState.remove(TestExecutionState.TEST_EVALUATED);
		fTestExecutionState.remove(TestExecutionState.TEST_ABORTED);
		
		getTestItemContainerAdapter().setTestDataChanged();
		doSetTessyState();
	}
	
	///// TestItemContainer Shortcuts
	private MyTestItemContainer getTestItemContainerAdapter() {
		// Created on first use from the test item group DAO of this object's DAO, so
		// getPersistanceObject must already be set.
		if (fTestItemContainerAdapter == null) {
			fTestItemContainerAdapter = new MyTestItemContainer(getTestItemPersistanceObject());
		}
		return fTestItemContainerAdapter;
	}
	
    @Override
    public long getNextTestItemId() {
    	// Increments before returning, so with the counter at 0 the first id handed out is 1; the
    	// method is not synchronized.
    	fNextTestItemId += 1;
    	return fNextTestItemId;
    }
    
	@Override
	public void save() {
		// Component tests also write scenario.xml before a TestItemSaver is constructed over the
		// root container with true, both under the object lock.
		synchronized(this) {
			if (getModule().getTestType() == TestType.COMPONENT) {
				saveScenario();
			}
			new TestItemSaver(getTestItemContainerAdapter(),true);
		}
	}
	
	private void saveScenario() {
		// Builds scenario.xml as one project element: the custom data with its XML declaration and
		// closing project tag removed, then a version element, then every scenario of the tree
		// inside a scenarios element, then the closing tag.
		final File file = new File(getDatabaseFolder(), "scenario.xml");
		
		FileWriter writer = null;
		try {
			writer = new FileWriter(file);
			
			final String project = getCustomData();
			// Empty custom data writes nothing at this point; the version and scenarios elements
			// are still written.
			if (project.length() > 0) {
				// The pattern removes the first <?...?> processing instruction, such as an XML
				// declaration, so the text can be embedded inside another element.
				String trimmedProject = project.replaceFirst("<\\?.*\\?>", "");
				trimmedProject = trimmedProject.replace("</project>", "");
				writer.write(String.format("%s\n", trimmedProject));
			}
			writer.write(String.format("<version value=\"%s\"/>\n", FileUtilities.getTessyVersion()));
			writer.write("<scenarios>\n");
			// Scenarios are gathered depth-first from the root container, and each one's XML
			// declaration is removed before it is embedded.
			for (final ScenarioTestCaseAdapter i: collectScenarios(fTestItemContainerAdapter, null)) {
				final String scenario = i.getScenario();
				writer.write(String.format("%s\n", scenario.replaceFirst("<\\?.*\\?>", "")));
			}
			writer.write("</scenarios>\n");
			writer.write("</project>\n");
			writer.close();
		}
		catch(Throwable t) {
			FileUtilities.stackTrace(t);
		}
		finally {
			if (writer != null) {
				try {writer.close();}catch(Exception e) {}
			}
		}
	}
	
	/**
	 * Recurses only through TestItemGroupAdapter groups; a null list starts a new one, and the
	 * same list is returned with each scenario added once per occurrence in the tree.
	 */
	private List<ScenarioTestCaseAdapter> collectScenarios(final TestItem<?> item, List<ScenarioTestCaseAdapter> scenarios) {
		if (scenarios == null) {
			scenarios = new ArrayList<ScenarioTestCaseAdapter>();
		}
		if (item instanceof ScenarioTestCaseAdapter) {
			scenarios.add((ScenarioTestCaseAdapter)item);
		}
		else if (item instanceof TestItemGroupAdapter) {
			for (final TestItem<?> i:((TestItemGroupAdapter)item).getTestItems()) {
				collectScenarios(i,scenarios);
			}
		}
		return scenarios;
	}
	
	/**
	 * Root item group of the test object; it exposes its child cache and test data state set to
	 * the outer class, forwards comment, description and specification to the outer object, and
	 * routes state propagation and evaluation to it.
	 */
	class MyTestItemContainer extends TestItemGroupAdapter {

		MyTestItemContainer(final ITestItemGroupDAO persistence) {
			super(TestObjectAdapter.this, persistence, TestObjectAdapter.this.fEventService);
		}
		
		Set<TestDataState> doGetTestDataStateObject() {
			return fTestDataState;
		}
		
		void clear() {
			// Drops the cached child list so it is not reused after the outer object changes the
			// order or numbering in persistence.
			fChildren = null;
		}
		
		void reset() {
			// Empties the cached children and state set in place, then stores the empty data
			// state.
			if (fChildren != null) {
				fChildren.clear();
			}
			if (fTestDataState != null) {
				fTestDataState.clear();
			}
			doSetTestDataState(Collections.<TestDataState>emptySet());
		}
		
		void doSetTestDataStateObject(final Set<TestDataState> object) {
			setupTestDataState(object);
		}
		
		@Override
		protected void propagateTestDataState() {
			TestObjectAdapter.this.propagateTestDataState();
		}

		@Override
		public void save() {
		}
		
		@Override
		protected String[] getAttributes() {
			final String type = new StringBuilder().append(TestObjectAdapter.this.getType().ordinal()).toString();
			return new String[] {							
					"name", 			TestObjectAdapter.this.getName(),
					"type", 			new StringBuilder().append(type).toString(), 
					"id", 				new StringBuilder().append(TestObjectAdapter.this.getId()).toString(), 
					"foreign_id", 		new StringBuilder().append(getForeignId()).toString(), 
					"state_mask", 		XMLHelper.toHexString(TestObjectAdapter.this.getPersistanceObject().getTessyState()),
					"last_id", 			new StringBuilder().append(fNextTestItemId).toString(), 
					"child_count", 		new StringBuilder().append(getChildCount()).toString()
			};
		}
		
		@Override
		public File getDataFile() {
			return TestObjectAdapter.this.getDataFile();
		}
		
		@Override
		protected String getTagName() {
			return "testobject";
		}
		
		@Override
		public void setEvaluated() {
			TestObjectAdapter.this.doSetEvaluated();
		}
		
		/**
		 * Lets the container set the outer object's item id counter.
		 */
		void setNextTestItemId(long id) {
			TestObjectAdapter.this.fNextTestItemId = id;
		}
		@Override
		public String getComment() {
			return TestObjectAdapter.this.getComment();
		}

		@Override
		public String getDescription() {
			return TestObjectAdapter.this.getDescription();
		}

		@Override
		public String getSpecification() {
			return TestObjectAdapter.this.getSpecification();
		}

		@Override
		public void setComment(final String comment) {
			TestObjectAdapter.this.setComment(comment);
		}

		@Override
		public void setDescription(final String description) {
			TestObjectAdapter.this.setDescription(description);
		}

		@Override
		public void setSpecification(final String specification) {
			TestObjectAdapter.this.setSpecification(specification);
		}

		/**
		 * Copies every item of the other container into this one, then drops the cache and takes
		 * over the other data state without its execution states and with OBSOLETE added, so a
		 * copy never starts out as executed.
		 */
		void copy(MyTestItemContainer other) {
			for (final TestItem<?> i:other.getTestItems()) {
				i.copyObject(this);
			}
			
			fChildren = null;
			
			setupTestDataState(other.getTestDataState());
			fTestDataState.removeAll(TestDataState.getExecutionStates());
			fTestDataState.add(TestDataState.OBSOLETE);
			fPersistenceObject.setTessyState(TestDataState.toLong(fTestDataState));
		}
		
	    @Override
	    protected AttributedObject doCopyObject(final AttributedObject source) {
	    	final AttributedObject result = super.doCopyObject(source);
			fTestDataState.removeAll(TestDataState.getExecutionStates());
			fTestDataState.add(TestDataState.OBSOLETE);
			TestObjectAdapter.this.fTestExecutionState.removeAll(TestExecutionState.getExecutionStates());
			setTestDataChanged();
			fEventService.fireEvent(TestObjectAdapter.this, CommonEvent.STATE);
			fEventService.fireEvent(TestObjectAdapter.this, CommonEvent.STRUCTURE);
			return result;
	    }
	    
	    /**
	     * Only component tests append anything; the custom data is appended raw without its XML
	     * declaration, which requires the writer to be an XmlAppendableWriter.
	     */
	    public void writeScenario(final XmlWriter writer) throws IOException {
	    	if (TestObjectAdapter.this.getModule().getTestType() == TestType.COMPONENT) {
				String customData = TestObjectAdapter.this.getCustomData();
				customData = customData.replaceFirst("<\\?.*\\?>", "");
				((XmlAppendableWriter) writer).getAppender().append(customData);
	    	}
	    }
	}
	
	//************************************************************************************
	// Execution state
	//************************************************************************************
	@Override
	public Set<TestObjectState> getTestObjectState() {
		// Returns a snapshot copy, so later state changes do not show through it.
		return Collections.unmodifiableSet(new HashSet<TestObjectState>(fTestObjectState));
	}
	
	@Override
	public void setTestObjectState(final Set<TestObjectState> set) {
		// Replaces the whole set, null clears it, then rewrites the combined mask.
		setupTestObjectState(set);
		doSetTessyState();
	}
	
	@Override
	public void setTestObjectState(final TestObjectState... states) {
		if (states != null) {
			doUpdateTestObjectState(states,null);
		}
	}
	
	@Override
	public void removeTestObjectState(final TestObjectState... states) {
		if (states != null) {
			doUpdateTestObjectState(null, states);
		}
	}
	
	/**
	 * Removals run before additions, and removing ADDED also lets the module update its interface
	 * changed state.
	 */
	private void doUpdateTestObjectState(final TestObjectState[] add, final TestObjectState [] remove) {
		long state_mask = 0L;
		if (remove != null) {
			for(final TestObjectState i:remove) {
				fTestObjectState.remove(i);
				if (i == TestObjectState.ADDED) {
					((ModuleAdapter) getModule()).fixIFChangedState();
				}
			}
		}
		if (add != null) {
			for (final TestObjectState i:add) {
				fTestObjectState.add(i);
			}
		}
		
		// Keeps every bit of the stored mask outside the object state group and replaces only that
		// group with the current set.
		state_mask = fPersistenceObject.getTessyState() & (~TestObjectState.getMask());
		final long new_mask = state_mask | TestObjectState.toLong(fTestObjectState);
		doSetTessyState(new_mask);
	}

	@Override
	public Set<TestDataState> getTestDataState() {
		// Execution related data states are hidden unless the object is both executed and
		// evaluated; with TEST_EXECUTED but no TEST_EVALUATED they are removed from the returned
		// copy.
		final Set<TestDataState> result = new HashSet<TestDataState>(fTestItemContainerAdapter.doGetTestDataStateObject());
		if (fTestExecutionState.contains(TestExecutionState.TEST_EXECUTED) == false || fTestExecutionState.contains(TestExecutionState.TEST_EVALUATED) == false) {
			result.removeAll(TestDataState.getExecutionStates());
		}
		return (Collections.unmodifiableSet(result));
	}
	
	@Override
	public void setTestDataState(final TestDataState... states) {
		if (states != null) {
			doUpdateTestDataState(states,null);
		}
	}

	@Override
	public void removeTestDataState(final TestDataState... states) {
		if (states != null) {
			doUpdateTestDataState(null,states);
		}
	}

	@Override
	public void removeTestDataState(final Set<TestDataState> states) {
		if (states!=null) {
			// An empty set becomes an empty array, which still runs the update and rewrites the
			// data bits of the mask.
			removeTestDataState(states.toArray(new TestDataState[0]));
		}
	}

	private void doUpdateTestDataState(final TestDataState[] add, final TestDataState[] remove) {
		// Changes the container's own set in place, so each add and remove takes effect at once
		// and is not rolled back if a later check throws.
		Set<TestDataState> state_object = getTestItemContainerAdapter().doGetTestDataStateObject();
		final Set<TestDataState> added = new HashSet<TestDataState>();
		final Set<TestDataState> removed = new HashSet<TestDataState>();
		boolean clear_executed = false;
		boolean propagate_evaluated = false;
		// Read before any change, so the decision below depends on the execution state at entry.
		final boolean is_executed = fTestExecutionState.contains(TestExecutionState.TEST_EVALUATED) || fTestExecutionState.contains(TestExecutionState.TEST_EXECUTED);
		
		if (remove != null) {
			for (final TestDataState i: remove) {
				state_object.remove(i);
				removed.add(i);
			}
		}
		if (add != null) {
			// The checks use the current state joined with all added states, so a base flag and
			// its result flag, such as TESTDATA with TESTDATA_PASSED, can be added in one call.
			final Set<TestDataState> new_state_object = new HashSet<TestDataState>(state_object);
			
			for (final TestDataState i:add) {
				new_state_object.add(i);
			}

			for (final TestDataState i: add) {
				if (TestDataState.TESTDATA_PASSED == i || TestDataState.TESTDATA_FAILED == i) {
					if (new_state_object.contains(TestDataState.TESTDATA) == false) {
						throw new RuntimeException("can't set TESTDATA_PASSED or TESTDATA_FAILED without having TESTDATA set");
					}
				}
				else if (TestDataState.SCENARIO_PASSED == i || TestDataState.SCENARIO_FAILED == i) {
					if (new_state_object.contains(TestDataState.SCENARIO) == false) {
						throw new RuntimeException("can't set SCENARIO_PASSED or SCENARIO_FAILED without having SCENARIO set");
					}
				}
				else if (TestDataState.CALLTRACE_PASSED == i || TestDataState.CALLTRACE_FAILED == i) {
					if (new_state_object.contains(TestDataState.CALLTRACE) == false) {
						throw new RuntimeException("can't set CALLTRACE_PASSED or CALLTRACE_FAILED without having CALLTRACE set");
					}
				}
				else if (TestDataState.EVALMACROS_PASSED == i || TestDataState.EVALMACROS_FAILED == i) {
					if (new_state_object.contains(TestDataState.EVALMACROS)==false) {
						throw new RuntimeException("can't set EVALMACROS_PASSED or EVALMACROS_FAILED without having EVALMACROS set");
					}
				}
				// Added one by one after its check, so an exception for a later state leaves the
				// earlier ones already in the set.
				state_object.add(i);
				added.add(i);
			}
		}
		
		// New test data or executability clears old results unless EXECUTED comes with them;
		// otherwise an existing PASSED or FAILED keeps them; in all other cases an executed object
		// is cleared, so setTestDataState(OBSOLETE) on an executed object without a result drops
		// its execution states.
		if (added.contains(TestDataState.TESTDATA) || added.contains(TestDataState.EXECUTEABLE)) {
			clear_executed = (is_executed && (added.contains(TestDataState.EXECUTED)==false));
		}
		else if (state_object.contains(TestDataState.PASSED) || state_object.contains(TestDataState.FAILED)) {
			// an existing result is kept
		}
		else {
			clear_executed = is_executed;
		}
		
		if (clear_executed) {
			// Clearing removes execution data from the items and this object, drops TEST_EXECUTED
			// and TEST_EVALUATED and marks evaluation for propagation after the mask is written.
			getTestItemContainerAdapter().clearExecution();
			state_object.removeAll(TestDataState.getExecutionStates());
			fTestExecutionState.remove(TestExecutionState.TEST_EVALUATED);
			fTestExecutionState.remove(TestExecutionState.TEST_EXECUTED);
			propagate_evaluated = true;
		}
		
		// Keeps all bits outside the data state group and replaces that group; unless the object
		// is obsolete, the state computed by the container is OR'ed in.
		long state_mask = fPersistenceObject.getTessyState() & (~TestDataState.getMask());
		long new_mask = TestDataState.toLong(state_object);
		if (state_object.contains(TestDataState.OBSOLETE)==false) {
			new_mask |= getTestItemContainerAdapter().computeTestDataState();
			state_object = TestDataState.toSet(new_mask);
		}
		doSetTessyState(state_mask | new_mask);
		
		if (propagate_evaluated) {
			doSetEvaluated();
		}
	}

	private void doSetTessyState() {
		// Builds the mask only from the three in-memory sets, so any stored bit outside them is
		// dropped.
		long state = 0L;
		state |= TestObjectState.toLong(fTestObjectState);
		state |= TestExecutionState.toLong(fTestExecutionState);
		state |= TestDataState.toLong(getTestItemContainerAdapter().getTestDataState());
		doSetTessyState(state);
	}
	
	private void doSetTessyState(final long state) {
		setTessyState(state);
	}
	
	//************************************************************************************
	// TestItem related interface
	//************************************************************************************
	@Override
	public Set<TestItemType> getTestItemType() {
		throw new UnsupportedOperationException("operation not supported");
	}
	
	@Override
	protected boolean doHasChildren() {
		if (getDelegate()!=null) {
			if (getChilds().size() > 0) {
				return true;
			}
		} else if (getPersistanceObject().hasChildren()) {
			return true;
		}
		return false;
	}

	@Override
	protected void doRemoveAllChildren() {
		throw new UnsupportedOperationException("operation not supported");
	}
	
	@Override
	public Set<TestExecutionState> getTestExceutionState() {
		return Collections.unmodifiableSet(fTestExecutionState);
	}

	@Override
	public void removeTestExecutionState(final Set<TestExecutionState> states) {
		if (states != null) {
			removeTestExecutionState(states.toArray(new TestExecutionState[0]));
		}
	}
	
	@Override
	public void removeTestExecutionState(final TestExecutionState... state) {
		if (state != null) {
			for (final TestExecutionState i: state) {
				fTestExecutionState.remove(i);
			}
			if (fTestExecutionState.contains(TestExecutionState.TEST_EXECUTED) == false) {
				final TestResult testResult = getTestResult();
				if (testResult instanceof TestResultAdapter) {
					((TestResultAdapter)testResult).resetTestResult();
				}
			}
			if (fTestExecutionState.contains(TestExecutionState.TEST_EVALUATED) == false) {
				doSetEvaluated();
			}
			doSetTessyState();
		}
	}
	
	@Override
	public void setTestExecutionState(final Set<TestExecutionState> set) {
		setupTestExecutionState(set);
		doSetTessyState();
	}

	@Override
	public void setTestExecutionState(final TestExecutionState... state) {
		if (state != null) {
			for (final TestExecutionState i: state) {
				// Only adds flags; nothing is cleared and no test data state changes.
				fTestExecutionState.add(i);
			}
			doSetTessyState();
		}
	}

	@Override
	public void setTestDataChanged(TestDataState... states) {
		fTestExecutionState.remove(TestExecutionState.DRIVER_BUILD);
		fTestExecutionState.remove(TestExecutionState.DRIVER_GENERATED);
		fTestExecutionState.remove(TestExecutionState.TEST_EXECUTED);
		fTestExecutionState.remove(TestExecutionState.TEST_EVALUATED);
		fTestExecutionState.remove(TestExecutionState.TEST_ABORTED);
		
		setTestDataState(TestDataState.OBSOLETE);
		doSetTessyState();
		fTestResult.resetTestResult();
		doSetEvaluated();
	}

	@Override
	public void setEvaluated() {
		// Work runs only when the base class holds a test result; then the object becomes
		// evaluated, its run is created or updated, STATE is fired for every run and EXECUTED and
		// EVALUATED follow; any failure is traced rather than thrown.
		final TestDefinition test_definition = ((ModuleAdapter) getParent()).getDelegate();
		final Procedure procedure = getDelegate();
		setOperationMode(TessyObject.OperationMode.NONE);
		try {
			if (!test_definition.isSuspicious()) {
				procedure.isSuspicious();
			}
			final TestResult test_result = super.getTestResult();
			if (test_result != null) {
				fTestExecutionState.add(TestExecutionState.TEST_EVALUATED);
				doSetTessyState();
				doSetEvaluated();
				
				try {
					// A failure while handling the test run is traced apart, so the events below
					// are still fired.
					doCreateOrUpdateTestRun(test_result.isPassed());
				}
				catch(Throwable t) {
					FileUtilities.stackTrace(t);
				}
				
				for (final TestRun i:getTestRuns()) {
					fEventService.fireEvent(i, CommonEvent.STATE);
				}
				fEventService.fireEvent(this, TessyEvent.EXECUTED);
				fEventService.fireEvent(this, TessyEvent.EVALUATED);
			}
		}
		catch(Throwable t) {
			FileUtilities.stackTrace(t);
			t.printStackTrace();
		}
	}

	/**
	 * Reuses the newest run unless CREATE_NEW_TESTRUN is set or no run exists; a suspicious open
	 * run is closed and dropped, and an invalid or closed run is dropped too.
	 */
	private void doCreateOrUpdateTestRun(final boolean passed) {
		final List<TestRun> children = getTestRuns();
		
		TestRunAdapter tessy_testrun = null;
		
		if (fTestExecutionState.contains(TestExecutionState.CREATE_NEW_TESTRUN) == false && children.isEmpty()==false) {
			tessy_testrun = (TestRunAdapter) children.get(children.size()-1);
		}
		
		if (tessy_testrun != null) {
			if (tessy_testrun.isSuspicious() && !tessy_testrun.isClosed()) {
				try {
					tessy_testrun.setClosed();
				}
				catch(IteException e) {
					FileUtilities.showStackTrace(e);
				}
				tessy_testrun=null;
			}
			else if (tessy_testrun.isInvalid() || tessy_testrun.isClosed()) {
				tessy_testrun = null;
			}
		}
		
		// When no run can be reused, the newest one is closed if still open and a new run named
		// with the current date and time is created; a reused run is only renamed with that date
		// and time.
		if (tessy_testrun == null) {
			if (children.isEmpty() == false) {
				try {
					final TestRunAdapter adapter = (TestRunAdapter) children.get(children.size()-1);
					if (adapter.isClosed() == false) {
						adapter.setClosed();
					}
				}
				catch(IteException e) {
					e.printStackTrace();
				}
			}
			tessy_testrun = (TestRunAdapter) createTestRun(InternationalDate.extendedDateTime());
			fEventService.fireEvent(this, CommonEvent.STRUCTURE);
		}
		else {
			tessy_testrun.setName(InternationalDate.extendedDateTime());
		}
		
		// The run takes the current test result and becomes the active run before old runs are
		// trimmed.
		tessy_testrun.setExecutionState(getTestResult());
		setActiveTestRun(tessy_testrun);
		
		final int maxTestRuns = Services.require(PreferenceService.class).getInt("execution.maxTestRunsPerTestObject");
		final List<TestRun> testRuns = getTestRuns();
		final int count = testRuns.size();
		// Runs beyond the preference limit are removed from the oldest end; with a limit of 10 and
		// 12 runs, indices 0 and 1 go; with count at or below the limit nothing is removed.
		final int deleteCount = count - maxTestRuns;
		for(int i = 0; i < deleteCount; i++) {
			try {
				// The list is a snapshot taken before the loop, so its indices stay valid while
				// runs are removed from the children.
				removeTestRun(testRuns.get(i));
			}
			catch(MissingRightException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	protected void doSetEvaluated() {
		// Objects still in the ADDED state do not propagate; otherwise STATE is fired for this
		// object and its active run, and the parent's doSetEvaluated continues the chain upwards.
		if (getTestObjectState().contains(TestObjectState.ADDED)) {
			return;
		}
		fEventService.fireEvent(this, CommonEvent.STATE);
		final TestRun activeTestRun = getActiveTestRun();
		if (activeTestRun != null) {
			fEventService.fireEvent(activeTestRun, CommonEvent.STATE);
		}
		((AbstractTessyObject<?, ?, ?>) getParent()).doSetEvaluated();
	}

	@Override
	public void setExecuted(final TestDataState... states) {
	}

	@Override
	protected boolean doRemoveChild(final AbstractTessyObject<?, ?, ?> child) {
		final Object childDelegate = child.getDelegate();
		if (childDelegate instanceof com.obbebex.ite.execution.api.TestRun) {
			try {
				((com.obbebex.ite.execution.api.TestRun)childDelegate).delete();
			} catch (IteException e) {
				throw new RuntimeException(e);
			}
			commit();
			
			fEventService.fireEvent(this, CommonEvent.STATE);
			fEventService.fireEvent(this, CommonEvent.STRUCTURE);
			return true;
		}
		return false;
	}

	@Override
	public void assignForeignId(final long foreignId) {
		// The foreign id is stored through the root container, then the object is persisted.
		getTestItemContainerAdapter().assignForeignId(foreignId);
		persist();
	}
	
	private ITestItemGroupDAO getTestItemPersistanceObject() {
		return getPersistanceObject().getTestItemGroupDAO();
	}

	@Override
	public void addTestItem(final TestItem<?> testitem) {
		getTestItemContainerAdapter().addTestItem(testitem);
	}

	@Override
	public void removeTestItem(final TestItem<?> testitem) {
		getTestItemContainerAdapter().removeTestItem(testitem);
	}

	@Override
	public void setTestDataState(final Set<TestDataState> state) {
		if (state!=null) {
			doUpdateTestDataState(state.toArray(new TestDataState[0]),null);
		}
	}
	
	private void propagateTestDataState() {
		// Gathers the states of the direct items, drops user code states, and drops this object's
		// eval macro states when no item reports EVALMACROS.
		final Set<TestDataState> child_states = new HashSet<TestDataState>();
		final Set<TestDataState> state = new HashSet<TestDataState>(fTestItemContainerAdapter.doGetTestDataStateObject());
		
		for (final TestItem<?> i:getTestItems()) {
			child_states.addAll(i.getTestDataState());
		}
		child_states.removeAll(TestDataState.getUserCodeStates());
		
		if (child_states.contains(TestDataState.EVALMACROS) == false) {
			state.removeAll(TestDataState.getEvalMacroStates());
			state.remove(TestDataState.EVALMACROS);
		}
		
		child_states.addAll(state);
		// Goes through setTestDataState, which only adds states, so states of this object that no
		// item reports remain set unless removed above.
		setTestDataState(child_states);
	}

	@Override
	public TestResult createTestResult() {
		final Set<TestDataState> old_state = new HashSet<TestDataState>(getTestDataState());
		final Set<TestDataState> new_state = new HashSet<TestDataState>();
		
		int total_testcases=0;
		int passed_testcases=0;
		int failed_testcases=0;
		int notexecuted_testcases=0;
		
		
		// Keeps only the user code states of the current state, since those are removed from the
		// items' union below and added back from here.
		old_state.retainAll(TestDataState.getUserCodeStates());
		
		for (final TestItem<?> i:getTestItems()) {
			if (i instanceof TestCaseAdapter) {
				((TestCaseAdapter)i).doSetEvaluated();
			}
			if (i instanceof ReferenceItemProxy) {
				total_testcases++;
				final Set<TestDataState> testDataState = i.getTestDataState();
				if (testDataState.contains(TestDataState.EXECUTED)) {
					if (testDataState.contains(TestDataState.FAILED)) {
						failed_testcases++;
					}
					else if (testDataState.contains(TestDataState.PASSED)) {
						passed_testcases++;
					}
				}
				else {
					notexecuted_testcases++;
				}
			}
			
			new_state.addAll(i.getTestDataState());
		}
		new_state.removeAll(TestDataState.getUserCodeStates());
		new_state.addAll(old_state);
		
		// The merged state replaces the container's set directly, without the checks of
		// doUpdateTestDataState.
		getTestItemContainerAdapter().doSetTestDataStateObject(new_state);
		
		Boolean is_passed = null;
		
		// Each partial result is null when its base flag is absent and otherwise true unless its
		// FAILED flag is present.
		final Boolean testdata_result = (new_state.contains(TestDataState.TESTDATA)) ? (new_state.contains(TestDataState.TESTDATA_FAILED)==false) : null;
		final Boolean calltrace_result = (new_state.contains(TestDataState.CALLTRACE)) ? (new_state.contains(TestDataState.CALLTRACE_FAILED)==false) : null;
		final Boolean evalmacro_result = (new_state.contains(TestDataState.EVALMACROS)) ? (new_state.contains(TestDataState.EVALMACROS_FAILED)==false) : null;
		final Coverage coverage = new CoverageBuilder(this).getCoverage();
		final TestResultAdapter result = fTestResult;
		
		if (testdata_result!=null) {
			is_passed = new Boolean(testdata_result.booleanValue());
		}
		// A later partial result only replaces a verdict that is still null or true, so the first
		// failure found sticks; test data true, call trace false and eval macros true give false.
		if (is_passed==null || is_passed==true) {
			if (calltrace_result != null) {
				is_passed = new Boolean(calltrace_result.booleanValue());
			}
		}
		if (is_passed==null || is_passed==true) {
			if (evalmacro_result != null) {
				is_passed = new Boolean(evalmacro_result.booleanValue());
			}
		}

		if(coverage != null) {
			//* for each available coverage type do...
			for(final CoverageData data : coverage.getCoverageData()) {
				final CoverageType type = data.getType();
				// Coverage of a type whose execution state is missing is discarded; other types
				// take their enable flag, defaulting to true, and minimum, defaulting to 100, from
				// attributes before their result is calculated.
				if (!fTestExecutionState.contains(type.getExecutionState())) {
					//* no execution of this coverage type has been executed
					coverage.discardData(type);
					continue;
				}
				final boolean enableCoverage = getBoolean(type.getEnableCoverageAttributeName(), Boolean.TRUE);
				data.setEnabled(enableCoverage);
				final int minimumCoverage = getInteger(type.getMinimumCoverageAttributeName(), new Long(100)).intValue();
				data.setMinimumCoverage(minimumCoverage);
				data.calculateResult();
			}
			//* must get calculated after all data has been updated
			if (is_passed==null || is_passed) {
				is_passed = new Boolean(coverage.getResult());
			}
		}
		result.setTestResult(true, is_passed, testdata_result, calltrace_result, evalmacro_result,coverage, total_testcases, passed_testcases,failed_testcases,notexecuted_testcases);
		
		return getTestResult();
	}
	
	//* TestObjectProxy
	@Override
	public boolean isSuspicious() {
		// Suspicion is read from the latest version of the procedure, not from this delegate.
		return getDelegate().getLatestVersion().isSuspicious();
	}

	Set<Requirement> getLinkedRequirements() {
		// Insertion order is kept: requirements linked to the procedure come first, then those of
		// each test case and scenario test case in list order, each at most once.
		final Set<Requirement> result = new LinkedHashSet<Requirement>();
		final List<Requirement> requirements = getDelegate().getRequirementLinking().getLinkedRequirements();
		if (requirements != null) {
			result.addAll(requirements);
		}
		for(final TestItem<?> i:getTestCaseList()) {
			if (i instanceof TestCaseAdapter) {
				for(final Requirement j:((TestCaseAdapter)i).getLinkedRequirements()) {
					if (result.contains(j) == false) {
						result.add(j);
					}
				}
			}
			else if (i instanceof ScenarioTestCaseAdapter) {
				for(final Requirement j:((ScenarioTestCaseAdapter)i).getLinkedRequirements()) {
					if (result.contains(j) == false) {
						result.add(j);
					}
				}
			}
		}
		return result;
	}
	
	@Override
	public List<String> getUncommittedRequirementLinks() {
		// Returns null when nothing is linked or no linked requirement has uncommitted changes;
		// for a requirement that is not the latest version, its latest version is checked instead.
		final List<String> result = new ArrayList<String>();
		final Set<Requirement> requirements = getLinkedRequirements();
		if (requirements.isEmpty()) {
			return null;
		}
		for (final Requirement i:requirements) {
			if (i.isLatestVersion() ==false) {
				if (i.getLatestVersion().hasUncommitedChanges()) {
					result.add(i.getName());
				}
			}
			else if (i.hasUncommitedChanges()) {
				result.add(i.getName());
			}
		}
		return result.isEmpty() ? null : result;
	}

	@Override
	public boolean hasUncommittedRequirementLinks() {
		if (getUncommittedRequirementLinks()!=null) {
			return true;
		}
		return false;
	}

    @Override
    public Object copy(final TessyTreeItem parent, final IServletProgress progress) {
        // The parent must be a Module; the copy gets a unique name under it, is created through
        // the module and then filled by doCopy.
        if ((parent instanceof Module) == false) {
            throw new IllegalArgumentException(parent.toString());
        }
        final ModuleAdapter container = (ModuleAdapter) parent;
        final String name = NamingHelper.createUniqueName(getName(), container, NamingHelper.NamingPolicy.DEFAULT);
        
        return doCopy((TestObjectAdapter)container.createTestObject(getType(), name));
    }
    
    @Override
    public void move(final TessyTreeItem parent, final IServletProgress progress) {
        throw new UnsupportedOperationException("operation not supported");
    }
    
    @Override
    public DropType accept(TessyTreeItem drag) {
        // Documents and folders dropped onto a test object go into its parent; every other drag is
        // refused.
        if (drag instanceof Document || drag instanceof Folder) {
            return DropType.DROP_IN_PARENT;
        }
        return DropType.NO_DROP;
    }
    
	@Override
	public void removeTestRun(final TestRun testRun) throws MissingRightException {
		// verify arguments
		if (testRun == null) {
			throw new NullPointerException("testRun");
		}
		// The run must be one of the current children; if it was the active run, the active run is
		// cleared and the result reset through setTestResult(null).
		if (fChildren.contains(testRun) == false) {
			throw new IllegalArgumentException("TestRun"
					+ " is not a child element");
		}

		TestRun activeTestRun = getActiveTestRun();
		removeChild(testRun);
		if (testRun == activeTestRun) {
			setActiveTestRun(null);
			setTestResult(null);
		}
	}

	@Override
	public void setTestRunInvalid(final TestRun testRun, final boolean invalid) throws MissingRightException {
		// verify arguments
		if (testRun == null) {
			throw new NullPointerException("testRun");
		}
		if (fChildren.contains(testRun) == false) {
			throw new IllegalArgumentException("TestRun"
					+ " is not a child element");
		}

		final com.obbebex.ite.execution.api.TestRun delegate = ((TestRunAdapter) testRun).getDelegate();

		final boolean oldFlag = delegate.isInvalid();
		final boolean newFlag = invalid;
		
		// Returns without change when the flag already has the requested value; invalidating the
		// active run also clears the active run and its result.
		if (oldFlag == newFlag) {
			return;
		}
		
		delegate.setInvalid(invalid);

		TestRun activeTestRun = getActiveTestRun();
		
		if ((activeTestRun == testRun) && invalid) {
			setActiveTestRun(null);
			setTestResult(null);
		}
	}

	private void setTestResult(final TestRun testRun) throws MissingRightException {
		// Old execution data states are removed first; the new set always holds OBSOLETE plus
		// flags derived from the run's result.
		removeTestDataState(TestDataState.getExecutionStates());
		
		final Set<TestDataState> testDataState = EnumSet.of(TestDataState.OBSOLETE);
		if (testRun != null) {
			final TestResult testResult = testRun.getTestResult();
			fTestResult.setTestResult(testResult);
			// A non-null verdict adds EXECUTED with PASSED or FAILED, and each partial result adds
			// its base flag with a pass or fail flag; passed true and test data false give
			// OBSOLETE, EXECUTED, PASSED, TESTDATA and TESTDATA_FAILED.
			final Boolean passed = testResult.isPassed();
			if (passed != null) {
				testDataState.add(TestDataState.EXECUTED);
				testDataState.add(passed.booleanValue() ? TestDataState.PASSED : TestDataState.FAILED);
			}
			final Boolean testData = testResult.getTestDataResult();
			if (testData != null) {
				testDataState.add(TestDataState.TESTDATA);
				testDataState.add(testData.booleanValue() ? TestDataState.TESTDATA_PASSED : TestDataState.TESTDATA_FAILED);
			}
			final Boolean callTrace = testResult.getCallTraceResult();
			if (callTrace != null) {
				testDataState.add(TestDataState.CALLTRACE);
				testDataState.add(callTrace.booleanValue() ? TestDataState.CALLTRACE_PASSED : TestDataState.CALLTRACE_FAILED);
			}
			final Boolean evalMacros = testResult.getEvalMacroResult();
			if (evalMacros != null) {
				testDataState.add(TestDataState.EVALMACROS);
				testDataState.add(evalMacros.booleanValue() ? TestDataState.EVALMACROS_PASSED : TestDataState.EVALMACROS_FAILED);
			}
			final List<TestRun> testRuns = getTestRuns();
			// Every run after the given one in the oldest-first list, that is every newer run, is
			// marked invalid.
			for (int i = testRuns.indexOf(testRun) + 1, size = testRuns.size(); i < size; i++) {
				setTestRunInvalid(testRuns.get(i), true);
			}
		} else {
			fTestResult.resetTestResult();
		}
		
		// An executed result also marks the object executed and evaluated, so getTestDataState
		// shows the execution states.
		if (testDataState.contains(TestDataState.EXECUTED)) {
			fTestExecutionState.addAll(EnumSet.of(TestExecutionState.TEST_EXECUTED, TestExecutionState.TEST_EVALUATED));
		}
		
		setTestDataState(testDataState);
		doSetEvaluated();
	}

	@Override
	public TestRun getActiveTestRun() {
		// The active run is the child whose id equals the id stored in the DAO; -1 is stored when
		// there is none, and null is returned when no child matches.
		for (final TestRun i:getTestRuns()) {
			if (i.getId() == fPersistenceObject.getActiveTestRunId()) {
				return i;
			}
		}
		return null;
	}

	@Override
	public void setActiveTestRun(final TestRun testRun) {
		TestRun active = getActiveTestRun();
		if (active != null) {
			// Setting the run that is already active does nothing; otherwise STATE is fired for
			// the previous and the new active run.
			if (active == testRun) {
				return;
			}
			fEventService.fireEvent(active, CommonEvent.STATE);
		}
		if (testRun == null) {
			fPersistenceObject.setActiveTestRunId(-1L);
		}
		else {
			fPersistenceObject.setActiveTestRunId(testRun.getId());
			fEventService.fireEvent(testRun, CommonEvent.STATE);
		}
	}

	@Override
	public void showActiveTestRun() throws MissingRightException {
		// Does nothing without an active run; an invalid active run is first made valid, then its
		// result is loaded into this object.
		final TestRun testRun = getActiveTestRun();
		if (testRun == null) {
			return;
		}
		if (testRun.isInvalid()) {
			setTestRunInvalid(testRun, false);
		}
		setTestResult(testRun);
	}
	
    @Override
    protected void removeObject() {
    }
    
    @Override
    public void fixCTEFileAttribute() {
    	// Keeps only the file name after the last backslash of the stored path and points the
    	// attribute at that file in this object's database folder if it exists; "C:\\x\\spec.cte"
    	// becomes <database folder>/spec.cte, and a path without a backslash stays unchanged.
    	final Attribute<?> ctefile = getAttribute("CTE File");
    	if (ctefile != null) {
    		final String value = ctefile.toString();
    		if (value != null && !value.isEmpty()) {
    			int index = value.lastIndexOf('\\');
    			if (-1 != index) {
    				File file = new File(getDatabaseFolder(), value.substring(++index));
					if (file.exists()) {
						setFilename("CTE File", file.getAbsolutePath());
					}
					else {
						FileUtilities.trace(String.format("test object#Warning#Failed to restore CTE-File for test object %s.\n", getName()));
					}
    			}
    		}
    	}
    }
    	
    
	@Override
    public AttributedObject copyObject(final AttributedObject parent) {
        // The parent must be a ModuleAdapter; a new procedure is created under the module's test
        // definition with language "C" and the unique name, then adapted and filled by doCopy.
        if ((parent instanceof ModuleAdapter) ==false) {
            throw new IllegalArgumentException("parent");
        }
        final ModuleAdapter container = (ModuleAdapter) parent;
        final String name = NamingHelper.createUniqueName(getName(), container, NamingHelper.NamingPolicy.DEFAULT);
        
        final TestDefinition testdefintion = container.getDelegate();
        final Procedure delegate = Services.require(ProcedureService.class).createProcedure(testdefintion);
        delegate.setProcedureLanguage("C");
        delegate.setProcedureText(name);
        return doCopy(TessyObjectFactory.getInstance().createTestObject(container, delegate, getType()));
    }
    
    private TestObjectAdapter doCopy(final TestObjectAdapter target) {
    	// Attributes are copied first, so fixCTEFileAttribute at the end sees the source's CTE
    	// path and can point it into the target folder.
    	target.assignAttributedObject(this);
    	
        final File new_folder = target.getDatabaseFolder();
        // A module copy has copied the source's data folder already, beside the target's freshly
        // created folder and named by the source id; it is renamed into place. Otherwise the
        // source's own folder is copied, so the source keeps its data.
        final String old_name = XMLHelper.hexString(getId()).toUpperCase();
        final File old_folder = new File(new_folder.getParentFile(), old_name);
        // The fresh target folder is deleted first so a rename can take its place.
        new_folder.delete();
        // When the source-named folder is the source's own folder, as in a copy within the same
        // module, it is copied rather than renamed; a failed rename also falls back to copying.
        if (old_folder.equals(getDatabaseFolder()) || !old_folder.renameTo(new_folder)) {
            try {
                FileUtilities.copyDirectory(getDatabaseFolder(), new_folder);
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        
        copyRequirementLinking(target);
        
        // Items are copied through the root container, which marks them obsolete, before the
        // database service copies the test object's data.
        target.fTestItemContainerAdapter.copy(fTestItemContainerAdapter);
        Services.require(ITestDatabaseService.class).copyTestObject(this, target);
        
        // Object states are copied but execution states are not, so the target starts out not
        // executed.
        target.setupTestObjectState(fTestObjectState);
        target.doSetTessyState();
        target.fixCTEFileAttribute();
        target.commit();
        
        return target;    	    
    }

    private void copyRequirementLinking(final TestObjectAdapter target) {
    	final ProcedureRequirementLinking linking = target.getDelegate().getRequirementLinking();
    	// Links each requirement of the source procedure to the target procedure.
    	for(final Requirement requirement:getDelegate().getRequirementLinking().getLinkedRequirements()) {
    		linking.link(requirement);
    	}
    }
    
	@Override
	public void moveObject(final AttributedObject parent) {
		throw new UnsupportedOperationException();
	}
	
    @Override
    public boolean isReadOnly() {
    	// Read-only when removed, when the interface changed or is not yet known, when locked, or
    	// when the module is read-only.
    	final Set<TestObjectState> state = getTestObjectState();
        if (state.contains(TestObjectState.REMOVED) || state.contains(TestObjectState.INTERFACE_CHANGED) ||!state.contains(TestObjectState.INTERFACE))
            return true;
        if (getLocked() || getModule().isReadOnly()) {
            return true;
        }
        return false;
    }
    
    @Override
    protected String[] getXMLAttributes() {
        // Adds the type's external form to the base XML attributes.
        return super.getXMLAttributes(
        		"type",                getType().toExternalForm()
            );
    }
    
    @Override
    public void reset() {
		// The database service and the DAO are reset first, then the in-memory flags and the
		// container are emptied.
		Services.require(ITestDatabaseService.class).resetTestObject(this);
    	getPersistanceObject().reset();
    	
    	fTestObjectState.remove(TestObjectState.TESTITEMS);
    	fTestExecutionState.clear();
    
    	fTestItemContainerAdapter.reset();
    	// Called with an empty set to rewrite the data bits of the stored mask from the now empty
    	// state.
    	removeTestDataState(Collections.<TestDataState>emptySet());

        // Both events are fired because the reset changes both the state and the item tree.
        fEventService.fireEvent(this, CommonEvent.STATE);
        fEventService.fireEvent(this, CommonEvent.STRUCTURE);
    }
    
	@Override
	public TessyTreeItem getChildById(final long id) {
		// Test runs are searched first; test cases are searched next, including those nested in
		// folders.
		TessyTreeItem result = super.getChildById(id);
		if (result == null) {
			final List<TestItem<?>> children = getTestCaseList();
			if (children != null) {
				for(final TestItem<?> i:children) {
					if (i.getId() == id) {
						return i;
					}
				}
			}
		}
		return result;
	}
	
	@Override
	public TessyTreeItem getChildByForeignId(final long id) {
		// Same lookup order as getChildById, matching foreign ids instead.
		TessyTreeItem result = super.getChildByForeignId(id);
		if (result == null) {
			final List<TestItem<?>> children = getTestCaseList();
			if (children != null) {
				for(final TestItem<?> i:children) {
					if (i.getForeignId() == id) {
						return i;
					}
				}
			}
		}
		return result;
	}

    @Override
    public void resetTestCaseNumbers() {
        // Drops the container's cached children before the DAO renumbers, so the old numbers are
        // not read from the cache.
        getTestItemContainerAdapter().fChildren = null;
        fPersistenceObject.resetTestCaseNumbers();
    }
    
    //* delegated methods
    @Override
	public List<? extends Note> getNotes() {
		return getDelegate().getNotes();
	}

	@Override
	public List<? extends Note> getDeletedNotes() {
		return getDelegate().getDeletedNotes();
	}

	@Override
	public Note createNote() throws MissingRightException {
		return getDelegate().createNote();
	}

	@Override
	public Note generateNote() throws MissingRightException {
		return getDelegate().generateNote();
	}

	@Override
	public long getElementId() {
		return getDelegate().getElementId();
	}

	@Override
	public long getProjectId() {
		return getDelegate().getProjectId();
	}
	
	@Override
	public boolean hasTestSpecification() {
		if (getTestSpecifiation() != null) {
			return true;
		}
		return false;
	}
	
	@Override
	public File getTestSpecifiation() {
		File result = null;
		if (getAttribute("CTE File") != null) {
			result = new File(expand("CTE File"));
			if(!result.isFile()) {
				result = null;
			}
		}
		return result;
	}
	
	@Override
	public void removeTestSpecifiation() {
		// Returns at once without a specification file; non-component tests also drop their CTE
		// test data in the database service.
		final File cte_file = getTestSpecifiation();
		if (cte_file == null) {
			return;
		}
		final ITestDatabaseService service = Services.require(ITestDatabaseService.class);
		// Iterates over a copy because removing items changes the test case list; only items typed
		// CTE lose their data and are removed from the root container.
		final List<TestItem<?>> testcases = new ArrayList<TestItem<?>>(getTestCaseList());
		final MyTestItemContainer adapter = getTestItemContainerAdapter();
		
		if (getModule().getTestType() != TestType.COMPONENT) {
			service.removeCTETestData(this);
		}
		for (final TestItem<?> item:testcases) {
			if (item.getTestItemType().contains(TestItemType.CTE)) {
				service.removeTestData(item);
				if (item instanceof ScenarioTestCase) {
					adapter.removeScenarioTestCase((ScenarioTestCase) item);
				}
				else if (item instanceof TestCase){
					adapter.removeTestCase((TestCase) item);
				}
			}
		}
		// A failed file delete is ignored; the attribute is removed in any case, and itemRemoved
		// updates the state flags.
		try{cte_file.delete();}catch (Exception ex){};
		removeAttribute("CTE File");
		itemRemoved();
	}
	
	private void doSetTestSpecification(final File cte_file) {
		// The file must exist and end in ".cte"; an existing specification is removed first,
		// together with its CTE test cases.
		if (cte_file == null) {
			throw new IllegalArgumentException("null argument for cte file");
		}
		if (cte_file.exists() == false) {
			throw new IllegalArgumentException(String.format("file `%s` not found",cte_file));
		}
		if (cte_file.getName().endsWith(".cte")==false) {
			throw new IllegalArgumentException(String.format("file `%s` is not a valid CTE file", cte_file));
		}
		if (hasTestSpecification()) {
			removeTestSpecifiation();
		}
		
		// The copy is named after the test object and placed in its database folder, so an object
		// named "foo" gets foo.cte; the attribute is created if missing or updated otherwise.
		final File new_cte_file = new File(getDatabaseFolder().getAbsolutePath(), String.format("%s.cte", getName()));
		try {
			FileUtilities.copyFile(cte_file, new_cte_file);
			if (getAttribute("CTE File")==null) {
				addAttribute(AttributeFactory.createAttribute("CTE File",Attribute.Type.FILE,new_cte_file.getAbsolutePath(), 1073741956L));
			}
			else {
				setFilename("CTE File",new_cte_file.getAbsolutePath());
			}
		}
		catch(Exception e) {
			// Failures while copying or updating the attribute are rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void setTestSpecification(final File cte_file) {
		doSetTestSpecification(cte_file);
	}

	@Override
	public void setTestSpecification(final TestObject testobject) {
		// The other object must have a specification file; that file is validated and copied like
		// one passed directly.
		final File cte_file = testobject.getTestSpecifiation();
		if (cte_file == null) {
			throw new RuntimeException(String.format("test object `%s` has no test specification assigned", testobject.getName()));
		}
		doSetTestSpecification(cte_file);
	}
}
