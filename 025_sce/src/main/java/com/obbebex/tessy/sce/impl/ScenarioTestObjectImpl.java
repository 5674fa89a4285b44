/*
 * Wraps an existing TestObject so that it can be handed around as a ScenarioTestObject. Nearly
 * every call, including the attribute list operations, state setters, persistence, locking and
 * test run handling, is forwarded unchanged to the wrapped object. The scenario parts are handled
 * here instead: addScenario stores a Scenario and builds a one-element test case list whose entry
 * reads its id, name, steps, number and item type from that scenario, and getTestCaseList and
 * getScenario return what addScenario stored. getTestItemType answers SCENARIO on its own, and
 * copyObject, moveObject and reorderChildren throw instead of forwarding. Until addScenario has
 * been called, getTestCaseList and getScenario return null.
 */
package com.obbebex.tessy.sce.impl;

import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.note.api.Note;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.AttributeList;
import com.obbebex.tessy.model.attributes.AttributeProvider;
import com.obbebex.tessy.model.attributes.AttributeSet;
import com.obbebex.tessy.model.common.api.AttributedObject;
import com.obbebex.tessy.model.common.api.DefaultTestCase;
import com.obbebex.tessy.model.common.api.DropType;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestExecutionState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestItemGroup;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestObjectState;
import com.obbebex.tessy.model.common.api.TestResult;
import com.obbebex.tessy.model.common.api.TestRun;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.persistence.api.ITestObjectDAO;
import com.obbebex.tessy.model.proxy.api.IteProxyObject;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.api.ScenarioTestObject;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * represents a scenario test object - delegates to a wrapped test object and
 * exposes a single scenario as its test case
 */
public class ScenarioTestObjectImpl implements ScenarioTestObject {

  /**
   * The wrapped object that receives every forwarded call; set once by the constructor and handed
   * out as is by getDelegatedTestObject. If it is null, each forwarding method fails with a
   * NullPointerException on its first use.
   */
  private TestObject delegateTestObject;

  /**
   * Scenario passed to the latest addScenario call; null until that call.
   */
  private Scenario scenario;
  /**
   * One-element list built by addScenario. It is kept apart from the delegate's own test items, so
   * cases created, inserted or removed through the delegate are never added to or taken from this
   * list.
   */
  private List<TestItem<?>> testcases;

  /**
   * The drag-and-drop decision is made entirely by the delegate; the wrapper's scenario plays no
   * part in it.
   */
  public @Override DropType accept(TessyTreeItem drag) {
    return delegateTestObject.accept(drag);
  }

  /**
   * The new case is created in the delegate only; the list returned by getTestCaseList is not
   * updated by this call.
   */
  public @Override ScenarioTestCase createScenarioTestCase(String name) {
    return delegateTestObject.createScenarioTestCase(name);
  }

  public @Override String getCustomData() {
    return delegateTestObject.getCustomData();
  }

  /**
   * Returns whatever the delegate reports as its test object, not the delegate itself;
   * getDelegatedTestObject is the way to reach the wrapped instance.
   */
  public @Override TestObject getTestObject() {
    return delegateTestObject.getTestObject();
  }

  public @Override TestObject.Type getType() {
    return delegateTestObject.getType();
  }

  public @Override ScenarioTestCase insertScenarioTestCase(String name) {
    return delegateTestObject.insertScenarioTestCase(name);
  }

  /**
   * Removal happens in the delegate only; the synthetic case held in testcases stays where it is.
   */
  public @Override void removeScenarioTestCase(ScenarioTestCase scenarioTestCase) {
    delegateTestObject.removeScenarioTestCase(scenarioTestCase);
  }

  public @Override void setCustomData(String data) {
    delegateTestObject.setCustomData(data);
  }

  /**
   * Stores the delegate without any check. The scenario and testcases fields stay null until
   * addScenario runs, so callers must call addScenario before relying on getTestCaseList or
   * getScenario.
   */
  public ScenarioTestObjectImpl(TestObject delegateTestObject) {
    this.delegateTestObject = delegateTestObject;
  }

  /**
   * This and the other list-style attribute methods work on the delegate's attribute list, so
   * indexes, sizes and iteration order are those of the delegate; the wrapper keeps no attributes
   * of its own.
   */
  public @Override boolean add(Attribute<?> e) {
    return delegateTestObject.add(e);
  }

  public @Override void add(int index, Attribute<?> element) {
    delegateTestObject.add(index, element);

  }

  public @Override boolean addAll(Collection<? extends Attribute<?>> c) {
    return delegateTestObject.addAll(c);
  }

  public @Override boolean addAll(int index, Collection<? extends Attribute<?>> c) {
    return delegateTestObject.addAll(index, c);
  }

  public @Override void addAttribute(Attribute<?> attribute) {
    delegateTestObject.addAttribute(attribute);

  }

  public @Override void addTestItem(TestItem<?> testitem) {
    delegateTestObject.addTestItem(testitem);
  }

  public @Override void assign(AttributeProvider attributeProvider) {
    delegateTestObject.assign(attributeProvider);

  }

  public @Override void assign(AttributeSet attributeSet) {
    delegateTestObject.assign(attributeSet);

  }

  public @Override void assignForeignId(long foreignId) {
    delegateTestObject.assignForeignId(foreignId);
  }

  public @Override void clear() {
    delegateTestObject.clear();
  }

  public @Override String collapse(String filename) {
    return delegateTestObject.collapse(filename);
  }

  public @Override String collapse(String filename, int flags) {
    return delegateTestObject.collapse(filename, flags);
  }

  public @Override String collapse(String filename, String... attributes) {
    return delegateTestObject.collapse(filename, attributes);
  }

  /**
   * Commits only what the delegate holds; the scenario and the test case list built by addScenario
   * are not passed to it.
   */
  public @Override void commit() {
    delegateTestObject.commit();
  }

  public @Override boolean contains(Object o) {
    return delegateTestObject.contains(o);
  }

  public @Override boolean containsAll(Collection<?> c) {
    return delegateTestObject.containsAll(c);
  }

  /**
   * The returned copy is whatever the delegate produces under the given parent; this wrapper's
   * scenario is not handed along.
   */
  public @Override Object copy(TessyTreeItem parent, IServletProgress progress) {
    return delegateTestObject.copy(parent, progress);
  }

  /**
   * Unlike moveObject, which throws, this overload forwards the move to the delegate together with
   * the progress object.
   */
  public @Override void move(TessyTreeItem parent, IServletProgress progress) {
    delegateTestObject.move(parent, progress);
  }

  public @Override void fixCTEFileAttribute() {
    delegateTestObject.fixCTEFileAttribute();
  }

  public @Override TestItemGroup createFolder(String name) {
    return delegateTestObject.createFolder(name);
  }

  public @Override TestCase createTestCase(String name, Set<TestItemType> type) {
    return delegateTestObject.createTestCase(name, type);
  }

  public @Override TestResult createTestResult() {
    return delegateTestObject.createTestResult();
  }

  public @Override TestRun createTestRun(String name) {
    return delegateTestObject.createTestRun(name);
  }

  public @Override void deassign() {
    delegateTestObject.deassign();
  }

  /**
   * Equality is decided by the delegate with o passed through unchanged; together with hashCode,
   * which also forwards, the wrapper hashes exactly like its delegate.
   */
  public @Override boolean equals(Object o) {
    return delegateTestObject.equals(o);
  }

  public @Override String expand(String key, String... attributes) {
    return delegateTestObject.expand(key, attributes);
  }

  public @Override String expand(String key) {
    return delegateTestObject.expand(key);
  }

  public @Override Attribute<?> get(int index) {
    return delegateTestObject.get(index);
  }

  public @Override Attribute<?> getAttribute(String name) {
    return delegateTestObject.getAttribute(name);
  }

  public @Override AttributeList getAttributeList() {
    return delegateTestObject.getAttributeList();
  }

  /**
   * Lookups with a default leave the fallback rule to the delegate; the wrapper neither checks the
   * key nor substitutes a default itself.
   */
  public @Override Boolean getBoolean(String key, Boolean defaultValue) {
    return delegateTestObject.getBoolean(key, defaultValue);
  }

  public @Override Boolean getBoolean(String key) {
    return delegateTestObject.getBoolean(key);
  }

  /**
   * Children come from the delegate's tree. The synthetic scenario case is not added as a child
   * anywhere in this class, so this count can differ from the size of getTestCaseList.
   */
  public @Override int getChildCount() {
    return delegateTestObject.getChildCount();
  }

  public @Override List<TessyTreeItem> getChilds() {
    return delegateTestObject.getChilds();
  }

  public @Override String getComment() {
    return delegateTestObject.getComment();
  }

  public @Override File getDatabaseFolder() {
    return delegateTestObject.getDatabaseFolder();
  }

  public @Override File getDataFile() {
    return delegateTestObject.getDataFile();
  }

  public @Override String getDescription() {
    return delegateTestObject.getDescription();
  }

  public @Override File getEvaluationResultFile() {
    return delegateTestObject.getEvaluationResultFile();
  }

  public @Override File getFile(String key, File defaultValue) {
    return delegateTestObject.getFile(key, defaultValue);
  }

  public @Override File getFile(String key) {
    return delegateTestObject.getFile(key);
  }

  public @Override String getFilename(String key, String defaultValue) {
    return delegateTestObject.getFilename(key, defaultValue);
  }

  public @Override String getFilename(String key) {
    return delegateTestObject.getFilename(key);
  }

  public @Override long getForeignId() {
    return delegateTestObject.getForeignId();
  }

  /**
   * Reports the delegate's id, whereas the synthetic test case built by addScenario reports the
   * scenario's id.
   */
  public @Override long getId() {
    return delegateTestObject.getId();
  }

  public @Override Long getInteger(String key, Long defaultValue) {
    return delegateTestObject.getInteger(key, defaultValue);
  }

  public @Override Long getInteger(String key) {
    return delegateTestObject.getInteger(key);
  }

  public @Override long getITEId() {
    return delegateTestObject.getITEId();
  }

  public @Override IteProxyObject<?> getIteProxy() {
    return delegateTestObject.getIteProxy();
  }

  public @Override Set<TessyObject.ITEState> getITEState() {
    return delegateTestObject.getITEState();
  }

  public @Override Module getModule() {
    return delegateTestObject.getModule();
  }

  public @Override String getName() {
    return delegateTestObject.getName();
  }

  public @Override long getNextTestItemId() {
    return delegateTestObject.getNextTestItemId();
  }

  public @Override TessyObject.OperationMode getOperationMode() {
    return delegateTestObject.getOperationMode();
  }

  /**
   * The wrapper holds no parent of its own; tree position is entirely the delegate's.
   */
  public @Override TessyTreeItem getParent() {
    return delegateTestObject.getParent();
  }

  public @Override AttributeProvider getParentProvider() {
    return delegateTestObject.getParentProvider();
  }

  public @Override ITestObjectDAO getPersistanceObject() {
    return delegateTestObject.getPersistanceObject();
  }

  public @Override Project getProject() {
    return delegateTestObject.getProject();
  }

  public @Override List<AttributeProvider> getProviderChildren() {
    return delegateTestObject.getProviderChildren();
  }

  public @Override Double getReal(String key, Double defaultValue) {
    return delegateTestObject.getReal(key, defaultValue);
  }

  public @Override Double getReal(String key) {
    return delegateTestObject.getReal(key);
  }

  public @Override String getSpecification() {
    return delegateTestObject.getSpecification();
  }

  public @Override String getString(String key, String defaultValue) {
    return delegateTestObject.getString(key, defaultValue);
  }

  public @Override String getString(String key) {
    return delegateTestObject.getString(key);
  }

  /**
   * Returns the list built by addScenario rather than anything from the delegate: null before the
   * first addScenario call, and afterwards an ArrayList holding one entry. The field itself is
   * handed out, so changes a caller makes to it are visible to later callers.
   */
  public @Override List<TestItem<?>> getTestCaseList() {
    return testcases;
  }

  // the scenario is exposed as the only test case of this object
  public @Override void addScenario(Scenario scenario) {

    // A fresh list replaces any earlier one on each call, so after two calls only the second
    // scenario's case is held here; callers still holding the old list keep its stale single
    // entry.
    testcases = new ArrayList<TestItem<?>>();

    // The anonymous DefaultTestCase refers to the parameter scenario, which shadows the field, and
    // reads it each time one of its getters runs, so values are not copied at this point. Methods
    // not overridden here keep the behaviour inherited from DefaultTestCase.
    testcases.add(new DefaultTestCase() {

      public @Override long getId() {
        return scenario.getId();
      }

      public @Override long getForeignId() {
        return scenario.getForeignId();
      }

      public @Override String getName() {
        return scenario.getName();
      }

      public @Override List<TestStep> getTestStepList() {
        return scenario.getTestStepList();
      }

      // Maps the scenario's getTestcaseNumber onto the test case's getTestCaseNumber, so the
      // case's number is always the scenario's own.
      public @Override int getTestCaseNumber() {
        return scenario.getTestcaseNumber();
      }

      public @Override Set<TestItemType> getTestItemType() {
        return scenario.getTestItemType();
      }

    });

    // Assigned after the list is built, so once the method returns both fields describe the same
    // scenario. A null scenario is accepted without a check; the failure shows up only when a
    // getter of the synthetic case is called.
    this.scenario = scenario;

  }

  @Override
  public Scenario getScenario() {
    // Null until addScenario has run; after that, the scenario from the latest call.
    return scenario;
  }

  public @Override Set<TestDataState> getTestDataState() {
    return delegateTestObject.getTestDataState();
  }

  public @Override Set<TestExecutionState> getTestExceutionState() {
    return delegateTestObject.getTestExceutionState();
  }

  /**
   * Forwards to the delegate, unlike getTestCaseList, so this returns the wrapped object's own
   * items and not the list built by addScenario.
   */
  public @Override List<? extends TestItem<?>> getTestItems() {
    return delegateTestObject.getTestItems();
  }

  /**
   * Ignores the delegate and answers with a newly created set holding only SCENARIO, so a caller
   * that changes the returned set does not affect later calls.
   */
  public Set<TestItemType> getTestItemType() {
    return EnumSet.of(TestItemType.SCENARIO);
  }

  public @Override Set<TestObjectState> getTestObjectState() {
    return delegateTestObject.getTestObjectState();
  }

  public @Override TestResult getTestResult() {
    return delegateTestObject.getTestResult();
  }

  public @Override List<TestRun> getTestRuns() {
    return delegateTestObject.getTestRuns();
  }

  public @Override long getTimeStamp() {
    return delegateTestObject.getTimeStamp();
  }

  public @Override URL getURL(String key, URL defaultValue) {
    return delegateTestObject.getURL(key, defaultValue);
  }

  public @Override URL getURL(String key) {
    return delegateTestObject.getURL(key);
  }

  public @Override Object getValue(String key, Object defaultValue) {
    return delegateTestObject.getValue(key, defaultValue);
  }

  public @Override Object getValue(String key) {
    return delegateTestObject.getValue(key);
  }

  public @Override File getWorkingFolder() {
    return delegateTestObject.getWorkingFolder();
  }

  public @Override boolean hasChilds() {
    return delegateTestObject.hasChilds();
  }

  /**
   * Forwarding keeps hashCode consistent with the forwarding equals above.
   */
  public @Override int hashCode() {
    return delegateTestObject.hashCode();
  }

  public @Override int indexOf(Object o) {
    return delegateTestObject.indexOf(o);
  }

  public @Override TestCase insertTestCase(String name, Set<TestItemType> type) {
    return delegateTestObject.insertTestCase(name, type);
  }

  public @Override boolean isEmpty() {
    return delegateTestObject.isEmpty();
  }

  public @Override boolean isLeaf() {
    return delegateTestObject.isLeaf();
  }

  public @Override boolean isSuspicious() {
    return delegateTestObject.isSuspicious();
  }

  public @Override Iterator<Attribute<?>> iterator() {
    return delegateTestObject.iterator();
  }

  public @Override int lastIndexOf(Object o) {
    return delegateTestObject.lastIndexOf(o);
  }

  public @Override ListIterator<Attribute<?>> listIterator() {
    return delegateTestObject.listIterator();
  }

  public @Override ListIterator<Attribute<?>> listIterator(int index) {
    return delegateTestObject.listIterator(index);
  }

  /**
   * Persists the delegate only; nothing held by the wrapper is written.
   */
  public @Override void persist() {
    delegateTestObject.persist();

  }

  /**
   * Execution preparation happens in the delegate; the scenario is not consulted.
   */
  public @Override void prepareExecution(Set<TestExecutionState> states) {
    delegateTestObject.prepareExecution(states);
  }

  public @Override Attribute<?> remove(int index) {
    return delegateTestObject.remove(index);
  }

  public @Override boolean remove(Object o) {
    return delegateTestObject.remove(o);
  }

  public @Override boolean removeAll(Collection<?> c) {
    return delegateTestObject.removeAll(c);
  }

  public @Override void removeAttribute(String name) {
    delegateTestObject.removeAttribute(name);

  }

  public @Override TessyTreeItem removeChild(TessyTreeItem child) {
    return delegateTestObject.removeChild(child);
  }

  public @Override void removeFolder(TestItemGroup folder) {
    delegateTestObject.removeFolder(folder);
  }

  public @Override void removeTestCase(TestCase testCase) {
    delegateTestObject.removeTestCase(testCase);
  }

  public @Override void removeTestDataState(TestDataState... states) {
    delegateTestObject.removeTestDataState(states);
  }

  public @Override void removeTestExecutionState(Set<TestExecutionState> states) {
    delegateTestObject.removeTestExecutionState(states);
  }

  public @Override void removeTestExecutionState(TestExecutionState... state) {
    delegateTestObject.removeTestExecutionState(state);
  }

  public @Override void removeTestItem(TestItem<?> testitem) {
    delegateTestObject.removeTestItem(testitem);
  }

  public @Override void removeTestObjectState(TestObjectState... state) {
    delegateTestObject.removeTestObjectState(state);
  }

  public @Override boolean retainAll(Collection<?> c) {
    return delegateTestObject.retainAll(c);
  }

  public @Override void save() {
    delegateTestObject.save();
  }

  public @Override Attribute<?> set(int index, Attribute<?> element) {
    return delegateTestObject.set(index, element);
  }

  public @Override void setBoolean(String key, Boolean value) {
    delegateTestObject.setBoolean(key, value);
  }

  public @Override void setComment(String comment) {
    delegateTestObject.setComment(comment);
  }

  public @Override void setDescription(String description) {
    delegateTestObject.setDescription(description);
  }

  public @Override void setEvaluated() {
    delegateTestObject.setEvaluated();
  }

  public @Override void setExecuted(TestDataState... states) {
    delegateTestObject.setExecuted(states);
  }

  public @Override void setFile(String key, File file) {
    delegateTestObject.setFile(key, file);
  }

  public @Override void setFilename(String key, String value) {
    delegateTestObject.setFilename(key, value);
  }

  public @Override void setFolder(String key, File file) {
    delegateTestObject.setFolder(key, file);
  }

  public @Override void setFoldername(String key, String value) {
    delegateTestObject.setFoldername(key, value);
  }

  public @Override void setInteger(String key, Long value) {
    delegateTestObject.setInteger(key, value);
  }

  public @Override void setITEState(Set<TessyObject.ITEState> state) {
    delegateTestObject.setITEState(state);
  }

  public @Override void setName(String name) {
    delegateTestObject.setName(name);
  }

  public @Override void setOperationMode(TessyObject.OperationMode mode) {
    delegateTestObject.setOperationMode(mode);
  }

  /**
   * The wrapper keeps no parent of its own, so getParent reflects the new parent as soon as the
   * delegate does.
   */
  public @Override void setParent(TessyTreeItem parent) {
    delegateTestObject.setParent(parent);
  }

  public @Override void setReal(String key, Double value) {
    delegateTestObject.setReal(key, value);
  }

  public @Override void setSpecification(String specification) {
    delegateTestObject.setSpecification(specification);
  }

  public @Override void setString(String key, String value) {
    delegateTestObject.setString(key, value);
  }

  public @Override void setTestDataChanged(TestDataState... states) {
    delegateTestObject.setTestDataChanged(states);
  }

  public @Override void setTestDataState(Set<TestDataState> state) {
    delegateTestObject.setTestDataState(state);
  }

  public @Override void setTestDataState(TestDataState... states) {
    delegateTestObject.setTestDataState(states);
  }

  public @Override void setTestExecutionState(Set<TestExecutionState> set) {
    delegateTestObject.setTestExecutionState(set);
  }

  public @Override void setTestExecutionState(TestExecutionState... state) {
    delegateTestObject.setTestExecutionState(state);
  }

  public @Override void setTestObjectState(Set<TestObjectState> set) {
    delegateTestObject.setTestObjectState(set);
  }

  public @Override void setTestObjectState(TestObjectState... state) {
    delegateTestObject.setTestObjectState(state);
  }

  public @Override void setURL(String key, URL value) {
    delegateTestObject.setURL(key, value);
  }

  public @Override void setFlag(String key, Attribute.Flag flag) {
    delegateTestObject.setFlag(key, flag);
  }

  public @Override void clearFlag(String key, Attribute.Flag flag) {
    delegateTestObject.clearFlag(key, flag);
  }

  public @Override void setValue(String key, Object value) {
    delegateTestObject.setValue(key, value);
  }

  public @Override int size() {
    return delegateTestObject.size();
  }

  public @Override List<Attribute<?>> subList(int fromIndex, int toIndex) {
    return delegateTestObject.subList(fromIndex, toIndex);
  }

  public @Override Object[] toArray() {
    return delegateTestObject.toArray();
  }

  public @Override <T> T[] toArray(T[] array) {
    return delegateTestObject.toArray(array);
  }

  /**
   * Returns the wrapped instance itself, whereas getTestObject asks the delegate for its own test
   * object.
   */
  @Override
  public TestObject getDelegatedTestObject() {
    return delegateTestObject;
  }

  @Override
  public void removeTestDataState(Set<TestDataState> states) {
    delegateTestObject.removeTestDataState(states);

  }

  /**
   * MissingRightException from the delegate propagates unchanged; the wrapper adds no rights check
   * of its own.
   */
  @Override
  public void removeTestRun(TestRun testRun) throws MissingRightException {
    delegateTestObject.removeTestRun(testRun);

  }

  @Override
  public void setTestRunInvalid(TestRun testRun, boolean invalid)
      throws MissingRightException {
    delegateTestObject.setTestRunInvalid(testRun, invalid);

  }

  /**
   * Active test run state lives only in the delegate, so getActiveTestRun, setActiveTestRun and
   * showActiveTestRun all act on the same state as direct calls on the wrapped object.
   */
  @Override
  public TestRun getActiveTestRun() {
    return delegateTestObject.getActiveTestRun();
  }

  @Override
  public void setActiveTestRun(TestRun testRun) {
    delegateTestObject.setActiveTestRun(testRun);

  }

  @Override
  public void showActiveTestRun() throws MissingRightException {
    delegateTestObject.showActiveTestRun();

  }

  /**
   * Lock state lives only in the delegate, so getLocked, lock and unlock here see and change the
   * same state as direct calls on the wrapped object.
   */
  @Override
  public boolean getLocked() {
    return delegateTestObject.getLocked();
  }

  @Override
  public void lock() {
    delegateTestObject.lock();

  }

  @Override
  public void unlock() {
    delegateTestObject.unlock();
  }

  /**
   * Throws a RuntimeException on every call instead of forwarding; copy(parent, progress) is the
   * overload that reaches the delegate.
   */
  public AttributedObject copyObject(
      AttributedObject parent) {
    throw new RuntimeException("operation not supported");
  }

  /**
   * Throws a RuntimeException on every call; move(parent, progress) is the overload that forwards
   * to the delegate.
   */
  public void moveObject(AttributedObject parent) {
    throw new RuntimeException("operation not supported");

  }

  @Override
  public boolean isReadOnly() {
    // Reads the read-only answer from the object returned by getTestObject, which is the
    // delegate's own getTestObject result rather than the delegate itself.
    return getTestObject().isReadOnly();
  }

  @Override
  public void updateAllLinks() {
    delegateTestObject.updateAllLinks();

  }

  /**
   * Throws a RuntimeException on every call, so the order of children cannot be changed through
   * this wrapper.
   */
  public void reorderChildren(List<? extends TestItem<?>> children) {
    throw new RuntimeException("operation not supported");

  }

  @Override
  public boolean hasUncommittedRequirementLinks() {
    return delegateTestObject.hasUncommittedRequirementLinks();
  }

  @Override
  public List<String> getUncommittedRequirementLinks() {
    return delegateTestObject.getUncommittedRequirementLinks();
  }

  /**
   * Resets only the delegate; the scenario and the test case list set by addScenario stay as they
   * were.
   */
  @Override
  public void reset() {
    delegateTestObject.reset();

  }

  @Override
  public TessyTreeItem getChildById(long id) {
    return delegateTestObject.getChildById(id);
  }

  @Override
  public TessyTreeItem getChildByForeignId(long id) {
    return delegateTestObject.getChildByForeignId(id);
  }

  /**
   * Renumbers only the delegate's cases; the synthetic case still reports whatever number the
   * scenario gives.
   */
  @Override
  public void resetTestCaseNumbers() {
    delegateTestObject.resetTestCaseNumbers();

  }

  @Override
  public void evaluate() {
    delegateTestObject.evaluate();

  }

  @Override
  public List<? extends Note> getNotes() {
    return delegateTestObject.getNotes();
  }

  @Override
  public List<? extends Note> getDeletedNotes() {
    return delegateTestObject.getDeletedNotes();
  }

  /**
   * Note creation is done by the delegate, and a MissingRightException it raises reaches the
   * caller unchanged.
   */
  @Override
  public Note createNote() throws MissingRightException {
    return delegateTestObject.createNote();
  }

  @Override
  public Note generateNote() throws MissingRightException {
    return delegateTestObject.generateNote();
  }

  @Override
  public long getElementId() {
    return delegateTestObject.getElementId();
  }

  @Override
  public long getProjectId() {
    return delegateTestObject.getProjectId();
  }

  @Override
  public String getIdPath() {
    return delegateTestObject.getIdPath();
  }

  /**
   * hasTestSpecification, getTestSpecifiation and removeTestSpecifiation all forward, so they
   * answer from and change the same specification held by the delegate.
   */
  @Override
  public boolean hasTestSpecification() {
    return delegateTestObject.hasTestSpecification();
  }

  @Override
  public File getTestSpecifiation() {
    return delegateTestObject.getTestSpecifiation();
  }

  @Override
  public void removeTestSpecifiation() {
    delegateTestObject.removeTestSpecifiation();

  }

  /**
   * Both setTestSpecification overloads forward to the delegate's matching overload, which Java
   * selects at compile time by the argument's static type.
   */
  @Override
  public void setTestSpecification(File cte_file) {
    delegateTestObject.setTestSpecification(cte_file);

  }

  @Override
  public void setTestSpecification(TestObject testobject) {
    delegateTestObject.setTestSpecification(testobject);

  }

}
