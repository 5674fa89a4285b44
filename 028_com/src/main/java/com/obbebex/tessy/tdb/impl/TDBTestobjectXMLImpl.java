/*
 * Builds a read-only model of one test object from an XML results report, using a SAX parser.
 * Interface lookups, dynamic objects and plot support go to a TDBTestobjectImpl delegate opened
 * from the interface database. Each constructor opens an IDBFunction, creates the delegate,
 * creates the testSteps map and only then runs the inner model builder, which needs all three. The
 * builder turns report, testcase, teststep, input and result elements into nested test object,
 * case and step wrappers. Each step buffers its values as text and, when its element closes,
 * parses them into value maps that are swapped out to a temporary file and reloaded lazily on
 * first access.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.model.project.api.ProjectIdentifier;
import com.obbebex.ite.model.project.api.ProjectPersistence;
import com.obbebex.ite.model.project.util.ProjectIdentifierFactory;
import com.obbebex.ite.note.api.Note;
import com.obbebex.ite.procedure.api.ReferenceItem;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.idb.api.IDBDatabaseFactory;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.plots.Plot;
import com.obbebex.tessy.idb.api.plots.PlotParameter;
import com.obbebex.tessy.model.common.api.AttributedObject;
import com.obbebex.tessy.model.common.api.DefaultTestCase;
import com.obbebex.tessy.model.common.api.DefaultTestObject;
import com.obbebex.tessy.model.common.api.DefaultTestStep;
import com.obbebex.tessy.model.common.api.DropType;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestExecutionState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestObjectState;
import com.obbebex.tessy.model.common.api.TestResult;
import com.obbebex.tessy.model.common.api.TestRun;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.helper.XMLHelper;
import com.obbebex.tessy.model.persistence.api.ITestDatabase;
import com.obbebex.tessy.tdb.Activator;
import com.obbebex.tessy.tdb.api.TDBArray;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBConverter;
import com.obbebex.tessy.tdb.api.TDBDynamic;
import com.obbebex.tessy.tdb.api.TDBImportDataRow;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBInterfaceObjectFactory;
import com.obbebex.tessy.tdb.api.TDBNodeVisitor;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBStruct;
import com.obbebex.tessy.tdb.api.TDBTestData;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TDBTestobjectXMLImpl extends AbstractTDBTestobject {
	
	/**
	 * Scenario test case used when the module is a component test. Name, ids, number and texts
	 * come from its TDBAttributes, its parent is the owning test object, and it has no steps or
	 * children. Its setters and edit operations do nothing.
	 */
	private static class TDBDefaultScenarioTestCase implements ScenarioTestCase {
		private final TestObject testObject;
		private final TDBAttributes attributes;
		private final Set<TestDataState> testDataState;
	
		TDBDefaultScenarioTestCase(
			final TDBAttributes attributes,
			final TestObject testObject,
			final Set<TestDataState> testDataState
		) {
			// Attributes must be present because every id, name and text getter reads them; the
			// test object and data state are stored as given.
			if (attributes == null) throw new NullPointerException("attributes");
			this.testObject = testObject;
			this.attributes = attributes;
			this.testDataState = testDataState;
		}
		
		@Override
		public TestObject getTestObject() {
			return testObject;
		}
	
		public Set<TestItemType> getTestItemType() {
			return EnumSet.of(TestItemType.SCENARIO);
		}
	
		public void assignForeignId(long foreignId) {
		}

		public void setExecuted(TestDataState... testdataState) {
		}

		public void setTestDataChanged(TestDataState... testdataState) {
		}

		public void setEvaluated() {
		}

		@Override
		public Set<TestDataState> getTestDataState() {
			// Returns a read-only view of the builder's set rather than a copy, so a null set
			// would throw here.
			return Collections.unmodifiableSet(testDataState);
		}

		@Override
		public void setTestDataState(Set<TestDataState> testDataState) {
		}
		
		@Override
		public void setTestDataState(TestDataState... testDataStates) {
		}
		
		@Override
		public void removeTestDataState(TestDataState... testDataStates) {
		}
		
		@Override
		public void removeTestDataState(Set<TestDataState> testDataStates) {
		}

		@Override
		public long getId() {
			return attributes.getId();
		}

		@Override
		public long getForeignId() {
			return attributes.getForeignId();
		}

		public void setName(String name) {
		}

		public TessyTreeItem removeChild(TessyTreeItem element) {
			return null;
		}

		public TessyTreeItem getParent() {
			return testObject;
		}

		public void setParent(TessyTreeItem parent) {
		}

		public String getName() {
			return attributes.getName();
		}

		public boolean hasChilds() {
			return false;
		}

		public List<TessyTreeItem> getChilds() {
			return Collections.emptyList();
		}

		public boolean isLeaf() {
			return true;
		}

		public Object copy(TessyTreeItem parent, IServletProgress monitor) {
			return null;
		}

		public String getDescription() {
			return attributes.getDescription();
		}

		public void setDescription(String description) {
		}

		public String getSpecification() {
			return attributes.getSpecification();
		}

		public void setSpecification(String specification) {
		}

		public String getComment() {
			return attributes.getComment();
		}

		public void setComment(String comment) {
		}

		public String getCustomData() {
			return null;
		}

		public void setCustomData(String customData) {
		}

		@Override
		public ReferenceItem getDelegate() {
			return null;
		}

		public int getTestCaseNumber() {
			return attributes.getNumber();
		}

		public List<TestStep> getTestStepList() {
			return Collections.emptyList();
		}

		public String getScenario() {
			return null;
		}

		public void setScenario(String scenarioContent) {
		}

		public AttributedObject copyObject(AttributedObject parent) {
			return null;
		}

		public void moveObject(AttributedObject parent) {
		}

		public DropType accept(TessyTreeItem drag) {
			return DropType.NO_DROP;
		}

		public void move(final TessyTreeItem parent, IServletProgress monitor) {
		}

		public void overwrite(ScenarioTestCase tc) {
		}
		
		/**
		 * Always read-only, in line with the empty setters above.
		 */
		public boolean isReadOnly() {
			return true;
		}
		
		public boolean isSuspicious() {
			return false;
		}
		public boolean hasUncommittedRequirementLinks() {
			return false;
		}
		
		public List<String> getUncommittedRequirementLinks() {
			return Collections.emptyList();
		}

		public TessyTreeItem getChildById(long id) {
			return null;
		}

		public TessyTreeItem getChildByForeignId(long foreignId) {
			return null;
		}

		public void setTestCaseNumber(int number) {
		}
		
		public List<? extends Note> getNotes() {
			return Collections.emptyList();
		}
		
		public List<? extends Note> getDeletedNotes() {
			return Collections.emptyList();
		}
		
		public Note createNote() throws MissingRightException {
			return null;
		}
		
		public Note generateNote() throws MissingRightException {
			return null;
		}
		
		public long getElementId() {
			return 0;
		}
		
		public long getProjectId() {
			return 0;
		}
	}
	
	/**
	 * Immutable values parsed from the attributes of a testcase or teststep element, shared by the
	 * scenario case, test case and test step wrappers.
	 */
	private static class TDBAttributes {
		
		/**
		 * Source of ids for elements whose dbid is not numeric. It is static, so fallback ids keep
		 * rising across every report parsed in the same JVM. The first fallback id is 100000001.
		 */
		private static long defaultId = 100000000;
		
		private final long id;
		private final long foreignId;
		private final int number;
		private final String name;
		private final String comment;
		private final String description;
		private final String specification;
		
		TDBAttributes(
			final String id,
			final String foreignId,
			final String number,
			final String name,
			final String comment,
			final String description,
			final String specification
		) {
			// Name, id and number must be non-null. The foreign id is not checked here, but a null
			// would fail in Long.parseLong with a NumberFormatException; the builder passes "0"
			// when fdbid is missing.
			Objects.requireNonNull(name);
			Objects.requireNonNull(id);
			Objects.requireNonNull(number);
			
			long idl;
			
			// A dbid that is empty or not numeric takes the next counter value. For example, an
			// empty dbid on first use gives 100000001 and the next one gives 100000002.
			try {
				idl = Long.parseLong(id);
			}
			catch (NumberFormatException exception) {
				idl = ++defaultId;
			}
			
			this.id = idl;
			// Foreign id and number are not guarded: a non-numeric value throws
			// NumberFormatException out of the constructor and aborts the parse.
			this.foreignId = Long.parseLong(foreignId);
			this.number = Integer.parseInt(number);
			this.name = name;
			// Missing comment, description and specification become empty strings, so their
			// getters never return null.
			this.comment = comment == null ? "" : comment;
			this.description = description == null ? "" : description;
			this.specification = specification == null ? "" : specification;
		}

		public long getId() {
			return id;
		}

		public long getForeignId() {
			return foreignId;
		}

		public int getNumber() {
			return number;
		}

		public String getName() {
			return name;
		}

		public String getComment() {
			return comment;
		}

		public String getDescription() {
			return description;
		}

		public String getSpecification() {
			return specification;
		}
	}
	
	/**
	 * Read-only test object for the report. Its name and data state come from the report element,
	 * while type, result, active test run and module are taken from the live test object. Test
	 * cases are kept in document order.
	 */
	private static class TDBDefaultTestObject extends DefaultTestObject {
		private final TestObject delegate;
		private final String name;
		private final List<TestItem<?>> testCases = new ArrayList<>();
		private final Set<TestDataState> testDataState = EnumSet.noneOf(TestDataState.class);
		
		/**
		 * A null success means the report gave no verdict and leaves the state empty. True adds
		 * EXECUTED and PASSED; false adds EXECUTED and FAILED.
		 */
		TDBDefaultTestObject(final TestObject delegate, final String name, final Boolean success) {
			if (name == null) throw new NullPointerException("name");
			this.delegate = delegate;
			this.name = name;
			setTestDataState(success);
		}
		
		private void setTestDataState(final Boolean success) {
			if (success != null) {
				testDataState.add(TestDataState.EXECUTED);
				testDataState.add(success ? TestDataState.PASSED : TestDataState.FAILED);
			}
		}
		
		@Override
		public boolean isReadOnly() {
			return true;
		}
		
		public boolean isSuspicious() {
			return false;
		}
		
		public boolean getLocked() {
			return false;
		}
		
		@Override
		public TestObject getTestObject() {
			// Returns itself, so children built with this wrapper as their test object see the
			// report model and not the live object.
			return this;
		}

		@Override
		public Type getType() {
			return delegate.getType();
		}

		@Override
		public TestResult getTestResult() {
			return delegate.getTestResult();
		}

		@Override
		public Set<TestExecutionState> getTestExceutionState() {
			// Execution and object states are fixed values and do not depend on the report
			// content.
			return EnumSet.of(TestExecutionState.TEST_EXECUTED, TestExecutionState.TEST_EVALUATED);
		}

		@Override
		public Set<TestObjectState> getTestObjectState() {
			return EnumSet.of(TestObjectState.INTERFACE, TestObjectState.TESTITEMS);
		}

		@Override
		public TestRun getActiveTestRun() {
			return delegate.getActiveTestRun();
		}

		@Override
		public Module getModule() {
			return delegate.getModule();
		}
		
		@Override
		public TessyTreeItem getParent() {
			// Parent is the live module, so the wrapper sits in the same tree position as the
			// original test object.
			return getModule();
		}
		
		@Override
		public String getName() {
			return name;
		}
		
		@Override
		public Set<TestDataState> getTestDataState() {
			return Collections.unmodifiableSet(testDataState);
		}

		@Override
		public List<TestItem<?>> getTestCaseList() {
			// Callers get a read-only view; only the builder adds cases, through addTestCase.
			return Collections.unmodifiableList(testCases);
		}
		
		void addTestCase(final TestItem<?> testCase) {
			if (testCase == null) throw new NullPointerException("testCase");
			testCases.add(testCase);
		}
	}
	
	/**
	 * Read-only, non-scenario test case. Its attributes come from the report, and the builder
	 * appends its steps while parsing.
	 */
	private static class TDBDefaultTestCase extends DefaultTestCase {

		private final TestObject testObject;
		private final TDBAttributes attributes;
		private final List<TestStep> testSteps = new ArrayList<>();
		private final Set<TestDataState> testDataState;
		private final boolean isCte;
		
		TDBDefaultTestCase(
			final TDBAttributes attributes,
			final TestObject testObject,
			final Set<TestDataState> testDataState,
			final boolean isCte
		) {
			if (attributes == null) throw new NullPointerException("attributes");
			this.testObject = testObject;
			this.attributes = attributes;
			this.testDataState = testDataState;
			this.isCte = isCte;
		}

		@Override
		public Set<TestItemType> getTestItemType() {
			// For example, cte="true" gives {USER, CTE, CTE_TESTCASE}, while a missing attribute
			// or any other value gives {USER}, because Boolean.valueOf(null) is false.
			if (isCte) {
				return EnumSet.of(TestItemType.USER, TestItemType.CTE, TestItemType.CTE_TESTCASE);
			}
			return EnumSet.of(TestItemType.USER);
		}

		@Override
		public TessyTreeItem getParent() {
			return testObject;
		}

		@Override
		public TestObject getTestObject() {
			return testObject;
		}

		@Override
		public long getId() {
			return attributes.getId();
		}

		@Override
		public long getForeignId() {
			return attributes.getForeignId();
		}

		@Override
		public String getName() {
			return attributes.getName();
		}

		@Override
		public String getComment() {
			return attributes.getComment();
		}

		@Override
		public String getDescription() {
			return attributes.getDescription();
		}

		@Override
		public String getSpecification() {
			return attributes.getSpecification();
		}

		@Override
		public int getTestCaseNumber() {
			return attributes.getNumber();
		}

		@Override
		public Set<TestDataState> getTestDataState() {
			return Collections.unmodifiableSet(testDataState);
		}

		@Override
		public List<TestStep> getTestStepList() {
			return Collections.unmodifiableList(testSteps);
		}
		
		public boolean isReadOnly() {
			return true;
		}
		
		public boolean isSuspicious() {
			return false;
		}
		
		void addTestStep(final TestStep testStep) {
			if (testStep == null) throw new NullPointerException("testStep");
			testSteps.add(testStep);
		}
	}
	
	/**
	 * Read-only test step holding input and expected values, keyed by the qualified name of each
	 * interface object. While the builder parses, it fills text buffers and parallel lists.
	 * serialize() then turns these into TDBValue maps, writes the maps to a temporary file and
	 * drops them. getInputs and getOutputs read them back on demand.
	 */
	private static class TDBDefaultTestStep extends DefaultTestStep implements TDBTestStep {
		
		private final TDBTestobject tdbTestObject;
		private final TestCase testCase;
		private final TDBAttributes attributes;
		/**
		 * These maps are null between serialize() and the first later access, so any code reading
		 * them must use getInputs or getOutputs and not the fields.
		 */
		private Map<String, TDBValue> inputs = new HashMap<>();
		private Map<String, TDBValue> outputs = new HashMap<>();
		private String filePath;
		private final Set<TestDataState> testDataState;
		/**
		 * For each union that received a value, this records the index of the component that was
		 * set; getComponentIndex falls back to 0 for unions that are absent.
		 */
		private final Map<TDBUnion, Integer> componentMap = new HashMap<>();
		private final int repeatCount;
		/**
		 * Text rows for parseImportDataRow, starting with "tc <case>.<step> " and followed by one
		 * space-separated value per interface object. The n-th value must match the n-th entry of
		 * inputObjects or outputObjects.
		 */
		private StringBuilder inputValues;
		private StringBuilder outputValues;
		private List<TDBInterfaceObject> inputObjects = new LinkedList<>();
		private List<TDBInterfaceObject> outputObjects = new LinkedList<>();
		/**
		 * Kept in step with outputObjects: index i holds the actual value text and the verdict of
		 * the i-th expected value.
		 */
		private List<String> actualValues = new LinkedList<>();
		private List<TDBValue.Result> results = new LinkedList<>();
		
		
		TDBDefaultTestStep(
			final TDBAttributes attributes,
			final TDBTestobject tdbTestObject,
			final TestCase testCase,
			final Set<TestDataState> testDataState,
			final int repeatCount
		) {
			if (attributes == null) throw new NullPointerException("attributes");
			this.attributes = attributes;
			this.tdbTestObject = tdbTestObject;
			this.testCase = testCase;
			this.repeatCount = repeatCount;
			this.testDataState = testDataState;
			// Built after testCase and attributes are assigned, because the case number is read
			// from testCase and the step number from attributes. For example, case 3 and step 2
			// give "tc 3.2 ".
			inputValues = new StringBuilder("tc ").append(getTestCaseNumber()).append(".").append(getTestStepNumber()).append(" ");
			outputValues = new StringBuilder("tc ").append(getTestCaseNumber()).append(".").append(getTestStepNumber()).append(" ");
		}
		
		@Override
		public TestObject getTestObject() {
			return testCase.getTestObject();
		}
		
		@Override
		public int getRepeatCount() {
			return repeatCount;
		}

		public TessyTreeItem getParent() {
			return testCase;
		}

		@Override
		public long getId() {
			return attributes.getId();
		}

		@Override
		public long getForeignId() {
			return attributes.getForeignId();
		}

		@Override
		public String getName() {
			return attributes.getName();
		}

		@Override
		public String getComment() {
			return attributes.getComment();
		}

		@Override
		public String getDescription() {
			return attributes.getDescription();
		}

		@Override
		public String getSpecification() {
			return attributes.getSpecification();
		}

		@Override
		public int getTestStepNumber() {
			return attributes.getNumber();
		}

		@Override
		public int getTestCaseNumber() {
			return testCase.getTestCaseNumber();
		}

		@Override
		public Set<TestDataState> getTestDataState() {
			return Collections.unmodifiableSet(testDataState);
		}

		@Override
		public TestCase getTestCase() {
			return testCase;
		}
		
		@Override
		public Set<TestItemType> getTestItemType() {
			// Follows the parent case: a CTE case gives {USER, CTE, CTE_TESTSTEP}, and any other
			// case gives {USER}.
			if (testCase.getTestItemType().contains(TestItemType.CTE)) {
				return EnumSet.of(TestItemType.USER, TestItemType.CTE, TestItemType.CTE_TESTSTEP);
			}
			return EnumSet.of(TestItemType.USER);
		}
		
		/**
		 * A later value with the same qualified name replaces the earlier one. For a union
		 * component, this also records which component of the parent union was set, so hasValue
		 * and getComponentIndex treat that union as filled. The parent is cast to TDBUnion.
		 */
		void addInput(final TDBInterfaceObject tdbInterface, final TDBValue tdbValue) {
			if (tdbInterface == null) throw new NullPointerException("tdbInterface");
			getInputs().put(tdbInterface.getQualifiedName(), tdbValue);
			if (tdbInterface.isUnionComponent()) {
				final TDBUnion union = (TDBUnion) tdbInterface.getUnionComponent().getParent();
				componentMap.put(union, union.getComponents().indexOf(tdbInterface.getUnionComponent()));
			}
		}
		
		void addOutput(final TDBInterfaceObject tdbInterface, final TDBValue tdbValue) {
			if (tdbInterface == null) throw new NullPointerException("tdbInterface");
			getOutputs().put(tdbInterface.getQualifiedName(), tdbValue);
			if (tdbInterface.isUnionComponent()) {
				final TDBUnion union = (TDBUnion) tdbInterface.getUnionComponent().getParent();
				componentMap.put(union, union.getComponents().indexOf(tdbInterface.getUnionComponent()));
			}
		}
		
		@Override
		public boolean isReadOnly() {
			return true;
		}

		@Override
		public void copyValue(
			TDBTestStep srcTDBTestStep,
			TDBInterfaceObject srcTDBInterfaceObject,
			TDBInterfaceObject dstTDBInterfaceObject
		) {
		}
		
		@Override
		public int getComponentIndex(TDBUnion object) {
			// Unions with no recorded component report 0, the first component.
			Integer index = componentMap.get(object);
			return index == null ? 0 : index.intValue();
		}
		
		@Override
		public String getComponentName(TDBUnion object) {
			final int index = getComponentIndex(object);
			// Uses the recorded index to pick from the union's component names, so those names
			// must be in the same order as getComponents().
			return object.getComponentNames()[index];
		}

		@Override
		public TDBInterfaceObject getPointerTarget(TDBPointer object) {
			return null;
		}

		@Override
		public TDBTestobject getTDBTestObject() {
			return tdbTestObject;
		}

		@Override
		public TestStep getTestStep() {
			return this;
		}

		@Override
		public boolean hasTestData() {
			// Returns true on the first non-null value in either map. Going through the getters
			// reloads the maps from the temporary file if they were swapped out.
			for (final Map<?, ?> map : new Map[] { getInputs(), getOutputs() }) {
				for (Map.Entry<?, ?> entry : map.entrySet()) {
					if (entry.getValue() != null) return true;
				}
			}
			return false;
		}

		@Override
		public boolean hasValue(TDBObject object) {
			// Null objects, arrays and structs always count as having a value; an array element is
			// judged by its array type. A union counts only if one of its components was set. Any
			// other interface object counts if its qualified name is a key in either map, even
			// when the stored value is null.
			boolean result = false;
			if (object == null) {
				result = true;
			}
			else {
				if (object instanceof TDBArrayElement) object = ((TDBArrayElement) object).getArrayType();
				if (object instanceof TDBArray) {
					result = true;
				}
				else if (object instanceof TDBStruct) {
					result = true;
				}
				else if (object instanceof TDBUnion) {
					result = componentMap.containsKey(object);
				}
				else if (object instanceof TDBInterfaceObject) {
					final String name = ((TDBInterfaceObject) object).getQualifiedName();
					result = getInputs().containsKey(name) || getOutputs().containsKey(name);
				}
			}
			return result;
		}

		@Override
		public void invalidateTestData() {
		}

		@Override
		public boolean isModified() {
			return false;
		}

		@Override
		public void setComponentIndex(TDBUnion object, int index) {
		}

		@Override
		public void addDynamicObject(IFPass pass, TDBDynamic object) {
		}

		@Override
		public void commit() {
		}

		@Override
		public void commitActual() {
		}

		@Override
		public String getActualValue(TDBInterfaceObject object, TDBValue value) {
			// The actual, expected and input getters ask the value itself and pass null as the
			// second argument; a null value yields null.
			return value == null ? null : value.getActualValue(object, null);
		}

		@Override
		public Map<TDBArray, List<TDBArrayElement>> getArrayObjects() {
			return Collections.emptyMap();
		}

		@Override
		public List<TDBDynamic> getDynamicObjects(IFPass pass) {
			return Collections.emptyList();
		}

		@Override
		public String getExpectedValue(TDBInterfaceObject object, TDBValue value) {
			return value == null ? null : value.getExpectedValue(object, null);
		}

		@Override
		public String getInputValue(TDBInterfaceObject object, TDBValue value) {
			return value == null ? null : value.getInputValue(object, null);
		}

		@Override
		public TDBValue getValue(TDBInterfaceObject object) {
			// Aggregates, including array elements resolved to their array, always yield null.
			// Leaf objects are looked up in the input map for DataType.Input and in the output map
			// for DataType.Expected; any other data type yields null.
			if (object == null) return null;
			TDBValue result = null;
			if (object instanceof TDBArrayElement) object = ((TDBArrayElement) object).getArrayType();
			if (object instanceof TDBArray || object instanceof TDBStruct || object instanceof TDBUnion) {
				// Nothing to do
			}
			else {
				if (DataType.Input == object.getDataType()) {
					result = getInputs().get(object.getQualifiedName());
				}
				else if (DataType.Expected == object.getDataType()) {
					result = getOutputs().get(object.getQualifiedName());
				}
			}
			return result;
		}

		@Override
		public void removeDynamicObject(IFPass pass, TDBDynamic object) {
		}

		@Override
		public void setPointerValue(
			TDBInterfaceObject object,
			DataType dataType,
			TDBValue value,
			String symbol,
			TDBObject newTarget
		) {
		}

		@Override
		public void setValue(TDBInterfaceObject object, DataType dataType, TDBValue value) {
		}
		
		/**
		 * Triggers a reload from the temporary file after serialize(). If the reload fails, the
		 * field stays null and the caller gets null.
		 */
		private Map<String, TDBValue> getInputs() {
			if (inputs == null) deserialize();
			return inputs;
		}
		
		private Map<String, TDBValue> getOutputs() {
			if (outputs == null) deserialize();
			return outputs;
		}
		
		@SuppressWarnings("unchecked")
		void serialize() {
			// Input values are parsed first. Each value returned by parseImportDataRow is paired
			// by position with the interface object appended alongside its text, so the row must
			// yield values in the order they were appended.
			TDBImportDataRow dataRow = TDBFactoryImpl.getInstance().parseImportDataRow(inputValues.toString(), 0, inputObjects, null, false);
			int i = 0;
			for (TDBValue v : dataRow.getValues()) {
				addInput(inputObjects.get(i++), v);
			}
			
			dataRow = TDBFactoryImpl.getInstance().parseImportDataRow(outputValues.toString(), 0, outputObjects, null, false);
			i = 0;
			for (TDBValue v : dataRow.getValues()) {
				// Each output value also takes the verdict and actual text at the same index. The
				// actual text is written directly into the fActual field, which requires the
				// factory to produce TDBAbstractValueImpl instances.
				v.setResult(results.get(i));
				((TDBAbstractValueImpl) v).fActual = actualValues.get(i);
				addOutput(outputObjects.get(i), v);
				i++;
			}
			
			// Release the parse buffers.
			inputObjects = null;
			inputValues = null;
			outputObjects = null;
			outputValues = null;
			results = null;
			actualValues = null;
			
			// The temp file name starts with "<case>_<step>_", for example "3_2_", and has the
			// default ".tmp" suffix. Its path is kept for deserialize() and finalize().
			try {
				final String name = new StringBuilder().append(getTestCaseNumber()).append("_")
						.append(getTestStepNumber()).append("_").toString();
				final File file = File.createTempFile(name, null);
				filePath = file.getAbsolutePath();
				try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
					out.writeObject(inputs);
					out.writeObject(outputs);
				}
				// The maps are cleared only after both were written. If writing fails, they stay
				// in memory and the getters never read the file.
				inputs = null;
				outputs = null;
				
			}
			catch (Exception exception) {
				// Failures are printed and not rethrown, so the parse continues with the next
				// step.
				exception.printStackTrace();
			}
		}
		
		@SuppressWarnings("unchecked")
		private void deserialize() {
			try {
				final File file = new File(filePath);
				try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
					inputs = (Map<String, TDBValue>) in.readObject();
					outputs = (Map<String, TDBValue>) in.readObject();
				}
			}
			catch (Exception exception) {
				exception.printStackTrace();
			}
		}

		@Override
		protected void finalize() throws Throwable {
			try {
				if (filePath != null) {
					File file = new File(filePath);
					file.delete();
				}
			}
			finally {
				super.finalize();
			}
		}

		@Override
		public void clearTestData() {
		}

		@Override
		public TDBInterfaceObject getComponentObject(TDBUnion tdb_object) {
			return null;
		}

		@Override
		public void setModified() {
		}

		@Override
		public boolean hasData(TDBArray tdb_object) {
			return true;
		}

		/**
		 * A step loaded from a report always counts as executed.
		 */
		@Override
		public boolean isExecuted() {
			return true;
		}

		@Override
		public TDBTestData getTestData() {
			return null;
		}

		@Override
		public void setTestData(TDBTestData testdata) {
		}

		@Override
		public void fixAdvancedStubVectors() {
		}
	}
	
	/**
	 * SAX handler that builds the report model. It is an inner class so it can reach the outer
	 * delegate and testSteps map. currentTestCase and currentTestStep track which testcase and
	 * teststep element is open, so nested input and result elements attach to the right step.
	 */
	private class TDBTestobjectXMLModelBuilder extends DefaultHandler {
		
		private TDBDefaultTestObject testObject;
		private TDBDefaultTestCase currentTestCase;
		private TDBDefaultTestStep currentTestStep;
		private boolean isScenario;
		
		private TDBTestobjectXMLModelBuilder() {
			// Scenario mode applies when the module's test type is COMPONENT. In that mode
			// testcases become scenario cases, and teststep, input and result elements are
			// ignored. The outer delegate must already be assigned when this constructor runs.
			isScenario = delegate.getTestObject().getModule().getTestType() == TestType.COMPONENT;
		}
		
		public TestObject getTestObject() {
			return testObject;
		}
		
		public void build(final TestRun testRun) {
			Assert.isNotNull(testRun, "testRun");
			// Parses the run's results file.
			final File file = testRun.getResults();
			build(file);
		}
		
		public void build(final File file) {
			// A null or missing file returns at once and leaves testObject null, so the outer
			// getTestObject() then returns null.
			if (file == null || !file.exists()) return;
			InputStream stream = null;
			
			final TDBConverter converter = delegate.getConverter();
			try {
				// Stops the converter from closing its log file while the parse runs; the finally
				// block turns this back on even if parsing fails.
				if (converter != null) converter.setCloseLogfile(false);
				stream = new FileInputStream(file);
				final SAXParserFactory factory = SAXParserFactory.newInstance();
				// External general and parameter entities are turned off, so the parser does not
				// fetch or expand content from outside the report file.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.newSAXParser().parse(stream, this);
			}
			catch (Throwable t) {
				// Any error is printed and swallowed. The model keeps whatever was built before
				// the failure.
				t.printStackTrace();
				if (stream != null) {
					try {
						stream.close();
					}
					catch (IOException exception) {
						// Ignore
					}
				}
			}
			finally {
				if (converter != null) converter.setCloseLogfile(true);
			}
		}
		
		@Override
		public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
			// The report element creates the test object. Success "ok" means passed, "notok" means
			// failed, and any other value means no verdict.
			if (qName.equals("report")) {
				final String name = XMLHelper.getAttribute("testobject_name", attributes);
				final String success = XMLHelper.getAttribute("success", attributes);
				Boolean successValue = null;
				if (success.equals("ok")) {
					successValue = true;
				}
				else if (success.equals("notok")) {
					successValue = false;
				}
				testObject = new TDBDefaultTestObject(delegate.getTestObject(), name, successValue);
			}
			else if (qName.equals("testcase")) {
				// Every testcase is added to the test object. In scenario mode it does not become
				// currentTestCase, so it can never receive steps.
				final TDBAttributes tdbAttributes = createTDBAttributes(attributes);
				final Set<TestDataState> testDataState = getTestDataState(attributes);
				if (isScenario) {
					testObject.addTestCase(new TDBDefaultScenarioTestCase(tdbAttributes, testObject, testDataState));
				}
				else {
					final boolean isCte = Boolean.valueOf(XMLHelper.getAttribute("cte", attributes));
					currentTestCase = new TDBDefaultTestCase(tdbAttributes, testObject, testDataState, isCte);
					testObject.addTestCase(currentTestCase);
				}
			}
			else if (qName.equals("teststep")) {
				if (isScenario) return;
				final TDBAttributes tdbAttributes = createTDBAttributes(attributes);
				// Steps numbered 0 are skipped. The number is the last dotted part of the id, so
				// "1.0" gives 0. Clearing currentTestStep makes the step's inputs and results
				// ignored, and makes endElement skip serialize().
				if (tdbAttributes.getNumber() == 0) {
					currentTestStep = null;
					return;
				}
				// An empty repeat_count gives 0; for example, "5" gives 5.
				final String rc = XMLHelper.getAttribute("repeat_count", attributes);
				int repeatCount = 0;
				if (!rc.isEmpty()) {
					repeatCount = Integer.parseInt(rc);
				}
				final Set<TestDataState> testDataState = getTestDataState(attributes);
				currentTestStep = new TDBDefaultTestStep(tdbAttributes, TDBTestobjectXMLImpl.this, currentTestCase, testDataState, repeatCount);
				currentTestCase.addTestStep(currentTestStep);
				// Registered by id. A later step with the same id replaces the earlier one in the
				// map but keeps its first insertion position; both stay in the case's step list.
				testSteps.put(currentTestStep.getId(), currentTestStep);
			}
			else if (qName.equals("input")) {
				if (isScenario) return;
				if (currentTestStep == null) return;
				// Inputs flagged evalmacro=1 are skipped.
				if (XMLHelper.getInt("evalmacro", attributes) == 1) return;
				final String name = XMLHelper.getAttribute("name", attributes);
				final boolean isDynamic = "1".equals(XMLHelper.getAttribute("dynamic", attributes));
				// Looked up among IN objects by name. If the name is unknown and the entry is
				// marked dynamic, a dynamic object is created with the size and id from the
				// attributes, registered in the delegate and looked up again.
				TDBInterfaceObject tdbInterface = find(name, IFPass.IN);
				if (tdbInterface == null && isDynamic) {
					final TDBDynamic dynamic = TDBInterfaceObjectFactory.createDynamicObject(
						TDBTestobjectXMLImpl.this,
						DataType.Input,
						delegate.fDynamicsIn,
						name,
						XMLHelper.getInt("size", attributes, 0),
						delegate.getFunction().findId(-1, XMLHelper.getInt("id", attributes), true)
					);
					delegate.addDynamicObject(IFPass.IN, dynamic);
					tdbInterface = find(name, IFPass.IN);
				}
				// A dynamic entry that resolves to an array, union or struct is dropped, so only
				// leaf objects receive values.
				if (isDynamic) {
					if (
						(tdbInterface instanceof TDBArray)
						|| (tdbInterface instanceof TDBUnion)
						|| (tdbInterface instanceof TDBStruct)
					) {
						tdbInterface = null;
					}
				}
				if (tdbInterface != null) {
					String input = XMLHelper.getAttribute("value", attributes);
		
					// Case-insensitive "false (0)" and "true (1)" become "0" and "1" before the
					// text goes into the import row.
					if ("false (0)".equalsIgnoreCase(input)) {
						input = "0";
					}
					else if ("true (1)".equalsIgnoreCase(input)) {
						input = "1";
					}
					input = prepareValue(input, null);
					// An empty or "-" value returns before anything is appended, so the text row
					// and inputObjects stay aligned.
					if (input == null) return;
					// Text and object are appended together, which keeps their positions matched
					// for serialize().
					currentTestStep.inputValues.append(" ").append(input);
					currentTestStep.inputObjects.add(tdbInterface);
				}
			}
			else if (qName.equals("result")) {
				if (isScenario) return;
				if (currentTestStep == null) return;
				if (XMLHelper.getInt("evalmacro", attributes) == 1) return;
				final String name = XMLHelper.getAttribute("name", attributes);
				final boolean isDynamic = "1".equals(XMLHelper.getAttribute("dynamic", attributes));
				// Results follow the same lookup as inputs but use the OUT pass and
				// DataType.Expected.
				TDBInterfaceObject tdbInterface = find(name, IFPass.OUT);
				if (tdbInterface == null && isDynamic) {
					final TDBDynamic dynamic = TDBInterfaceObjectFactory.createDynamicObject(
						TDBTestobjectXMLImpl.this,
						DataType.Expected,
						delegate.fDynamicsOut,
						name,
						XMLHelper.getInt("size", attributes, 0),
						delegate.getFunction().findId(-1, XMLHelper.getInt("id", attributes), true)
					);
					delegate.addDynamicObject(IFPass.OUT, dynamic);
					tdbInterface = find(name, IFPass.OUT);
				}
				if (isDynamic) {
					if (
						(tdbInterface instanceof TDBArray)
						|| (tdbInterface instanceof TDBUnion)
						|| (tdbInterface instanceof TDBStruct)
					) {
						tdbInterface = null;
					}
				}
				if (tdbInterface != null) {
					// The expected value is combined with evaluation_mode by prepareValue; the
					// actual value is stored separately.
					String expected = XMLHelper.getAttribute("expected_value", attributes);
					final String mode = XMLHelper.getAttribute("evaluation_mode", attributes);
					String actual = XMLHelper.getAttribute("actual_value", attributes);
			
					if ("false (0)".equalsIgnoreCase(expected)) {
						expected = "0";
					}
					else if ("true (1)".equalsIgnoreCase(expected)) {
						expected = "1";
					}
					if ("false (0)".equalsIgnoreCase(actual)) {
						actual = "0";
					}
					else if ("true (1)".equalsIgnoreCase(actual)) {
						actual = "1";
					}
					
					String value = prepareValue(expected, mode);
					// Returns before the actual value, verdict and object are added, so all four
					// output lists stay the same length.
					if (value == null) return;
					// Normalize the actual value of boolean objects to 0 or 1
					if (tdbInterface.getInterfaceObject().getType() == IFType.BOOLEAN) {
						// For boolean objects "false" (case-insensitive) and an already normalised
						// "0" become "0"; any other actual value becomes "1".
						if (actual.equalsIgnoreCase("false") || actual.equals("0")) {
							actual = "0";
						}
						else {
							actual = "1";
						}
					}
					currentTestStep.actualValues.add(actual);
			
					final String success = XMLHelper.getAttribute("success", attributes);
					// A null success gives NA, "ok" gives Passed, and any other value, including
					// an empty string, gives Failed.
					final TDBValue.Result result = success == null ? TDBValue.Result.NA : success.equals("ok") ? TDBValue.Result.Passed : TDBValue.Result.Failed;
					currentTestStep.results.add(result);
					currentTestStep.outputValues.append(" ").append(value);
					currentTestStep.outputObjects.add(tdbInterface);
				}
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Closing a testcase clears both current pointers, so no later element can attach to
			// this case or its last step.
			if (qName.equals("testcase")) {
				currentTestCase = null;
				currentTestStep = null;
			}
			else if (qName.equals("teststep")) {
				if (isScenario) return;
				if (currentTestStep == null) return;
				try {
					// Serializing at the end of each teststep moves that step's values out of
					// memory before the next step is parsed. A failure is traced, and the step is
					// still cleared.
					currentTestStep.serialize();
				}
				catch (Exception exception) {
					FileUtilities.trace(new StringBuilder().append(exception.getMessage()).append('\n').toString());
				}
				currentTestStep = null;
			}
		}
		
		/**
		 * Sub-results are read only when the main success is "ok" or "notok", and a non-empty
		 * sub-result other than "ok" counts as failed. For example, success="ok" with
		 * testdata_success="notok" gives {EXECUTED, PASSED, TESTDATA, TESTDATA_FAILED}.
		 */
		private Set<TestDataState> getTestDataState(final Attributes attributes) {
			final Set<TestDataState> testDataState = EnumSet.noneOf(TestDataState.class);
			Boolean successValue = null;
			String success = XMLHelper.getAttribute("success", attributes);
			if ("ok".equals(success)) {
				successValue = true;
			}
			else if ("notok".equals(success)) {
				successValue = false;
			}
			if (successValue != null) {
				testDataState.add(TestDataState.EXECUTED);
				testDataState.add(successValue ? TestDataState.PASSED : TestDataState.FAILED);
				success = XMLHelper.getAttribute("testdata_success", attributes);
				if (!success.isEmpty()) {
					testDataState.add(TestDataState.TESTDATA);
					testDataState.add("ok".equals(success) ? TestDataState.TESTDATA_PASSED : TestDataState.TESTDATA_FAILED);
				}
				success = XMLHelper.getAttribute("calltrace_success", attributes);
				if (!success.isEmpty()) {
					testDataState.add(TestDataState.CALLTRACE);
					testDataState.add("ok".equals(success) ? TestDataState.CALLTRACE_PASSED : TestDataState.CALLTRACE_FAILED);
				}
				success = XMLHelper.getAttribute("evalmacro_success", attributes);
				if (!success.isEmpty()) {
					testDataState.add(TestDataState.EVALMACROS);
					testDataState.add("ok".equals(success) ? TestDataState.EVALMACROS_PASSED : TestDataState.EVALMACROS_FAILED);
				}
			}
			return testDataState;
		}
		
		private TDBAttributes createTDBAttributes(final Attributes attributes) {
			String number = XMLHelper.getAttribute("id", attributes);
			// For example, id "2.3" splits into ["2", "3"] and gives number "3"; an undotted id is
			// used whole.
			final String[] tokens = number.split("\\.");
			// The id may be dotted (e.g. 1.1); its last part is the number
			number = tokens[tokens.length-1];
			final String id = XMLHelper.getAttribute("dbid", attributes);
			// The foreign id defaults to "0" so TDBAttributes can parse it; dbid has no default
			// and falls back to the id counter there.
			final String foreignId = XMLHelper.getAttribute("fdbid", attributes, "0");
			final String name = XMLHelper.getAttribute("name", attributes);
			final String comment = XMLHelper.getAttribute("comment", attributes);
			final String description = XMLHelper.getAttribute("description", attributes);
			final String specification = XMLHelper.getAttribute("specification", attributes);
			return new TDBAttributes(id, foreignId, number, name, comment, description, specification);
		}
		
		/**
		 * Combines an expected value with its evaluation mode into import-row text and returns
		 * null when nothing should be stored. Examples: ("5", "") gives "5"; ("5", "--") gives
		 * "5"; ("5", "<=") gives "<= 5"; ("-", null) gives null.
		 */
		private String prepareValue(final String expected, final String mode) {
			String value;

			if (mode == null || mode.isEmpty()) {
				value = expected;
			}

			// A mode starting with '\u00b1' follows the value
			else if (mode.startsWith("\u00b1")) {
				value = String.format("%s %s", expected, mode);
			}

			// A mode starting with "--" is dropped
			else if (mode.startsWith("--")) {
				value = expected;
			}
			
			// Any other mode precedes the value
			else {
				value = String.format("%s %s", mode, expected);
			}

			// The value may be empty or "-". Skip this output in this case.
			if (value.isEmpty() || value.equals("-")) return null;
			return value;
		}
	}
	
	/**
	 * The delegate owns the interface and dynamic objects; modelBuilder holds the built test
	 * object; testSteps maps step id to step in document order; currentTestStep is set by
	 * setTestStep and returned by getTestdataProvider.
	 */
	private final TDBTestobjectImpl delegate;
	private final TDBTestobjectXMLModelBuilder modelBuilder;
	private final Map<Long, TDBDefaultTestStep> testSteps;
	private TDBDefaultTestStep currentTestStep;
	
	/**
	 * Opens the interface from the run's report file. A null result is turned into an exception so
	 * that both failure paths end in a trace and a RuntimeException. testSteps and delegate are
	 * created before the builder, which uses both while parsing.
	 */
	TDBTestobjectXMLImpl(final TestRun testRun) {
		final TestObject testObject = testRun.getTestObject();
		IDBFunction function = null;
		
		final String reportFile = testRun.getResults().getAbsolutePath();
		
		try {
			function = IDBDatabaseFactory.getInstance().openReport(testObject.getModule(), reportFile);
			if (function == null) throw new NullPointerException();
		}
		catch (Exception exception) {
			exception.printStackTrace();
		}
		
		if (function == null) {
			FileUtilities.trace(String.format("IDB: Failed to load test object `%s` from report file %s\n", testObject.getName(), reportFile));
			throw new RuntimeException("Failed to load test object");
		}
		
		testSteps = new LinkedHashMap<>();
		delegate = new TDBTestobjectImpl(testObject, function, false);
		delegate.find((String) null, (IFPass) null);
		
		modelBuilder = new TDBTestobjectXMLModelBuilder();
		modelBuilder.build(testRun);
	}
	
	/**
	 * Opens the interface from the test object and parses the given XML file. An open failure is
	 * logged to the plugin log, and a null function then causes a RuntimeException. A missing XML
	 * file leaves the model empty.
	 */
	TDBTestobjectXMLImpl(final TestObject testObject, final File xmlFile) {
		IDBFunction function = null;
		
		try {
			function = IDBDatabaseFactory.getInstance().openTestObject(testObject);
		}
		catch (Exception exception) {
			final Status error = new Status(
				IStatus.ERROR,
				"com.obbebex.tessy.tdb",
				new StringBuilder().append("Failed to load test object `").append(testObject.getName()).append("`").toString(),
				exception
			);
			Activator.getDefault().getLog().log(error);
		}
		
		if (function == null) {
			FileUtilities.trace("IDB: Failed to load test object `%s`\n", testObject.getName());
			throw new RuntimeException("Failed to load test object");
		}
		
		testSteps = new LinkedHashMap<>();
		delegate = new TDBTestobjectImpl(testObject, function, false);
		delegate.find((String) null, (IFPass) null);
		
		modelBuilder = new TDBTestobjectXMLModelBuilder();
		modelBuilder.build(xmlFile);
	}

	/**
	 * Editing operations in this class do nothing or return empty results, because a report-based
	 * model cannot be changed.
	 */
	@Override
	public void addPointer(TDBPointer pointer) {
	}

	@Override
	public TDBDynamic[] createDynamicObject(
		TDBInterfaceObject parent,
		String name,
		int size,
		TDBTestdataProvider testdataProvider
	) {
		return new TDBDynamic[0];
	}

	@Override
	public void deleteDynamicObject(TDBDynamic object, IProgressMonitor monitor) {
	}

	/**
	 * Interface lookups and collections are answered by the delegate.
	 */
	@Override
	public TDBInterfaceObject find(String name, IFPass pass) {
		return delegate.find(name, pass);
	}

	@Override
	public List<TDBDynamic> getDynamicObjects(IFPass pass) {
		return delegate.getDynamicObjects(pass);
	}

	@Override
	public IDBFunction getFunction() {
		return delegate.getFunction();
	}

	@Override
	public Collection<? extends TDBObject> getInputs() {
		return delegate.getInputs();
	}

	@Override
	public Collection<? extends TDBObject> getOther() {
		return delegate.getOther();
	}

	@Override
	public Collection<? extends TDBObject> getOutputs() {
		return delegate.getOutputs();
	}

	@Override
	public List<TDBInterfaceObject> getVariables(IFPass pass) {
		return delegate.getVariables(pass);
	}

	@Override
	public List<String> getDynamicObjectNames() {
		return delegate.getDynamicObjectNames();
	}

	@Override
	public List<TDBInterfaceObject> getTestStepInterface() {
		return delegate.getTestStepInterface();
	}

	@Override
	public void traverse(TDBNodeVisitor visitor) {
		delegate.traverse(visitor);
	}

	@Override
	public void setInterfaceChanged() {
	}

	@Override
	public Map<PlotParameter, File[]> getPlotValues(
		final Plot plot, 
		TestItem<?> testItem,
		IProgressMonitor monitor
	) {
		// Only cases and steps built here have stored values, so any other TestCase or TestStep
		// implementation gets null. Other items go to the base implementation.
		if (testItem instanceof TestCase && !(testItem instanceof TDBDefaultTestCase)) {
			return null;
		}
		if (testItem instanceof TestStep && !(testItem instanceof TDBDefaultTestStep)) {
			return null;
		}
		return super.getPlotValues(plot, testItem, monitor);
	}
	
	@Override
	protected TDBValue getPlotValue(
		TDBTestobjectImpl.PlotVariable plotVariable,
		TDBInterfaceObject tdbObject,
		TestStep teststep
	) {
		// Reads the plotted value from the step's stored inputs or outputs, which may reload them
		// from the temporary file.
		if (!(teststep instanceof TDBDefaultTestStep)) return null;
		return ((TDBDefaultTestStep) teststep).getValue(tdbObject);
	}

	@Override
	public TestObject getTestObject() {
		// Null when the report file was missing or no report element was parsed.
		return modelBuilder.getTestObject();
	}

	@Override
	public TDBTestStep getTestStep(TestStep teststep) {
		// The cast throws ClassCastException for steps that were not built from this report.
		return (TDBDefaultTestStep) teststep;
	}

	@Override
	public TDBTestdataProvider getTestdataProvider() {
		// Returns the step last passed to setTestStep, or null before any call.
		return currentTestStep;
	}

	@Override
	public TDBTestStep insertTestStep(TestStep teststep, int number, boolean force) {
		return null;
	}

	@Override
	public void invalidateTestData() {
	}

	@Override
	public void invalidateTestData(TestStep teststep) {	
	}

	@Override
	public long nextId() {
		return delegate.nextId();
	}
	
	@Override
	public void resetId() {
		delegate.resetId();
	}

	@Override
	public void save(IProgressMonitor monitor) {
	}

	@Override
	public void saveActual() {
	}

	@Override
	public TDBTestStep setTestStep(TestStep teststep) {
		// Only steps built from this report can be set; any other TestStep fails the cast.
		currentTestStep = (TDBDefaultTestStep) teststep;
		return currentTestStep;
	}

	@Override
	public TDBTestStep setTestStep(TestStep teststep, Collection<TDBDynamic> inputs, Collection<TDBDynamic> outputs) {
		return null;
	}

	@Override
	public void removeTestStep(TDBTestStep tdbTestStep) {
	}

	@Override
	public void removeTestStep(TestStep teststep) {
	}

	@Override
	public ITestDatabase connect() {
		return null;
	}

	@Override
	public void disconnect() {
	}
	
	@Override
	public TDBConverter getConverter() {
		// Returns null even though the builder uses the delegate's converter during parsing.
		return null;
	}

	@Override
	public void convert(Map<TestItem<?>, TestItem<?>> testItems) {
	}

	@Override
	public Set<Integer> getDefineIds() {
		return Collections.emptySet();
	}

	@Override
	public void addDefineId(int define) {
	}

	@Override
	public void removeDefineId(int define) {
	}

	@Override
	public List<TDBTestStep> getTestStepList() {
		// Returns a fresh list in document order, holding one step per distinct id.
		return new ArrayList<>(testSteps.values());
	}

	@Override
	public void convertScenarioTestdata(List<TestStep[]> timesteps) {
	}

	@Override
	public TDBInterfaceObject[] createSyntheticVariable(
		String className,
		String elementName
	) {
		return new TDBInterfaceObject[0];
	}

	@Override
	public void createAdvancedStubfunction(IDBFunction function) {
	}

	@Override
	public TDBTestStep getTestStep(long teststepId) {
		// Returns null for an id that no parsed step carried.
		return testSteps.get(teststepId);
	}
	
	public void shutdown() {
	}
	
	@Override
	public ITestDatabase getTestDatabase() {
		return null;
	}
}
