/*
 * Gives an empty, read-only test object that also answers attribute-provider calls and
 * java.util.List calls over attributes. Each query gives a fixed answer: null for objects, 0 or
 * false for numbers and flags, immutable empty collections, NORMAL as type, NONE as operation
 * mode, and the object itself as its own test object. Mutators, persistence calls and state
 * changes do nothing, so nothing set is read back. Attribute getters that take a default return
 * that default, and collapse and expand return their input unchanged. Unlike the silent mutators,
 * the two test specification setters and the remover throw.
 */
package com.obbebex.tessy.model.common.api;

import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.note.api.Note;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.AttributeList;
import com.obbebex.tessy.model.attributes.AttributeProvider;
import com.obbebex.tessy.model.attributes.AttributeSet;
import com.obbebex.tessy.model.persistence.api.ITestObjectDAO;
import com.obbebex.tessy.model.proxy.api.IteProxyObject;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * The List-style methods below (add, get, size, iterator and the rest) treat the object as an
 * attribute list that is always empty.
 */
public class DefaultTestObject implements TestObject {

    @Override
    public TestResult createTestResult() {
        // createTestResult and createTestRun return null, so getTestRuns stays empty and
        // getActiveTestRun stays null.
        return null;
    }

    @Override
    public TestRun createTestRun(String name) {
        return null;
    }

    @Override
    public File getEvaluationResultFile() {
        return null;
    }

    @Override
    public Module getModule() {
        return null;
    }

    @Override
    public long getNextTestItemId() {
        // Returns 0 on every call and never advances, so successive calls give the same id.
        return 0;
    }

    @Override
    public List<TestItem<?>> getTestCaseList() {
        return Collections.emptyList();
    }

    @Override
    public Set<TestExecutionState> getTestExceutionState() {
        // Immutable empty sets; the set and remove overloads for execution and object state ignore
        // their arguments.
        return Collections.emptySet();
    }

    @Override
    public Set<TestObjectState> getTestObjectState() {
        return Collections.emptySet();
    }

    @Override
    public List<TestRun> getTestRuns() {
        return Collections.emptyList();
    }

    @Override
    public Type getType() {
        // Returns NORMAL rather than null, so a switch on the type does not throw a
        // NullPointerException.
        return Type.NORMAL;
    }

    @Override
    public boolean isSuspicious() {
        return false;
    }

    /**
     * Ignores the given states and leaves getTestExceutionState empty.
     */
    @Override
    public void prepareExecution(Set<TestExecutionState> states) {

    }

    @Override
    public void removeTestExecutionState(TestExecutionState... state) {

    }

    @Override
    public void removeTestExecutionState(Set<TestExecutionState> states) {

    }

    @Override
    public void removeTestObjectState(TestObjectState... state) {

    }

    @Override
    public void setTestExecutionState(Set<TestExecutionState> set) {

    }

    @Override
    public void setTestExecutionState(TestExecutionState... state) {

    }

    @Override
    public void setTestObjectState(Set<TestObjectState> set) {

    }

    @Override
    public void setTestObjectState(TestObjectState... state) {

    }

    /**
     * Does nothing, as persist and save do, so nothing reaches the DAO, which getPersistanceObject
     * reports as null.
     */
    @Override
    public void commit() {

    }

    @Override
    public File getDatabaseFolder() {
        return null;
    }

    @Override
    public long getITEId() {
        return 0;
    }

    @Override
    public Set<ITEState> getITEState() {
        return Collections.emptySet();
    }

    @Override
    public IteProxyObject<?> getIteProxy() {
        return null;
    }

    @Override
    public OperationMode getOperationMode() {
        // Stays NONE because setOperationMode ignores its argument.
        return TessyObject.OperationMode.NONE;
    }

    @Override
    public ITestObjectDAO getPersistanceObject() {
        return null;
    }

    @Override
    public Project getProject() {
        return null;
    }

    @Override
    public File getWorkingFolder() {
        return null;
    }

    @Override
    public void setITEState(Set<ITEState> state) {

    }

    @Override
    public void setOperationMode(OperationMode mode) {

    }

    @Override
    public List<TessyTreeItem> getChilds() {
        return Collections.emptyList();
    }

    @Override
    public long getForeignId() {
        return 0;
    }

    @Override
    public long getId() {
        return 0;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public TessyTreeItem getParent() {
        return null;
    }

    @Override
    public boolean hasChilds() {
        return false;
    }

    @Override
    public boolean isLeaf() {
        // Returns true, in line with hasChilds returning false, getChildCount returning 0 and an
        // empty getChilds.
        return true;
    }

    @Override
    public TessyTreeItem removeChild(TessyTreeItem child) {
        return null;
    }

    @Override
    public void setName(String name) {

    }

    @Override
    public void setParent(TessyTreeItem parent) {

    }

    @Override
    public String getComment() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getSpecification() {
        return null;
    }

    @Override
    public void setComment(String comment) {

    }

    @Override
    public void setDescription(String description) {

    }

    @Override
    public void setSpecification(String specification) {

    }

    /**
     * The attribute is dropped, so getAttribute returns null for any name afterwards.
     */
    @Override
    public void addAttribute(Attribute<?> attribute) {

    }

    /**
     * Both assign overloads and deassign do nothing, so getParentProvider stays null and
     * getProviderChildren stays empty.
     */
    @Override
    public void assign(AttributeSet attributeSet) {

    }

    @Override
    public void assign(AttributeProvider attribute_provider) {

    }


    @Override
    public void deassign() {

    }

    @Override
    public Attribute<?> getAttribute(String name) {
        return null;
    }

    @Override
    public AttributeList getAttributeList() {
        // Returns null even though the object itself answers list calls over attributes.
        return null;
    }

    @Override
    public AttributeProvider getParentProvider() {
        return null;
    }

    @Override
    public List<AttributeProvider> getProviderChildren() {
        return Collections.emptyList();
    }

    @Override
    public long getTimeStamp() {
        return 0;
    }

    @Override
    public void persist() {

    }

    @Override
    public void removeAttribute(String name) {

    }

    @Override
    public void setBoolean(String key, Boolean value) {

    }

    @Override
    public void setFile(String key, File file) {

    }

    @Override
    public void setFilename(String key, String value) {

    }

    @Override
    public void setFolder(String key, File file) {

    }

    @Override
    public void setFoldername(String key, String value) {

    }

    @Override
    public void setInteger(String key, Long value) {

    }

    @Override
    public void setReal(String key, Double value) {

    }

    @Override
    public void setString(String key, String value) {

    }

    @Override
    public void setURL(String key, URL value) {

    }

    @Override
    public void setValue(String key, Object value) {

    }

    @Override
    public String collapse(String filename) {
        // Returns the filename untouched whatever the flags or attributes; collapse("a/b.c", 3)
        // gives "a/b.c".
        return filename;
    }

    @Override
    public String collapse(String filename, int flags) {
        return filename;
    }

    @Override
    public String collapse(String filename, String... attributes) {
        return filename;
    }

    @Override
    public String expand(String key) {
        // Returns the key as given, so any placeholder text in it is not resolved.
        return key;
    }

    @Override
    public String expand(String key, String... attributes) {
        return key;
    }

    @Override
    public Boolean getBoolean(String key) {
        // Returns null for every key. Unboxing the result to a primitive boolean would throw a
        // NullPointerException, so callers should use the overload with a default.
        return null;
    }

    @Override
    public Boolean getBoolean(String key, Boolean defaultValue) {
        // Returns the caller's default for every key; getBoolean("x", Boolean.TRUE) gives TRUE.
        // The other typed getters with a default behave the same way.
        return defaultValue;
    }

    @Override
    public File getFile(String key) {
        return null;
    }

    @Override
    public File getFile(String key, File defaultValue) {
        return defaultValue;
    }

    @Override
    public String getFilename(String key) {
        return null;
    }

    @Override
    public String getFilename(String key, String defaultValue) {
        return defaultValue;
    }

    @Override
    public Long getInteger(String key) {
        return null;
    }

    @Override
    public Long getInteger(String key, Long defaultValue) {
        return defaultValue;
    }

    @Override
    public Double getReal(String key) {
        return null;
    }

    @Override
    public Double getReal(String key, Double defaultValue) {
        return defaultValue;
    }

    @Override
    public String getString(String key) {
        return null;
    }

    @Override
    public String getString(String key, String defaultValue) {
        return defaultValue;
    }

    @Override
    public URL getURL(String key) {
        return null;
    }

    @Override
    public URL getURL(String key, URL defaultValue) {
        return defaultValue;
    }

    @Override
    public Object getValue(String key) {
        return null;
    }

    @Override
    public Object getValue(String key, Object defaultValue) {
        return defaultValue;
    }

    @Override
    public boolean add(Attribute<?> e) {
        // Returns false to report the list unchanged; the element is dropped. Both addAll
        // overloads do the same.
        return false;
    }

    @Override
    public void add(int index, Attribute<?> element) {

    }

    @Override
    public boolean addAll(Collection<? extends Attribute<?>> c) {
        return false;
    }

    @Override
    public boolean addAll(int index, Collection<? extends Attribute<?>> c) {
        return false;
    }

    @Override
    public void clear() {

    }

    @Override
    public boolean contains(Object o) {
        // Returns false for any object, null included, since the list has no elements.
        return false;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return false;
    }

    @Override
    public Attribute<?> get(int index) {
        // Returns null for any index, negative ones included, while size reports 0.
        return null;
    }

    @Override
    public int indexOf(Object o) {
        // -1 is the List convention for "not found", and lastIndexOf returns it as well.
        return -1;
    }

    @Override
    public boolean isEmpty() {
        // In line with size returning 0.
        return true;
    }

    @Override
    public Iterator<Attribute<?>> iterator() {
        // Builds a new iterator on each call. Its hasNext returns false, so a for-each loop ends
        // before its body runs.
        return new Iterator<Attribute<?>>() {
            @Override
            public void remove() {

            }

            @Override
            public Attribute<?> next() {
                // Returns null.
                return null;
            }

            @Override
            public boolean hasNext() {
                return false;
            }
        };
    }

    @Override
    public int lastIndexOf(Object o) {
        return -1;
    }

    @Override
    public ListIterator<Attribute<?>> listIterator() {
        // Both listIterator overloads use getEmptyListIterator, so the start index is ignored.
        return getEmptyListIterator();
    }


    @Override
    public ListIterator<Attribute<?>> listIterator(int index) {
        return getEmptyListIterator();
    }

    /**
     * Builds a new list iterator with no elements on each call. hasNext and hasPrevious return
     * false, nextIndex and previousIndex return 0, and set, add and remove do nothing.
     */
    private ListIterator<Attribute<?>> getEmptyListIterator() {
        return new ListIterator<Attribute<?>>() {
            @Override
            public void set(Attribute<?> e) {

            }

            @Override
            public void remove() {

            }

            @Override
            public int previousIndex() {
                return 0;
            }

            @Override
            public Attribute<?> previous() {
                return null;
            }

            @Override
            public int nextIndex() {
                return 0;
            }

            @Override
            public Attribute<?> next() {
                return null;
            }

            @Override
            public boolean hasPrevious() {
                return false;
            }

            @Override
            public boolean hasNext() {
                return false;
            }

            @Override
            public void add(Attribute<?> element) {

            }
        };
    }

    @Override
    public boolean remove(Object o) {
        return false;
    }

    @Override
    public Attribute<?> remove(int index) {
        return null;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return false;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return false;
    }

    @Override
    public Attribute<?> set(int index, Attribute<?> element) {
        return null;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public List<Attribute<?>> subList(int fromIndex, int toIndex) {
        // Ignores both bounds and returns an immutable empty list.
        return Collections.emptyList();
    }

    @Override
    public Object[] toArray() {
        // Allocates a new zero-length array on each call.
        return new Object[0];
    }

    @Override
    public <T> T[] toArray(T[] a) {
        // Returns the caller's array itself with its contents unchanged; a three-element array
        // comes back holding the same three elements.
        return a;
    }

    @Override
    public TestItemGroup createFolder(String name) {
        return null;
    }

    @Override
    public TestCase createTestCase(String name, Set<TestItemType> type) {
        // createTestCase, insertTestCase and createFolder return null, so getTestCaseList and
        // getTestItems stay empty.
        return null;
    }

    @Override
    public TestCase insertTestCase(String name, Set<TestItemType> type) {
        return null;
    }

    @Override
    public void removeFolder(TestItemGroup folder) {

    }

    @Override
    public void removeTestCase(TestCase testCase) {

    }

    @Override
    public void addTestItem(TestItem<?> testitem) {

    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public File getDataFile() {
        return null;
    }

    @Override
    public List<? extends TestItem<?>> getTestItems() {
        return Collections.emptyList();
    }

    @Override
    public void removeTestItem(TestItem<?> testitem) {

    }

    @Override
    public void save() {

    }

    @Override
    public void assignForeignId(long foreignId) {

    }

    @Override
    public Set<TestDataState> getTestDataState() {
        return Collections.emptySet();
    }

    @Override
    public Set<TestItemType> getTestItemType() {
        return Collections.emptySet();
    }

    @Override
    public TestObject getTestObject() {
        // Returns this, so walking from this object to its test object lands on the same instance.
        // DefaultTestCase, by contrast, answers null here.
        return this;
    }

    @Override
    public void removeTestDataState(TestDataState... states) {

    }

    @Override
    public void setEvaluated() {

    }

    @Override
    public void setExecuted(TestDataState... states) {

    }

    @Override
    public void setTestDataChanged(TestDataState... states) {

    }

    @Override
    public void setTestDataState(Set<TestDataState> state) {

    }

    @Override
    public void setTestDataState(TestDataState... states) {

    }

    @Override
    public TestResult getTestResult() {
        return null;
    }

    @Override
    public DropType accept(TessyTreeItem drag) {
        // Refuses every drag.
        return DropType.NO_DROP;
    }

    @Override
    public Object copy(TessyTreeItem parent, IServletProgress progress) {
        return null;
    }

    @Override
    public void move(TessyTreeItem parent, IServletProgress progress) {

    }

    @Override
    public ScenarioTestCase createScenarioTestCase(String name) {
        // Both scenario factories return null and removeScenarioTestCase does nothing.
        return null;
    }

    @Override
    public ScenarioTestCase insertScenarioTestCase(String name) {
        return null;
    }

    @Override
    public void removeScenarioTestCase(ScenarioTestCase scenarioTestCase) {

    }

    @Override
    public String getCustomData() {
        return null;
    }

    @Override
    public void setCustomData(String data) {

    }

    @Override
    public void removeTestDataState(Set<TestDataState> states) {

    }

    @Override
    public void removeTestRun(TestRun testRun) {

    }

    @Override
    public void setTestRunInvalid(TestRun testRun, boolean invalid) {

    }

    @Override
    public TestRun getActiveTestRun() {
        // Stays null because setActiveTestRun ignores its argument.
        return null;
    }

    @Override
    public void setActiveTestRun(TestRun testRun) {

    }

    @Override
    public void showActiveTestRun() {

    }

    @Override
    public boolean getLocked() {
        // Returns false, and lock and unlock do nothing, so the object never reports itself as
        // locked.
        return false;
    }

    @Override
    public void lock() {

    }

    @Override
    public void unlock() {

    }

    @Override
    public AttributedObject copyObject(AttributedObject parent) {
        return null;
    }

    @Override
    public void moveObject(AttributedObject parent) {

    }

    @Override
    public void reorderChildren(List<? extends TestItem<?>> children) {

    }

    @Override
    public boolean isReadOnly() {
        // Reports read-only, in line with every mutator ignoring its input.
        return true;
    }

    @Override
    public void updateAllLinks() {

    }

    @Override
    public boolean hasUncommittedRequirementLinks() {
        return false;
    }

    @Override
    public List<String> getUncommittedRequirementLinks() {
        return Collections.emptyList();
    }

    @Override
    public void reset() {

    }

    @Override
    public TessyObject<?> getChildById(long id) {
        // Returns null for any id, in line with the empty getChilds; getChildByForeignId does the
        // same.
        return null;
    }

    @Override
    public TessyObject<?> getChildByForeignId(long id) {
        return null;
    }

    @Override
    public void resetTestCaseNumbers() {

    }

    @Override
    public void setFlag(String key, Attribute.Flag flag) {

    }

    @Override
    public void clearFlag(String key, Attribute.Flag flag) {

    }

    @Override
    public void evaluate() {

    }

    @Override
    public List<? extends Note> getNotes() {
        return Collections.emptyList();
    }

    @Override
    public List<? extends Note> getDeletedNotes() {
        return Collections.emptyList();
    }

    @Override
    public Note createNote() throws MissingRightException {
        return null;
    }

    @Override
    public Note generateNote() throws MissingRightException {
        return null;
    }

    @Override
    public long getElementId() {
        return 0;
    }

    @Override
    public long getProjectId() {
        return 0;
    }

    @Override
    public void fixCTEFileAttribute() {

    }

    @Override
    public boolean hasTestSpecification() {
        // Returns false, in line with getTestSpecifiation returning null.
        return false;
    }

    @Override
    public File getTestSpecifiation() {
        return null;
    }

    @Override
    public void removeTestSpecifiation() {
        // Always throws a RuntimeException, unlike the silent mutators, so callers must catch it
        // or avoid the call.
        throw new RuntimeException("not implemented");
    }

    @Override
    public void setTestSpecification(File cte_file) {
        // Throws a RuntimeException for any file, null included.
        throw new RuntimeException("not implemented");
    }

    @Override
    public void setTestSpecification(TestObject testobject) {
        // Throws a RuntimeException for any test object.
        throw new RuntimeException("not implemented");
    }

    @Override
    public String getIdPath() {
        // Returns an empty string rather than null, unlike getName, which returns null.
        return "";
    }
}
