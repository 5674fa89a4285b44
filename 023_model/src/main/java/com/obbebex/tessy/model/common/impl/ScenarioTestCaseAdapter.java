/*
 * Presents a scenario test case as a leaf in the test-item tree. It combines a persistence object
 * (fPersistenceObject), which holds the test case number, scenario XML and state, with a reference
 * item delegate reached through fReferenceItemProxy, which supplies the name, requirement links
 * and external id. State changes edit the shared fTestDataState set, store it as a long, fire a
 * STATE event and, in setTestDataChanged, notify the parent. Copies are built by copyObject or by
 * the container's doCopyObject; doOverwrite then transfers attributes, the scenario with re-keyed
 * step ids, and the test data. Notes belong to the test object and are filtered by a reference
 * prefix built from the delegate's external id.
 */
package com.obbebex.tessy.model.common.impl;

import com.obbebex.event.api.EventService;
import com.obbebex.ite.common.server.util.xml.XmlAppendableWriter;
import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.ite.note.api.Note;
import com.obbebex.ite.procedure.api.ReferenceItem;
import com.obbebex.ite.procedure.api.ReferenceItemRequirementLinking;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.common.ScenarioIdGenerator;
import com.obbebex.tessy.model.common.api.AttributedObject;
import com.obbebex.tessy.model.common.api.DefaultTestStep;
import com.obbebex.tessy.model.common.api.DropType;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestItemContainer;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.helper.XMLHelper;
import com.obbebex.tessy.model.persistence.api.IScenarioTestCaseDAO;
import com.obbebex.tessy.model.persistence.api.ITestDatabaseService;
import com.obbebex.tessy.model.proxy.api.ReferenceItemProxy;
import com.obbebex.tessy.model.proxy.impl.ITEReferenceItemProxy;
import com.obbebex.tessy.model.service.Services;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class ScenarioTestCaseAdapter extends
		AbstractTestItem<IScenarioTestCaseDAO> implements ScenarioTestCase {


	/**
	 * Wraps the reference item that the test object returns for this test case; it is assigned
	 * once in the constructor and read through getDelegate.
	 */
	private final ReferenceItemProxy fReferenceItemProxy;

	public ScenarioTestCaseAdapter(TestItemContainer<?> parent,
			IScenarioTestCaseDAO persistence, EventService eventService) {
		super(parent, persistence, eventService);
		// The cast requires getTestObject to return a TestObjectAdapter; any other test object
		// type fails here with a ClassCastException.
		this.fReferenceItemProxy = new ITEReferenceItemProxy(
				((TestObjectAdapter) this.getTestObject())
						.getReferenceItem(this));
	}

	@Override
	public Set<TestItemType> getTestItemType() {
		Set<TestItemType> testItemType = super.getTestItemType();
		// A nonzero foreign id adds CTE to the set returned by the superclass, so a foreign id of
		// 0 leaves that set unchanged.
		if (0 != getForeignId()) {
			testItemType.add(TestItemType.CTE);
		}
		return testItemType;
	}

	@Override
	public int getTestCaseNumber() {
		return fPersistenceObject.getTestCaseNumber();
	}

	@Override
	public void setTestCaseNumber(int number) {
		// The delegate is renamed from the number, so number 3 gives the name "Test Case 3", and
		// the name stays in step with the stored number.
		fReferenceItemProxy.getDelegate().setName(
				String.format("Test Case %d", number));
		fPersistenceObject.setTestCaseNumber(number);
	}

	@Override
	public List<TestStep> getTestStepList() {
		return null;
	}

	@Override
	public boolean isSuspicious() {
		return getDelegate().isSuspicious();
	}

	/**
	 * @return the set of all currently linked requirements.
	 */
	Set<Requirement> getLinkedRequirements() {
		// A LinkedHashSet keeps the linking order and drops duplicates; a null list from the
		// linking yields an empty set.
		final Set<Requirement> result = new LinkedHashSet<Requirement>();
		final List<Requirement> requirements = getDelegate().getRequirementLinking().getLinkedRequirements();
		if (null != requirements)
			result.addAll(requirements);
		return result;
	}


	@Override
	public List<String> getUncommittedRequirementLinks() {
		final List<String> result = new ArrayList<String>();

		// Returns null rather than an empty list both when nothing is linked and when no link has
		// uncommitted changes, and hasUncommittedRequirementLinks depends on that.
		final Set<Requirement> requirements = getLinkedRequirements();
		if (requirements.isEmpty())
			return null;

		for (final Requirement i : requirements) {
			// For an outdated requirement the check looks at its latest version's uncommitted
			// changes, but the name added is that of the linked version.
			if (!i.isLatestVersion()) {
				if (i.getLatestVersion().hasUncommitedChanges()) {
					result.add(i.getName());
				}
			} else if (i.hasUncommitedChanges())
				result.add(i.getName());
		}

		return result.isEmpty() ? null : result;
	}

	@Override
	public boolean hasUncommittedRequirementLinks() {
		if (null != getUncommittedRequirementLinks())
			return true;
		return false;
	}

	@Override
	public void setTestDataChanged(TestDataState... states) {
		// all non-structural TEs are always executable and therefore yield
		// shadowed execution states
		fTestDataState.removeAll(TestDataState.getExecutionStates());
		// The test data and executable flags are cleared together with the execution states, so
		// the set afterwards is the old set minus these flags plus the given states; a null
		// argument leaves only the removal.
		fTestDataState.remove(TestDataState.TESTDATA);
		fTestDataState.remove(TestDataState.EXECUTEABLE);
		if (null != states) {

			for (final TestDataState state : states)
				fTestDataState.add(state);
		}

		fPersistenceObject.setTessyState(TestDataState
				.toLong(fTestDataState));
		fEventService.fireEvent(this, CommonEvent.STATE);

		// The parent is notified only after the new state has been persisted and the STATE event
		// fired.
		fParent.setTestDataChanged();
	}

	@Override
	protected long computeTestDataState() {
		// Clears the user code bits from the state long, so the computed value carries every other
		// state flag.
		return TestDataState.toLong(getTestDataState())
				& ~TestDataState.getUserCodeStatesMask();
	}

	@Override
	public List<TessyTreeItem> getChilds() {
		// all non-structural test items are always leave nodes
		return null;
	}

	@Override
	public boolean hasChilds() {
		// all non-structural test items are always leave nodes
		return false;
	}

	@Override
	public boolean isLeaf() {
		// all non-structural test items are always leave nodes
		return true;
	}

	@Override
	public TessyTreeItem removeChild(TessyTreeItem child) {
		// all non-structural test items don't have child item and
		// therefore cannot delete any childs.
		return null;
	}

	/*****************************************************
	 * Implementation of com.obbebex.tessy.model.common.api.AttributedObject #begin
	 *****************************************************/

	@Override
	protected String[] getAttributes() {
		return this.getRequiredAttributes(); 
	}

	@Override
	protected String getTagName() {
		return "teststep";
	}

	public void write(XmlWriter writer) throws IOException {
		final String description = this.getDescription();
		final String specification = this.getSpecification();
		final String comment = this.getComment();
		// Attribute names and values alternate; a null description, specification or comment is
		// written as an empty string, and state_mask is the hexadecimal form of the state long.
		final String[] attributes = new String[]{
			"name", this.getName(),
			"id", String.format("%d", this.getId()),
			"foreign_id", String.format("%d", this.getForeignId()),
			"type", String.format("%d", TestItemType.toMask(this.getTestItemType())),
			"state_mask", XMLHelper.toHexString(TestDataState.toLong(this.getTestDataState())),
			"description", (description != null) ? description : "",
			"specification", (specification != null) ? specification : "",
			"comment", (comment != null) ? comment : ""
		};
		
		writer.startElement("testcase", attributes);
		
		String scenario = this.getScenario();
		// Removes the first XML declaration so the stored scenario can be appended inside the
		// testcase element; the scenario must not be null, and the writer must be an
		// XmlAppendableWriter, because the text is appended as it is.
		scenario = scenario.replaceFirst("<\\?.*\\?>", "");
		((XmlAppendableWriter)writer).getAppender().append(scenario);
		final ReferenceItem delegate = this.getDelegate();

		// Each nested level traces its own message, for failing to get the linking, the linked
		// requirements, or to write them; because any Throwable is caught, endElement still closes
		// the testcase element.
		try {
			final ReferenceItemRequirementLinking linking = delegate.getRequirementLinking();
			try {
				final List<Requirement> requirements = linking.getLinkedRequirements();
				if (null != requirements) {
					try {
						TestItemSaver.writeRequirements(writer, requirements);
					} catch (Throwable t_write) {
						FileUtilities.trace(
							"Failed to write requirements for test case `%s`; %s\n", new Object[] { delegate.getName(), t_write });
					}
				}
			} catch (Throwable t_requirements) {
				FileUtilities.trace(
					"Failed to get linked requirements for test case `%s`; %s\n", new Object[] { delegate.getName(), t_requirements });
			}
		} catch (Throwable t_linking) {
			FileUtilities.trace(
				"Failed to get requirement linking for test case `%s`; %s\n", new Object[] { delegate.getName(), t_linking });
		}

		writer.endElement();
	}
	
	@Override
	public DropType accept(TessyTreeItem drag) {
		// Dropping an item onto itself places it in the parent, any other scenario test case is
		// overwritten, and everything else is refused.
		if (drag == this) {
			return DropType.DROP_IN_PARENT;
		}
		if (drag instanceof ScenarioTestCase) {
			return DropType.DROP_OVERWRITE;
		} else {
			return DropType.NO_DROP;
		}
	}

	@Override
	public Object copy(TessyTreeItem parent, IServletProgress progress) {
		TestItemGroupAdapter container;
		// A TestObjectAdapter parent is replaced by its test item container; any other accepted
		// parent is cast to TestItemGroupAdapter, and parents of other types cause an
		// IllegalArgumentException.
		if (parent instanceof TestObjectAdapter || parent instanceof TestItemContainer) {
			container = (parent instanceof TestObjectAdapter) ? (TestItemGroupAdapter) ((TestObjectAdapter) parent)
					.getTestItemContainer()
					: (TestItemGroupAdapter) parent;
		} else {
			throw new IllegalArgumentException(parent.toString());
		}

		return container.doCopyObject(this);
	}

	@Override
	public AttributedObject copyObject(AttributedObject parent) {
		TestItemGroupAdapter container;
		// Unlike copy, this accepts only parents that are a TestItemContainer before resolving the
		// TestItemGroupAdapter.
		if (parent instanceof TestItemContainer) {
			container = (parent instanceof TestObjectAdapter) ? (TestItemGroupAdapter) ((TestObjectAdapter) parent)
					.getTestItemContainer()
					: (TestItemGroupAdapter) parent;
		} else {
			throw new IllegalArgumentException(parent.toString());
		}

		// A new persistence object with this name is created under the container, and the new
		// adapter takes over the foreign id before doOverwrite fills in everything else.
		final IScenarioTestCaseDAO persistence = container
				.getTestItemPersistanceObject().createScenario(this.getName());
		final ScenarioTestCaseAdapter result = new ScenarioTestCaseAdapter(
				container, persistence, fEventService);
		
		result.assignForeignId(this.getForeignId());
		doOverwrite(result);
		
		return result;
	}

	@Override
	public void move(TessyTreeItem parent, IServletProgress progress) {
		throw new RuntimeException("not yet implemented");
	}
	
	/*****************************************************
	 * Implementation of com.obbebex.tessy.model.common.api.AttributedObject #end
	 *****************************************************/

	@Override
	public String getScenario() {
		return fPersistenceObject.getScenario();
	}

	@Override
	public void setScenario(String scenario) {
		fPersistenceObject.setScenario(scenario);
	}

	@Override
	public ReferenceItem getDelegate() {
		// Returns null while the proxy field is unset, which can only happen before the
		// constructor assigns it.
		return fReferenceItemProxy != null ? fReferenceItemProxy.getDelegate()
				: null;
	}

	/**
	 * Clear all execution flags.
	 */
	@Override
	protected void clearExecution() {
		// all non-structural TEs are always executable and therefore yield
		// shadowed execution states
		fTestDataState.removeAll(TestDataState.getExecutionStates());
		// Unlike setTestDataChanged, this keeps the test data and executable flags and does not
		// notify the parent.
		fPersistenceObject.setTessyState(TestDataState
				.toLong(fTestDataState));
		fEventService.fireEvent(this, CommonEvent.STATE);
	}

	@Override
	public void overwrite(ScenarioTestCase target) {
		// Targets that are not ScenarioTestCaseAdapter instances are ignored without an error.
		if (target instanceof ScenarioTestCaseAdapter) {
			doOverwrite((ScenarioTestCaseAdapter) target);
		}
	}

	protected void doOverwrite(ScenarioTestCaseAdapter target) {
		// Order matters: attributes first, then the scenario rewritten for the target (the
		// original text is kept if rewriting returns null), then the test data copied through the
		// database service, and last the state, with execution states removed so the copy starts
		// unexecuted.
		target.setName(this.getName());
		target.assignAttributedObject(this);

		String scenariodata = getScenario();
		final String scdata2 = handleScenarioXmlData(scenariodata, target);
		if (scdata2 != null) {
			scenariodata = scdata2;
		}
		target.setScenario(scenariodata);
		Services.require(ITestDatabaseService.class).copyTestData(this,
				target);
		target.setupTestDataState(fTestDataState);

		// all non-structural TEs are always executable and therefore yield
		// shadowed execution states
		target.fTestDataState.removeAll(TestDataState.getExecutionStates());
		target.fPersistenceObject.setTessyState(TestDataState
				.toLong(target.fTestDataState));
	}
		
	@Override
	public boolean isReadOnly() 
	{
		return getTestObject().isReadOnly(); 
	}
	
	@Override
	protected void propagateTestDataState() {
	}
	
	/**
	 * Returns a new scenario XML document, where all step ids are replaced by
	 * generated keys.
	 *
	 * @param s the scenario XML data
	 * @param target the test case receiving the scenario
	 * @return the rewritten scenario XML, or null if there is nothing to
	 *         rewrite or it cannot be processed
	 */
	public String handleScenarioXmlData(String s, ScenarioTestCase target) {
		org.w3c.dom.Document doc = null;
		org.w3c.dom.Element scenario = null;
		if (target == null) {
			return null;
		}

		// The id generator belongs to the target's test object, so new step ids are unique within
		// the receiving test object.
		ScenarioIdGenerator idGenerator = ScenarioIdGenerator
				.getInstance(target.getTestObject());

		if (s == null || "".equals(s)) {
			return null;
		}
		javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory
				.newInstance();
		try {
			// do not resolve external entities of the stored scenario data
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			javax.xml.parsers.DocumentBuilder builder = factory
					.newDocumentBuilder();
			doc = builder.parse(new org.xml.sax.InputSource(
					new StringReader(s)));
			scenario = doc.getDocumentElement();
			// The root element takes the target's id, so the rewritten scenario refers to the
			// receiving test case.
			scenario.setAttribute("id", Long.toString(target.getId()));

			org.w3c.dom.NodeList stepNodes = scenario
					.getElementsByTagName("step");
			// getElementsByTagName finds step elements at any depth, and each one gets a fresh id
			// from the generator. A missing or non-numeric id throws NumberFormatException, which
			// the catch below turns into a null result.
			for (int i = 0; i < stepNodes.getLength(); i++) {
				org.w3c.dom.Element stepElement = (org.w3c.dom.Element) stepNodes
						.item(i);
				long old_id = Long.parseLong(stepElement.getAttribute("id"));
				long new_id = idGenerator.getNextTimestepID();
				// Negative ids have stored test data, which is copied to the new step. For
				// example, old id -5 with generated id 42 copies data from step -5 to step -42,
				// and the attribute becomes -42 because MyTestStep negates its id; old id 7 simply
				// becomes 42 with no copy.
				if (old_id < 0) {
					MyTestStep old = new MyTestStep(old_id);
					MyTestStep new_ts = new MyTestStep(new_id, target);

					Services.require(ITestDatabaseService.class).copyTestData(old,
							new_ts);
					new_id = new_ts.getId();
				}

				stepElement.setAttribute("id", Long.toString(new_id));
			}

			javax.xml.transform.TransformerFactory tf = javax.xml.transform.TransformerFactory
					.newInstance();
			// The indent-number attribute is set, but INDENT is "no", so the output is not
			// indented; the XML declaration is still emitted, which write strips again.
			tf.setAttribute("indent-number", 2);
			javax.xml.transform.Transformer t = tf.newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "no");
			t.setOutputProperty(OutputKeys.METHOD, "xml");
			t.setOutputProperty(OutputKeys.MEDIA_TYPE, "text/xml");

			StringWriter sw = new StringWriter();
			StreamResult sr = new StreamResult(sw);
			t.transform(new DOMSource(doc), sr);
			return sw.toString();
		} catch (Exception e) {
			// Any failure is printed and the method returns null, which doOverwrite treats as a
			// signal to keep the original scenario text.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A minimal test step that supplies only an id and a test object, as the source and target of
	 * copyTestData; its foreign id is 0 and its name is empty. The one-argument constructor uses
	 * this adapter's test object (the source), the two-argument one the target's.
	 */
	private class MyTestStep extends DefaultTestStep {
		private long id;
		private TestObject testobject;

		public MyTestStep(long id) {
			this.id = id;
			this.testobject = ScenarioTestCaseAdapter.this.getTestObject();
		}

		public MyTestStep(long id, ScenarioTestCase target) {
			testobject = target.getTestObject();
			this.id = id;
		}

		@Override
		public long getId() {
			// Always reports a non-positive id: 42 gives -42, and -5 stays -5.
			return -Math.abs(id);
		}

		@Override
		public long getForeignId() {
			return 0;
		}

		@Override
		public String getName() {
			return "";
		}

		@Override
		public TestObject getTestObject() {
			return this.testobject;
		}
	}

	@Override
	public List<? extends Note> getNotes() {
		final List<? extends Note> notes = getTestObject().getNotes();

		final List<Note> filteredNotes = new LinkedList<Note>();

		// Keeps only the test object's notes whose reference starts with this delegate's external
		// id. The limit of 3 keeps colons in the name part from adding fields, so "17:3:A:B"
		// matches external id 17; a reference with no colon is compared as a whole.
		for (Note n : notes) {
			final String ref = n.getReference();
			final String[] strings = ref.split(":", 3);
			final String id = strings[0];
			if (Long.toString(getDelegate().getExternalId()).equals(id)) {
				filteredNotes.add(n);
			}
		}
		return filteredNotes;
	}

	@Override
	public List<? extends Note> getDeletedNotes() {
		final List<? extends Note> notes = getTestObject()
				.getDeletedNotes();

		final List<Note> filteredNotes = new LinkedList<Note>();

		// Applies the same external-id prefix filter to the test object's deleted notes.
		for (Note n : notes) {
			final String ref = n.getReference();
			final String[] strings = ref.split(":", 3);
			final String id = strings[0];
			if (Long.toString(getDelegate().getExternalId()).equals(id)) {
				filteredNotes.add(n);
			}
		}
		return filteredNotes;
	}

	@Override
	public Note createNote() throws MissingRightException {
		Note note = getTestObject().createNote();
		// The reference has the form externalId:testCaseNumber:name, for example "17:3:Test Case
		// 3"; getNotes matches it by the first field only.
		note.setReference(Long.toString(getDelegate()
				.getExternalId())
				+ ":"
				+ Integer.toString(this.getTestCaseNumber()) + ":" + this.getName());
		return note;
	}

	@Override
	public Note generateNote() throws MissingRightException {
		Note note = getTestObject().generateNote();
		// Uses the same reference format as createNote, so generated notes are found by the same
		// getNotes filter.
		note.setReference(Long.toString(getDelegate()
				.getExternalId())
				+ ":"
				+ Integer.toString(this.getTestCaseNumber()) + ":" + this.getName());
		return note;
	}

	@Override
	public long getElementId() {
		// Element and project ids are those of the owning test object, not of this test case.
		return getTestObject().getElementId();
	}

	@Override
	public long getProjectId() {
		return getTestObject().getProjectId();
	}

}
