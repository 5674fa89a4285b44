package com.obbebex.tessy.model.persistence.impl;

import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.persistence.api.ITestItemContainerDAO;
import com.obbebex.tessy.model.persistence.api.ITestItemDAO;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;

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
import javax.persistence.OneToMany;
import javax.persistence.Query;
import javax.persistence.Transient;

import org.eclipse.persistence.annotations.PrivateOwned;

/**
 * The Class TestItemPartDAO.
 */
@Entity
public class TestItemPartDAO extends TestItemDAO implements ITestItemContainerDAO {

    /**
     * Native SQL: the largest sibling index under a parent id, joined through TESTITEM_BASE_ID =
     * BASE_ID.
     */
    @Transient
    private static final String              QUERY      = "SELECT MAX(B.INDEX) FROM BASE AS B, TESTITEM AS T WHERE (T.PARENT_TESTITEM_ID = ? AND B.BASE_ID = T.TESTITEM_BASE_ID)";

    /**
     * -1 means not yet known, and getChildIndex then queries the database. A new part starts at 1
     * because it has no children. Being transient, a reloaded entity starts again at -1.
     */
    @Transient
    private transient int                    fNextIndex = -1;

    /**
     * Orphan children are deleted when removed from this set, and all operations cascade to
     * children.
     */
    @OneToMany(mappedBy="fParent",fetch = FetchType.LAZY, cascade = { CascadeType.ALL })
    @PrivateOwned
    private Set<TestItemDAO> fChildren;
    
    /**
     * Stored flag so that hasTestItems needs no lazy load of the children.
     */
    @Column(name="HAS_CHILDREN")
    private boolean fHasChildren;
    
    /**
     * Instantiates a new test item part dao.
     */
    TestItemPartDAO() {
        //for persistance only
    }

    /**
     * Instantiates a new test item part dao.
     * 
     * @param parent
     *            the parent
     * @param type
     *            the type
     * @param name
     *            the name
     */
    TestItemPartDAO(TestItemPartDAO parent, Set<TestItemType> type, String name) {
        super(parent, type, name);
        fChildren = new HashSet<TestItemDAO>();
        fParent=parent;
        // For a new part the next index is known, so no query is needed; the first child gets 2,
        // not 1.
        fNextIndex = 1;
        PersistenceHelper.getInstance().persist(this);
    }

    /**
     * Adds the test item.
     * 
     * @param testitem
     *            the testitem
     */
    @Override
    public void addTestItem(ITestItemDAO testitem) {
        // The cast requires the concrete TestItemDAO type.
        fChildren.add((TestItemDAO)testitem);
        // Indexes only grow; removing a child leaves a gap, so an index is never reused.
        testitem.setIndex(getChildIndex());
        fHasChildren=true;
        PersistenceHelper.getInstance().merge(this);
    }

    /**
     * Gets the test items.
     * 
     * @return the test items
     */
    @Override
    public Collection<ITestItemDAO> getTestItems() {
        // Subtraction is safe for positive indexes. Two children with equal index compare as equal
        // and only one of them is kept.
        Set<ITestItemDAO> result = new TreeSet<ITestItemDAO>(new Comparator<ITestItemDAO>() {
            @Override
            public int compare(ITestItemDAO o1, ITestItemDAO o2) {
                return o1.getIndex()-o2.getIndex();
            }
        });
        // Lazy loading through the shared manager is kept inside its lock.
        synchronized (PersistenceManager.getInstance()) {
            for (ITestItemDAO i : fChildren) {
                result.add(i);
            }
        }
        return Collections.<ITestItemDAO> unmodifiableSet(result);
    }

    /**
     * Checks for test items.
     * 
     * @return true, if successful
     */
    @Override
    public boolean hasTestItems() {
        return fHasChildren;
    }

    /**
     * Removes the test item.
     * 
     * @param testitem
     *            the testitem
     */
    @Override
    public void removeTestItem(ITestItemDAO testitem) {
        fChildren.remove(testitem);
        PersistenceHelper.getInstance().remove(testitem);
        // The flag is recomputed rather than cleared, since other children may remain.
        fHasChildren=!fChildren.isEmpty();
        PersistenceHelper.getInstance().merge(this);
    }

    /**
     * Removes the test items.
     * 
     * @param testitems
     *            the testitems
     */
    @Override
    public void removeTestItems(Collection<ITestItemDAO> testitems) {
        // The items are removed from the set before they are deleted, so the orphan cascade does
        // not act on them twice.
        fChildren.removeAll(testitems);
        for (ITestItemDAO i:testitems) PersistenceHelper.getInstance().remove(i);
        fHasChildren=!fChildren.isEmpty();
        PersistenceHelper.getInstance().merge(this);
    }

    /**
     * Gets the child count.
     * 
     * @return the child count
     */
    int getChildCount() {
        return fChildren.size();
    }
    
    void removeAllChildren() {
        fChildren.clear();
        fHasChildren=false;
        // Clears the set and relies on the private-owned mapping to delete the children on merge.
        // The stored index counter is not reset.
        merge();
    }
    @Override
    public void reorderChildren(List<ITestItemDAO> children) {
        // Indexes are renumbered from 1 in list order, and children missing from the list keep
        // their old index. For a list [a, b, c], a gets 1, b gets 2 and c gets 3.
        int index=1;
        for (ITestItemDAO i:children) {
            i.setIndex(index++);
        }
    }
    
    
    /**
     * Gets the child index. On first use the highest stored index is read from the
     * database, falling back to the loaded children if the query fails.
     * 
     * @return the child index
     */
    int getChildIndex() {
        // For example, if fNextIndex is 5 the call returns 6.
        if (-1 != fNextIndex) return ++fNextIndex;
        // Start from 0 in case the query returns no integer, for example a NULL MAX when there are
        // no children.
        fNextIndex = 0;
        try {
            // The flush makes pending inserts visible to the native query.
            PersistenceHelper.getInstance().flush();
            EntityManager manager=PersistenceManager.getInstance().getEntityManager();
            synchronized (manager) {
                Query query = manager.createNativeQuery(QUERY);
                // The id is narrowed to int, so ids above Integer.MAX_VALUE would wrap.
                query.setParameter(1, new Integer((int)getId()));
                Object object = query.getSingleResult();
                // Any other result type, such as Long or BigDecimal, leaves the value at 0.
                if (object instanceof Integer) fNextIndex = (Integer) object;
            }
        } catch (Throwable e) {
            // Fallback: the highest index among the loaded children, or 0 if there are none.
            for (TestItemDAO i:fChildren) fNextIndex = Math.max(fNextIndex, i.getIndex());
        }
        return ++fNextIndex;
    }

}
