/*
 * Represents a test object whose data lives in a testobject.xml file in its data folder and is
 * loaded lazily: the testcode and container delegates stay null until a getter finds them null and
 * calls load(). load reads the object's own fields, execution settings, coverage, testcode and the
 * nested tree of test cases, teststeps and groups. save writes the same layout back and also saves
 * each test case through its own save. The change handlers rewrite the state mask, update items
 * through the tree and commit, which saves this file and then commits the parent; most also ask
 * the parent module to update its execution state.
 */
package com.obbebex.ite.tessy.logic.impl.xml;

import com.obbebex.ite.tessy.logic.api.CoverageXMLEntity;
import com.obbebex.ite.tessy.logic.api.ExecutionSettingsXMLEntity;
import com.obbebex.ite.tessy.logic.api.ITEObjectXMLEntity;
import com.obbebex.ite.tessy.logic.api.ProjectXMLEntity;
import com.obbebex.ite.tessy.logic.api.StubfunctionXMLEntity;
import com.obbebex.ite.tessy.logic.api.TestcaseXMLEntity;
import com.obbebex.ite.tessy.logic.api.TestcodeProviderXMLEntity;
import com.obbebex.ite.tessy.logic.api.TestitemContainerXMLEntity;
import com.obbebex.ite.tessy.logic.api.TestitemXMLEntity;
import com.obbebex.ite.tessy.logic.api.TestobjectXMLEntity;
import com.obbebex.ite.tessy.logic.impl.util.Bitmask;
import com.obbebex.ite.tessy.logic.impl.util.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TestobjectXMLEntityImpl extends ITEObjectXMLEntityImpl implements TestobjectXMLEntity, TestcodeProviderXMLEntity,
		TestitemContainerXMLEntity {
	/**
	 * Null until load() runs; reach it through getTestcodeDelegate, which triggers the load on
	 * first access.
	 */
	TestcodeProviderXMLEntityImpl fTestcodeDelegate = null;

	/**
	 * Also null until load() runs; getContainerDelegate loads the file on first access.
	 */
	TestitemContainerXMLEntityImpl fContainerDelegate = null;

	/* persistent information */
	ExecutionSettingsXMLEntityImpl fExecutionSettings = null;

	/**
	 * testdataChanged, filesChanged, interfaceChanged and prepareExecution reset this to an empty
	 * CoverageXMLEntityImpl; only load and finishedExecution store real numbers.
	 */
	private CoverageXMLEntityImpl fCoverage = new CoverageXMLEntityImpl();

	/* loaded state */
	boolean fLoaded = false;

	/**
	 * Read from optional attributes and left at zero when they are absent; save always writes
	 * both.
	 */
	private long fStartTime, fEndTime;

	/**
	 * Only hands the element to the superclass; the test object's own data is read later from its
	 * file by load().
	 */
	TestobjectXMLEntityImpl(ITEObjectXMLEntity parent, Element modelElement) {
		super(parent, modelElement);
	}

	public void addStubfunction(StubfunctionXMLEntity function) {
		getTestcodeDelegate().addStubfunction(function);
	}

	public String getDeclarations() {
		return getTestcodeDelegate().getDeclarations();
	}

	public String getDefinitions() {
		return getTestcodeDelegate().getDefinitions();
	}

	public String getEpilog(TestcodeType type) {
		return getTestcodeDelegate().getEpilog(type);
	}

	public String getProlog(TestcodeType type) {
		return getTestcodeDelegate().getProlog(type);
	}

	public StubfunctionXMLEntity getStubfunction(long id) {
		return getTestcodeDelegate().getStubfunction(id);
	}

	public StubfunctionXMLEntity getStubfunction(String name) {
		return getTestcodeDelegate().getStubfunction(name);
	}

	public List<StubfunctionXMLEntity> getStubfunctionList() {
		return getTestcodeDelegate().getStubfunctionList();
	}

	public void setDeclarations(String declarations) {
		getTestcodeDelegate().setDeclarations(declarations);
	}

	public void setDefinitions(String definitions) {
		getTestcodeDelegate().setDefinitions(definitions);
	}

	public void setEpilog(String epilog, TestcodeType type) {
		getTestcodeDelegate().setEpilog(epilog, type);
	}

	public void setProlog(String prolog, TestcodeType type) {
		getTestcodeDelegate().setProlog(prolog, type);
	}

	public Set<TestcodeType> getSupportedCodeTypes() {
		return getTestcodeDelegate().getSupportedCodeTypes();
	}

	/* (non-Javadoc)
	 * @see com.obbebex.ite.tessy.logic.impl.xml.ITEObjectXMLEntityImpl#load()
	 */
	@Override
	protected void load() {
		// The flag is set before parsing, so a re-entrant call through getTestcodeDelegate or
		// getContainerDelegate during loading returns at once instead of reading the file again.
		if (fLoaded) {
			return;
		}
		fLoaded = true;

		// storage file: testobject.xml
		File dataFile = new File(getDataFolder(), "testobject.xml");
		Document doc = Helper.readDocument(dataFile);
		Element modelElement = doc.getDocumentElement();

		// parse xml
		// delegate basic fields parsing
		load(modelElement);

		// parse testobject specific fields
		fNextChildId = Long.parseLong(modelElement.getAttribute("next_id"));
		if (modelElement.hasAttribute("start_time")) {
			fStartTime = Long.parseLong(modelElement.getAttribute("start_time"));
		}
		if (modelElement.hasAttribute("end_time")) {
			fEndTime = Long.parseLong(modelElement.getAttribute("end_time"));
		}

		// parse execution settings
		Element executionSettingsElement = null;
		if ((executionSettingsElement = Helper.getElementByTagName(modelElement, "execution_settings")) != null) {
			fExecutionSettings = new ExecutionSettingsXMLEntityImpl(executionSettingsElement);
		}

		// parse coverage
		Element coverageElement = null;
		if ((coverageElement = Helper.getElementByTagName(modelElement, "coverage")) != null) {
			// All three coverage attributes are needed once a coverage element exists; save always
			// writes all three.
			int c1 = Integer.parseInt(coverageElement.getAttribute("C1"));
			int mcc = Integer.parseInt(coverageElement.getAttribute("MCC"));
			int mcdc = Integer.parseInt(coverageElement.getAttribute("MCDC"));
			fCoverage = new CoverageXMLEntityImpl(c1, mcc, mcdc);
		}

		// parse testcode
		loadTestcode(Helper.getElementByTagName(doc, "testcode"));

		// A fresh container is filled from the first "testitems" element in the document.
		fContainerDelegate = new TestitemContainerXMLEntityImpl();
		Element testitemsElement = Helper.getElementByTagName(doc, "testitems");
		loadTestitems(getContainerDelegate(), testitemsElement);
		// Having any item at all adds the initial, interface and test-case state bits.
		if (getContainerDelegate().getTestitemList().size() > 0) {
			setStateMask(getStateMask() | STATE_INITIAL | STATE_INTERFACE | STATE_TESTCASES);
			// will initialize and update testcase numbers
			getTestcaseList();
		}
	}

	/**
	 * Gives the delegate STUBFUNCTIONS and DECLARATIONS as well as PROLOG, the two capabilities a
	 * test item's delegate lacks.
	 */
	private void loadTestcode(Element testcodeElement) {
		Set<TestcodeProviderXMLEntityImpl.Capability> caps = new HashSet<TestcodeProviderXMLEntityImpl.Capability>();
		caps.add(TestcodeProviderXMLEntityImpl.Capability.STUBFUNCTIONS);
		caps.add(TestcodeProviderXMLEntityImpl.Capability.DECLARATIONS);
		caps.add(TestcodeProviderXMLEntityImpl.Capability.PROLOG);
		fTestcodeDelegate = new TestcodeProviderXMLEntityImpl(testcodeElement, caps);
	}

	/**
	 * Looks only at element children and skips unknown names; testcase and testitemgroup elements
	 * recurse, so each fills its own children before it is added to parent.
	 */
	private void loadTestitems(TestitemContainerXMLEntity parent, Element testitemsElement) {
		NodeList children = testitemsElement.getChildNodes();
		int length = children.getLength();
		for (int i = 0; i < length; i++) {
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) node;
				String nodeName = e.getNodeName();
				TestitemXMLEntityImpl testitem = null;
				if (nodeName.equals("teststep")) {
					testitem = new TeststepXMLEntityImpl(parent, e);
				} else if (nodeName.equals("testcase")) {
					// At the top level, parent is the container delegate, so cases and groups get
					// this test object instead, and getTestobject on them returns it; teststeps
					// keep the parent as passed.
					testitem = new TestcaseXMLEntityImpl(parent == fContainerDelegate ? this : parent, e);
					loadTestitems((TestitemContainerXMLEntity) testitem, e);
				} else if (nodeName.equals("testitemgroup")) {
					testitem = new TestitemGroupXMLEntityImpl(parent == fContainerDelegate ? this : parent, e);
					loadTestitems((TestitemContainerXMLEntity) testitem, e);
				}
				if (testitem != null) {
					parent.addTestitem(testitem);
				}
			}
		}
	}

	/**
	 * Saves this file before passing the commit up to the parent.
	 */
	public void commit() {
		save(); // store yourself
		getParent().commit(); // commit parent objects
	}

	@Override
	public Element toXML(Document doc) {
		return super.toXML(doc);
	}

	/**
	 * Rewrites the whole file from memory, creating the data folder if it is missing. Coverage is
	 * always written, even when empty, and the testitems element comes last.
	 */
	@Override
	protected void save() {
		// prepare directory
		File dataFolder = new File(getDataFolder());
		if (dataFolder.exists() == false) {
			dataFolder.mkdirs();
		}
		// storage file: testobject.xml
		File dataFile = new File(dataFolder, "testobject.xml");
		Document doc = Helper.getDocument();
		Element modelElement = toXML(doc);

		// save testobject specific fields
		modelElement.setAttribute("next_id", Long.toString(fNextChildId));
		modelElement.setAttribute("start_time", Long.toString(fStartTime));
		modelElement.setAttribute("end_time", Long.toString(fEndTime));
		if (fEnvironment != null) {
			modelElement.setAttribute("environment", fEnvironment.getName());
		}
		// Written ahead of the test items, since load() takes the first properties and testcode
		// element of the whole document and test steps carry testcode elements of their own.
		Element propertiesElement = fPropertyDelegate != null ? fPropertyDelegate.toXML(doc) : null;
		if (propertiesElement != null) {
			modelElement.appendChild(propertiesElement);
		}
		if (fExecutionSettings != null) {
			modelElement.appendChild(fExecutionSettings.toXML(doc));
		}
		Element coverageElement = doc.createElement("coverage");
		coverageElement.setAttribute("C1", Integer.toString(fCoverage.getC1Coverage()));
		coverageElement.setAttribute("MCC", Integer.toString(fCoverage.getMCCCoverage()));
		coverageElement.setAttribute("MCDC", Integer.toString(fCoverage.getMCDCCoverage()));
		modelElement.appendChild(coverageElement);
		Element testcodeElement = fTestcodeDelegate.toXML(doc);
		if (testcodeElement != null) {
			modelElement.appendChild(testcodeElement);
		}
		
		Element testitemsElement = doc.createElement("testitems");
		modelElement.appendChild(testitemsElement);
		saveTestitems(doc, testitemsElement);
		doc.appendChild(modelElement);
		
		Helper.writeDocument(doc, dataFile);
	}

	private void saveTestitems(Document doc, Element testitemsElement) {
		for (TestitemXMLEntity testitem : fContainerDelegate.getTestitemList()) {
			// Test cases, teststeps and groups are all written here; only a test case has a
			// separate file of its own to save, also inside a group.
			TestitemXMLEntityImpl testitemImpl = (TestitemXMLEntityImpl) testitem;
			testitemsElement.appendChild(testitemImpl.toXML(doc));
			saveTestcases(testitemImpl);
		}
	}

	/**
	 * Descends only through groups and calls save on each test case found; teststeps need nothing
	 * here, and a test case's own children are not visited.
	 */
	private void saveTestcases(TestitemXMLEntity testitem) {
		if (testitem instanceof TestcaseXMLEntityImpl)
			((TestcaseXMLEntityImpl) testitem).save();
		else if (testitem instanceof TestitemGroupXMLEntityImpl)
			for (TestitemXMLEntity child : ((TestitemGroupXMLEntityImpl) testitem).getTestitemList())
				saveTestcases(child);
	}

	public List<? extends TestitemXMLEntity> getTestitemList() {
		return getContainerDelegate().getTestitemList();
	}

	protected TestcodeProviderXMLEntityImpl getTestcodeDelegate() {
		if (fTestcodeDelegate == null) {
			load();
		}
		return fTestcodeDelegate;
	}

	protected TestitemContainerXMLEntityImpl getContainerDelegate() {
		if (fContainerDelegate == null) {
			load();
		}
		return fContainerDelegate;
	}

	public void removeTestitem(TestitemXMLEntity testitem) {
		getContainerDelegate().removeTestitem(testitem);
	}

	/**
	 * The parent must be a ProjectObjectXMLEntityImpl; any other type throws ClassCastException.
	 */
	public ProjectXMLEntity getProject() {
		return ((ProjectObjectXMLEntityImpl) getParent()).getProject();
	}

	/**
	 * Each call renumbers every test case, so numbers follow the current tree order after adds and
	 * removes. Numbers start at 1 and count up in depth-first order, so the n-th case reached gets
	 * n. The returned list is read-only.
	 */
	public List<TestcaseXMLEntity> getTestcaseList() {
		List<TestcaseXMLEntity> testcases = new ArrayList<TestcaseXMLEntity>();
		getListImpl(getContainerDelegate(), testcases);
		return Collections.unmodifiableList(testcases);
	}

	void getListImpl(TestitemContainerXMLEntity parent, List<TestcaseXMLEntity> testcases) {
		for (TestitemXMLEntity testitem : parent.getTestitemList()) {
			// The test-case branch is checked first, so cases inside a test case are neither
			// numbered nor listed.
			if (testitem instanceof TestcaseXMLEntityImpl) { // also containing impl else nothing interesting
				TestcaseXMLEntityImpl testcaseImpl = (TestcaseXMLEntityImpl) testitem;
				int testcaseNumber = testcases.size() + 1;
				testcaseImpl.setTestcaseNumber(testcaseNumber);
				testcases.add(testcaseImpl);
			} else if (testitem instanceof TestitemContainerXMLEntityImpl) {
				getListImpl((TestitemContainerXMLEntityImpl) testitem, testcases);
			}
		}
	}

	public TestitemXMLEntity addTestitem(TestitemXMLEntity testitem) {
		return getContainerDelegate().addTestitem(testitem);
	}

	public void execute(ExecutionSettingsXMLEntity settings) {
	}

	/**
	 * Creates the settings once, then resets their flags from the state on each call. Generate
	 * driver is turned on when the driver-generated bit is clear; otherwise compile/link follows
	 * whether the driver-built bit is clear. Run is switched on when STATE_TESTDATA is set, but
	 * never switched off here.
	 */
	public ExecutionSettingsXMLEntity initializeExecutionSettings() {
		if (fExecutionSettings == null) {
			fExecutionSettings = new ExecutionSettingsXMLEntityImpl();
		}
		Bitmask state = new Bitmask(getStateMask());
		if (state.isSet(STATE_DRIVER_GENERATED) == false) {
			fExecutionSettings.setGenerateDriver(true);
		} else {
			fExecutionSettings.setGenerateDriver(false);
			if (state.isSet(STATE_DRIVER_BUILD) == false) {
				fExecutionSettings.setCompileLink(true);
			} else {
				fExecutionSettings.setCompileLink(false);
			}
		}
		if (state.isSet(STATE_TESTDATA)) {
			fExecutionSettings.setRun(true);
		}

		return fExecutionSettings;
	}

	public long getExecutionEndTime() {
		return fEndTime;
	}

	public long getExecutionStartTime() {
		return fStartTime;
	}

	public CoverageXMLEntity getCoverage() {
		return fCoverage;
	}

	/**
	 * Sets the low four bits, clears bits 0xf0, then ORs in newState. Example: mask 0x53 with
	 * newState 0x10 gives 0x5f, then 0x0f, then 0x1f.
	 */
	void setDriverState(long newState) {
		long statemask = getStateMask();
		statemask |= 0xfL;
		statemask &= ~(0xf0L);
		statemask |= newState;
		setStateMask(statemask);
	}

	/**
	 * prepareExecution runs before the OR, so the item states combined already have their executed
	 * flags cleared through the whole tree; only top-level items are combined.
	 */
	public void testdataChanged() {
		// change stateMask
		long oldState = getStateMask();
		long newState = 0;
		fCoverage = new CoverageXMLEntityImpl();

		// check testitem state
		List<TestitemXMLEntityImpl> testitems = (List<TestitemXMLEntityImpl>) getTestitemList();
		prepareExecution(testitems);
		for (TestitemXMLEntityImpl testitem : testitems) {
			newState |= testitem.getTestitemState();
		}

		Bitmask mask = new Bitmask(newState);
		// From here newState is rebuilt from oldState with bits 0xc8 cleared, while mask keeps the
		// combined item state.
		newState = oldState & ~(0xc8L);
		if (mask.isSet(TestitemXMLEntity.TEST_DATA_INPUT_COMPLETED)) {
			newState |= STATE_TESTDATA;
		}

		setStateMask(newState);
		((ModuleXMLEntityImpl) getParent()).updateExecutionState();
		commit();
	}

	/**
	 * Clears bits 0xf0 (interfaceChanged clears 0xf8), empties the coverage and passes the change
	 * to every item in the tree; unlike the other handlers it does not ask the parent module to
	 * update.
	 */
	public void filesChanged() {
		// change stateMask
		long stateMask = getStateMask();

		stateMask &= ~(0xf0L);
		setStateMask(stateMask);
		fCoverage = new CoverageXMLEntityImpl();

		// update testitems recursive
		filesChanged((List<TestitemXMLEntityImpl>) getTestitemList());
		commit();
	}

	/**
	 * Each item is updated before its children, and recursion follows any item that is a
	 * TestitemContainerXMLEntity; interfaceChanged below walks the tree the same way.
	 */
	private void filesChanged(List<TestitemXMLEntityImpl> list) {
		for (TestitemXMLEntityImpl itemImpl : list) {
			// issue update
			itemImpl.filesChanged();

			//recurse
			if (itemImpl instanceof TestitemContainerXMLEntity) {
				filesChanged((List<TestitemXMLEntityImpl>) ((TestitemContainerXMLEntity) itemImpl).getTestitemList());
			}
		}
	}

	public void interfaceChanged() {
		// change stateMask
		long stateMask = getStateMask();
		stateMask &= ~(0xf8L);
		setStateMask(stateMask);
		fCoverage = new CoverageXMLEntityImpl();

		// update testitems recursive
		interfaceChanged((List<TestitemXMLEntityImpl>) getTestitemList());
		((ModuleXMLEntityImpl) getParent()).updateExecutionState();
		commit();
	}

	private void interfaceChanged(List<TestitemXMLEntityImpl> list) {
		for (TestitemXMLEntityImpl itemImpl : list) {
			// issue update
			itemImpl.interfaceChanged();

			//recurse
			if (itemImpl instanceof TestitemContainerXMLEntity) {
				interfaceChanged((List<TestitemXMLEntityImpl>) ((TestitemContainerXMLEntity) itemImpl).getTestitemList());
			}
		}
	}

	/**
	 * Clears bits 0xc0 and the INSTRUMENTATION_MASK bits before OR-ing in newState, so
	 * instrumentation bits in newState replace the old ones. Coverage is then emptied and
	 * setExecuted(false) runs on every item.
	 */
	void prepareExecution(long newState) {
		// change stateMask
		long oldState = getStateMask();
		long state = oldState & ~(0xc0L);
		state &= ~(INSTRUMENTATION_MASK);
		state |= newState;

		setStateMask(state);
		fCoverage = new CoverageXMLEntityImpl();
		prepareExecution((List<TestitemXMLEntityImpl>) getTestitemList());
		((ModuleXMLEntityImpl) getParent()).updateExecutionState();
		commit();
	}

	private void prepareExecution(List<TestitemXMLEntityImpl> list) {
		for (TestitemXMLEntityImpl testitem : list) {
			testitem.setExecuted(false);

			if (testitem instanceof TestitemContainerXMLEntity) {
				prepareExecution((List<TestitemXMLEntityImpl>) ((TestitemContainerXMLEntity) testitem).getTestitemList());
			}
		}
	}

	/**
	 * Combines the state of every item in the tree. If any has TEST_EXECUTED, bits 0x70 are set,
	 * coverage is stored only when an instrumentation bit is set, and STATE_RESULTS_OK is set only
	 * when no item has an ANY_NOT_OK bit. Otherwise bits 0xc0 are cleared and coverage is left as
	 * it was.
	 */
	void finishedExecution(int c1, int mcc, int mcdc) {
		// check testitem state
		List<TestitemXMLEntityImpl> testitems = (List<TestitemXMLEntityImpl>) getTestitemList();
		long state = getStateMask();
		Bitmask mask = new Bitmask(finishedExecution(testitems));
		long newState = 0;
		Bitmask maskState = new Bitmask(state);
		if (mask.isSet(TestitemXMLEntity.TEST_EXECUTED)) {
			newState = state | 0x70L;

			if (maskState.isAnySet(INSTRUMENTATION_MASK)) {
				fCoverage = new CoverageXMLEntityImpl(c1, mcc, mcdc);
			}

			if (mask.isAnySet(TestitemXMLEntity.ANY_NOT_OK)) {
				// problem
				newState &= ~(STATE_RESULTS_OK);
			} else {
				// success
				newState |= STATE_RESULTS_OK;
			}
		} else {
			// reset state
			newState = state & ~(0xc0L);
		}
		setStateMask(newState);
		((ModuleXMLEntityImpl) getParent()).updateExecutionState();
		commit();
	}

	/**
	 * ORs item states, each parent before its children; an empty list gives 0.
	 */
	private long finishedExecution(List<TestitemXMLEntityImpl> list) {
		long state = 0;
		for (TestitemXMLEntityImpl testitem : list) {
			state |= testitem.getTestitemState();

			if (testitem instanceof TestitemContainerXMLEntity) {
				state |= finishedExecution((List<TestitemXMLEntityImpl>) ((TestitemContainerXMLEntity) testitem).getTestitemList());
			}
		}
		return state;
	}

	/**
	 * The id comes from nextChildId, and the case is added through the lazy container, which loads
	 * the file first if needed; nothing is written until commit.
	 */
	public TestcaseXMLEntity createTestcase() {
		long newId = nextChildId();
		TestcaseXMLEntityImpl testcase = new TestcaseXMLEntityImpl(this, newId);
		addTestitem(testcase);
		return testcase;
	}

}
