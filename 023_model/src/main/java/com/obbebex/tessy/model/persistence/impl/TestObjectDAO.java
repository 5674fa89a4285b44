/*
 * Persists a test object as a JPA entity and presents it through both the test object and the test
 * item group interfaces by forwarding to three owned parts. An attribute provider holds the name,
 * ids, state and attributes, a test result holds the latest outcome and coverage, and a container
 * entity holds the test cases, scenarios and groups. The test runs are kept here in an eagerly
 * loaded set and are added, listed and removed through this class, which merges itself after each
 * change so the set is written back. Creating a test object persists it at once, and test case
 * numbers and child indexes are handed out from counters kept on the instance.
 */
package com.obbebex.tessy.model.persistence.impl;

import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.common.api.Coverage;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.persistence.api.IAttributeDAO;
import com.obbebex.tessy.model.persistence.api.IBaseDAO;
import com.obbebex.tessy.model.persistence.api.ICoverageDataDAO;
import com.obbebex.tessy.model.persistence.api.IModuleDAO;
import com.obbebex.tessy.model.persistence.api.IScenarioTestCaseDAO;
import com.obbebex.tessy.model.persistence.api.ITestCaseDAO;
import com.obbebex.tessy.model.persistence.api.ITestItemContainerDAO;
import com.obbebex.tessy.model.persistence.api.ITestItemDAO;
import com.obbebex.tessy.model.persistence.api.ITestItemGroupDAO;
import com.obbebex.tessy.model.persistence.api.ITestObjectDAO;
import com.obbebex.tessy.model.persistence.api.ITestRunDAO;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.eclipse.persistence.annotations.PrivateOwned;

/**
 * Implements both interfaces on one entity, so the test object acts as the root group of its own
 * test item tree, and group calls are passed on to fTestItemContainer.
 */
@Entity
@Table(name = "TESTOBJECT")
@SuppressWarnings("serial")
public class TestObjectDAO implements Serializable, ITestObjectDAO, ITestItemGroupDAO
{
    /**
     * Class for a test object containing test cases, test runs and test object attributes.
     */


    // -----------------------------------------------------------------------------------------------------------------

    @Id
    @Column(name = "TESTOBJECT_ID")
    protected long fTestObjectId;

    /**
     * Id of the owning module, stored as a plain column next to the fModule relation.
     */
    @Column(name = "MODULE_ID")
    private long fModuleId;

    /**
     * Last test case number handed out; getNextTestCaseId increments it before returning, so 0
     * means the next number is 1.
     */
    @Column(name = "NEXT_TESTCASE_NUMBER")
    private int fNextTestCaseNumber;

    /**
     * Kept as a plain id rather than a relation; setActiveTestRunId changes it only in memory
     * until the next merge or persist.
     */
    @Column(name = "ACTIVE_TRESTRUN_ID")
    private long fActiveTestRunId;

    /**
     * Shares its id with this entity, because the constructor copies the provider's id into
     * fTestObjectId; cascade ALL with PrivateOwned means it is stored and deleted together with
     * the test object.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "BASE_ID")
    @PrivateOwned
    private AttributeProviderDAO fAttributeProviderDAO;

    /**
     * Created with the test object's id as its own id, so the result and the test object share the
     * same key.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "TESTRESULT_ID")
    @PrivateOwned
    private TestResultDAO fTestResult;

    @Column(name = "TESTOBJECT_TYPE")
    private TestObject.Type fTestObjectType;

    /**
     * Loaded eagerly with the test object; the join column on the TESTRUN rows links each run to
     * this object, and runs taken out of the set are deleted because the relation is
     * private-owned.
     */
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    @JoinColumn(name = "TESTOBJECT_ID")
    @PrivateOwned
    private Set<TestRunDAO> fTestRuns;

    /**
     * Root container for the test cases, scenarios and groups; every item-related method below
     * forwards to it.
     */
    @OneToOne(fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    @JoinColumn(name = "TESTOBJECT_TESTITEM_ID")
    @PrivateOwned
    private TestObjectTestItemContainerDAO fTestItemContainer;

    // -----------------------------------------------------------------------------------------------------------------

    @Transient
    private transient int fNextIndex = -1;

    /**
     * Mapped by default as a relation (column FMODULE_DOCUMENT_PART_ID), so it is loaded with the
     * test object; setModule sets it again whenever the module hands out its test objects.
     */
    private ModuleDAO fModule;

    // -----------------------------------------------------------------------------------------------------------------

    @Transient
    private static final String QUERY = "SELECT MAX(B.INDEX) FROM BASE AS B, TESTRUN AS T WHERE (T.TESTOBJECT_ID = ? AND B.BASE_ID = T.TESTRUN_ID)";

    /**
     * Used by JPA when loading; fNextIndex then keeps its initial -1, so the first getChildIndex
     * call reads the highest index from the database.
     */
    TestObjectDAO()
    {
        // needed for JPA
    }

    /**
     * Builds all owned parts before the single persist call at the end, so the entity is stored
     * with its attribute provider, result, container and empty run set already in place.
     */
    TestObjectDAO(ModuleDAO parent, long foreign_id, TestObject.Type type, String name)
    {
       this();
        fAttributeProviderDAO = new AttributeProviderDAO(foreign_id, name);
        // The id comes from the attribute provider, so the provider must be created first.
        fTestObjectId = fAttributeProviderDAO.getId();
        fModuleId = parent.getId();
        fTestObjectType = type;
        fModule = parent;

        // A new test object starts with no test case numbers used and its child index counter at
        // 1, so its first getChildIndex call returns 2 without a query.
        fNextTestCaseNumber = 0;
        fNextIndex = 1;
        fTestResult = new TestResultDAO(fTestObjectId);
        // The container reads this object's id in its constructor, which is why the id is set
        // above.
        fTestItemContainer = new TestObjectTestItemContainerDAO(this);
        fTestRuns = new HashSet<>();
        PersistenceHelper.getInstance().persist(this);
    }

    // -----------------------------------------------------------------------------------------------------------------

    void setModule(ModuleDAO module)
    {
        fModule = module;
    }

    @Override
    public IModuleDAO getModule()
    {
        return fModule;
    }

    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public ITestItemGroupDAO getTestItemGroupDAO()
    {
        return fTestItemContainer;
    }

    @Override
    public ITestRunDAO createTestRun(String name)
    {
        // Foreign id 0 is used when the caller gives none.
        return createTestRun(0L, name);
    }

    @Override
    public ITestRunDAO createTestRun(long foreignId, String name)
    {
        // The run is built with this object as parent, then indexed and stored by addTestRun.
        ITestRunDAO result = new TestRunDAO(this, foreignId, name);
        addTestRun(result);
        return result;
    }

    @Override
    public TestObject.Type getTestObjectType()
    {
        return fTestObjectType;
    }

    /**
     * Name, comment, description, ids, state, index, custom data and attributes are held by the
     * attribute provider; the methods from here to updateAttribute only forward to it.
     */
    @Override
    public String getComment()
    {
        return fAttributeProviderDAO.getComment();
    }

    @Override
    public String getDescription()
    {
        return fAttributeProviderDAO.getDescription();
    }

    @Override
    public long getForeignId()
    {
        return fAttributeProviderDAO.getForeignId();
    }

    @Override
    public long getId()
    {
        return fAttributeProviderDAO.getId();
    }

    @Override
    public String getName()
    {
        return fAttributeProviderDAO.getName();
    }

    @Override
    public String getSpecification()
    {
        return fAttributeProviderDAO.getSpecification();
    }

    @Override
    public long getTessyState()
    {
        return fAttributeProviderDAO.getTessyState();
    }

    @Override
    public void persist()
    {
        PersistenceHelper.getInstance().persist(this);
    }

    @Override
    public void remove()
    {
        for (ITestItemDAO i : getTestItems()) {
            if (i instanceof ITestItemContainerDAO) {
                ITestItemContainerDAO j = (ITestItemContainerDAO) i;
                j.getTestItems();
            }
        }
        // Cascade ALL on the owned relations removes the attribute provider, result, container and
        // test runs together with this entity.
        PersistenceHelper.getInstance().remove(this);
    }

    @Override
    public void merge()
    {
        PersistenceHelper.getInstance().merge(this);
    }

    @Override
    public Object getLockObject()
    {
        return fAttributeProviderDAO.getLockObject();
    }

    @Override
    public void setComment(String comment)
    {
        fAttributeProviderDAO.setComment(comment);
    }

    @Override
    public void setDescription(String description)
    {
        fAttributeProviderDAO.setDescription(description);
    }

    @Override
    public void setForeignId(long id)
    {
        fAttributeProviderDAO.setForeignId(id);
    }

    @Override
    public void setName(String name)
    {
        fAttributeProviderDAO.setName(name);
    }

    @Override
    public void setSpecification(String specification)
    {
        fAttributeProviderDAO.setSpecification(specification);
    }

    @Override
    public String getCustomData()
    {
        return fAttributeProviderDAO.getCustomData();
    }

    @Override
    public void setCustomData(String data)
    {
        fAttributeProviderDAO.setCustomData(data);
    }

    @Override
    public void setTessyState(long state)
    {
        fAttributeProviderDAO.setTessyState(state);
    }

    @Override
    public int getIndex()
    {
        return fAttributeProviderDAO.getIndex();
    }

    @Override
    public void setIndex(int index)
    {
        fAttributeProviderDAO.setIndex(index);
    }

    @Override
    public void addAttribute(IAttributeDAO attribute)
    {
        fAttributeProviderDAO.addAttribute(attribute);
    }

    @Override
    public Collection<IAttributeDAO> getAttributes()
    {
        return fAttributeProviderDAO.getAttributes();
    }

    @Override
    public long getTimestamp()
    {
        return fAttributeProviderDAO.getTimestamp();
    }

    @Override
    public void removeAttribute(String name)
    {
        fAttributeProviderDAO.removeAttribute(name);
    }

    @Override
    public void removeAttributes(Set<String> names)
    {
        fAttributeProviderDAO.removeAttributes(names);
    }

    @Override
    public void updateAttribute(Attribute<?> attribute)
    {
        fAttributeProviderDAO.updateAttribute(attribute);
    }

    /**
     * Test item calls go straight to the container; this object holds no items itself.
     */
    @Override
    public void addTestItem(ITestItemDAO testitem)
    {
        fTestItemContainer.addTestItem(testitem);
    }

    @Override
    public Collection<ITestItemDAO> getTestItems()
    {
        return fTestItemContainer.getTestItems();
    }

    @Override
    public boolean hasTestItems()
    {
        return fTestItemContainer.hasTestItems();
    }

    @Override
    public void removeTestItem(ITestItemDAO testitem)
    {
        fTestItemContainer.removeTestItem(testitem);
    }

    @Override
    public void removeTestItems(Collection<ITestItemDAO> testitems)
    {
        fTestItemContainer.removeTestItems(testitems);
    }

    @Override
    public ITestItemContainerDAO getParentTestItemDAO()
    {
        // The test object is the root of its item tree, so it has no parent item.
        return null;
    }

    @Override
    public ITestObjectDAO getTestObjectDAO()
    {
        return this;
    }

    @Override
    public Set<TestItemType> getType()
    {
        return null;
    }

    @Override
    public void setType(Set<TestItemType> type)
    {
    }

    @Override
    public void setParentTestItemDAO(ITestItemContainerDAO parent)
    {
    }

    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public ITestCaseDAO createTestCase(String name)
    {
        return fTestItemContainer.createTestCase(name);
    }

    @Override
    public ITestCaseDAO createTestCase(Set<TestItemType> type, String name)
    {
        return fTestItemContainer.createTestCase(type, name);
    }

    @Override
    public IScenarioTestCaseDAO createScenario(String name)
    {
        return fTestItemContainer.createScenario(name);
    }

    @Override
    public ITestItemGroupDAO createTestItemGroup(String name)
    {
        return fTestItemContainer.createTestItemGroup(name);
    }

    @Override
    public ITestItemGroupDAO createTestItemGroup(Set<TestItemType> type, String name)
    {
        return fTestItemContainer.createTestItemGroup(type, name);
    }

    @Override
    public void reorderChildren(List<ITestItemDAO> children)
    {
        // Numbers test cases and scenarios from 1 in list order; other items such as groups get no
        // number and use none up, so for [case, group, scenario] the case gets 1 and the scenario
        // 2.
        int ordernr = 1;
        for (ITestItemDAO testitem : children) {
            if (testitem instanceof ITestCaseDAO) {
                ((ITestCaseDAO) testitem).setTestCaseNumber(ordernr++);
                continue;
            }
            if (testitem instanceof IScenarioTestCaseDAO) {
                ((IScenarioTestCaseDAO) testitem).setTestCaseNumber(ordernr++);
            }
        }
        // The same list is then passed on to the container's own reorderChildren.
        fTestItemContainer.reorderChildren(children);
        // The counter is set to the size of the whole list, groups included, so for the example
        // above it becomes 3 and the next test case id is 4.
        fNextTestCaseNumber = children.size();
    }

    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public void addTestRun(ITestRunDAO testrun)
    {
        // Only TestRunDAO instances are accepted; any other implementation fails the cast with
        // ClassCastException.
        TestRunDAO _testrun = (TestRunDAO) testrun;
        // The index is the number of runs held before this one, so the first run gets 0 and the
        // second gets 1.
        _testrun.setIndex(fTestRuns.size());
        fTestRuns.add(_testrun);
        // Both the run and this entity are merged so the new index and the grown set are written.
        PersistenceHelper.getInstance().merge(_testrun);
        PersistenceHelper.getInstance().merge(this);
    }

    @Override
    public Collection<ITestRunDAO> getTestRuns()
    {
        // Copies the runs into a set sorted ascending by getDate and returns it read-only, so
        // callers cannot change fTestRuns through it.
        Set<ITestRunDAO> result = new TreeSet<>(new Comparator<ITestRunDAO>() {
            @Override
            public int compare(ITestRunDAO o1, ITestRunDAO o2)
            {
                return o1.getDate().compareTo(o2.getDate());
            }

        });

        for (ITestRunDAO i : fTestRuns) {
            result.add(i);
        }

        return Collections.unmodifiableSet(result);
    }

    @Override
    public void removeTestRun(ITestRunDAO testrun)
    {
        // Takes the run out of the set, deletes its entity, then merges this entity so the
        // shortened set is stored.
        fTestRuns.remove(testrun);
        PersistenceHelper.getInstance().remove(testrun);
        PersistenceHelper.getInstance().merge(this);
    }

    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public IBaseDAO getParentDAO()
    {
        return fModule;
    }

    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public void addChild(Object child)
    {

    }

    @Override
    public void addChildren(Collection<?> children)
    {

    }

    @Override
    public IBaseDAO getChildByForeignId(long foreign_id)
    {
        // Only test runs are searched, not the items in the container; null is returned when no
        // run matches.
        for (ITestRunDAO i : fTestRuns) {
            if (foreign_id == i.getForeignId()) {
                return i;
            }
        }
        return null;
    }

    @Override
    public IBaseDAO getChildById(long id)
    {
        for (ITestRunDAO i : fTestRuns) {
            if (id == i.getId()) {
                return i;
            }
        }
        return null;
    }

    @Override
    public Collection<? extends IBaseDAO> getChildren()
    {
        // The children are the test runs, in the same date order as getTestRuns.
        return getTestRuns();
    }

    @Override
    public boolean hasChildren()
    {
        return !fTestRuns.isEmpty();
    }

    @Override
    public void removeChild(Object child)
    {
        removeTestRun((ITestRunDAO) child);
    }

    @Override
    public void removeChildren(Collection<?> children)
    {
        // Each entry is taken out of the set and deleted one at a time, with a single merge of
        // this entity after the loop; an empty collection still triggers the merge.
        for (Object i : children) {
            fTestRuns.remove(i);
            PersistenceHelper.getInstance().remove(i);
        }
        PersistenceHelper.getInstance().merge(this);
    }

    @Override
    public void removeAllChildren()
    {
        // Passes a copy, because removeChildren takes entries out of fTestRuns while looping and
        // iterating the HashSet itself would throw ConcurrentModificationException.
        removeChildren(new ArrayList<>(fTestRuns));
    }

    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public void addAttribute(Attribute<?> attribute)
    {
        fAttributeProviderDAO.addAttribute(attribute);
    }

    @Override
    public List<Attribute<?>> getAttributeList()
    {
        return fAttributeProviderDAO.getAttributeList();
    }

    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public boolean getComplete()
    {
        // The result getters and setTestResult below read from and write to the owned
        // TestResultDAO.
        return fTestResult.getComplete();
    }

    @Override
    public Boolean getPassed()
    {
        return fTestResult.getPassed();
    }

    @Override
    public Boolean getCallTraceResult()
    {
        return fTestResult.getCallTraceResult();
    }

    @Override
    public Boolean getEvalMacroResult()
    {
        return fTestResult.getEvalMacroResult();
    }

    @Override
    public Boolean getTestDataResult()
    {
        return fTestResult.getTestDataResult();
    }

    @Override
    public int getTotalTestCases()
    {
        return fTestResult.getTotalTestCases();
    }

    @Override
    public int getPassedTestCases()
    {
        return fTestResult.getPassedTestCases();
    }

    @Override
    public int getFailedTestCases()
    {
        return fTestResult.getFailedTestCases();
    }

    @Override
    public int getNotExecutedTestCases()
    {
        return fTestResult.getNotExecutedTestCases();
    }

    @Override
    public Set<ICoverageDataDAO> getCoverageData()
    {
        return fTestResult.getCoverageData();
    }

    @Override
    public void setTestResult(boolean is_complete,
                       Boolean is_passed,
                        Boolean testdataResult,
                        Boolean calltraceResult,
                        Boolean evalmacroResult,
                        Coverage coverage,
                        int total_testcases,
                        int passed_testcases,
                        int failed_testcases,
                        int notexecuted_testcases)
    {
        fTestResult.setTestResult(is_complete, is_passed, testdataResult, calltraceResult, evalmacroResult, coverage, total_testcases, passed_testcases, failed_testcases, notexecuted_testcases);
    }

    // -----------------------------------------------------------------------------------------------------------------

    int getNextTestCaseId()
    {
        // Pre-increment: with the counter at 0 the caller gets 1 and the counter stays at 1; the
        // merge then writes the new counter at once.
        int result = ++fNextTestCaseNumber;
        PersistenceHelper.getInstance().merge(this);
        return result;
    }

    @Override
    public long getActiveTestRunId()
    {
        return fActiveTestRunId;
    }

    @Override
    public void setActiveTestRunId(long id)
    {
        fActiveTestRunId = id;
    }

    int getChildIndex()
    {
        // Once known, the counter lives in memory and each call adds one, so a new test object
        // returns 2, 3, 4 and so on.
        if (-1 != fNextIndex) {
            return ++fNextIndex;
        }

        // Set to 0 before the lookup so that both an empty result and the fallback start counting
        // from 0.
        fNextIndex = 0;

        try {
            // Pending changes are flushed first so the native query also sees runs not yet
            // written.
            PersistenceHelper.getInstance().flush();
            EntityManager manager = PersistenceManager.getInstance().getEntityManager();

            // Access to the shared entity manager is serialized by locking on it.
            synchronized (manager) {
                Query query = manager.createNativeQuery(QUERY);
                query.setParameter(1, new Integer((int) getId()));
                Object object = query.getSingleResult();
                // MAX over no rows gives SQL NULL, which is not an Integer, so fNextIndex stays 0
                // and the call returns 1; any other result type also leaves it at 0.
                if (object instanceof Integer) {
                    fNextIndex = ((Integer) object).intValue();
                }
            }
        }
        catch (Throwable e) {
            // fall back to the highest index of the loaded test runs
            for (TestRunDAO i : fTestRuns) {
                // For loaded runs with indexes 0 and 3 the counter becomes 3.
                fNextIndex = Math.max(fNextIndex, i.getIndex());
            }
        }

        // Returns one above the highest index found: with highest index 3 the call returns 4 and
        // leaves the counter at 4.
        return ++fNextIndex;
    }

    @Override
    public void reset()
    {
        // Removes all items from the container and restarts numbering so the next test case id is
        // 1; the test runs are kept.
        fTestItemContainer.removeAllChildren();
        fNextTestCaseNumber = 0;
    }

    @Override
    public void resetTestCaseNumbers()
    {

        // Sorts the current items with the comparator below, then renumbers them in that order.
        Set<ITestItemDAO> result = new TreeSet<>(
                new Comparator<ITestItemDAO>() {
                    @Override
                    public int compare(ITestItemDAO o1, ITestItemDAO o2)
                    {
                        // Test cases and scenarios are ordered by their own number; any other
                        // pair, including a mixed pair, is ordered by index. Ties are broken by
                        // id so that no item is dropped from the TreeSet.
                        int c;
                        if (o1 instanceof ITestCaseDAO && o2 instanceof ITestCaseDAO) {
                            c = ((ITestCaseDAO) o1).getTestCaseNumber() - ((ITestCaseDAO) o2).getTestCaseNumber();
                        }
                        else if (o1 instanceof IScenarioTestCaseDAO && o2 instanceof IScenarioTestCaseDAO) {
                            c = ((IScenarioTestCaseDAO) o1).getTestCaseNumber() - ((IScenarioTestCaseDAO) o2).getTestCaseNumber();
                        }
                        else {
                            c = o1.getIndex() - o2.getIndex();
                        }

                        return c != 0 ? c : Long.compare(o1.getId(), o2.getId());
                    }
                });

        for (ITestItemDAO i : getTestItems()) {
            result.add(i);
        }

        // reorderChildren numbers the test cases and scenarios 1, 2, and so on in the sorted
        // order.
        reorderChildren(new ArrayList<ITestItemDAO>(result));
        // Overwrites the counter with the item count read again from the container.
        fNextTestCaseNumber = getTestItems().size();
        // Writes the new numbers and the counter.
        merge();
    }

    // -----------------------------------------------------------------------------------------------------------------

}
