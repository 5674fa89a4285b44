/*
 * Persists a module as a JPA entity that owns its test objects through the MODULE_ID join column;
 * with cascade ALL and EclipseLink's private ownership, a test object removed from the set is
 * deleted along with it. New test objects are built here, given the next index from a counter, and
 * merged together with the module through PersistenceHelper. The counter is transient, so a module
 * loaded from the database seeds it on first use from a native MAX query over its test objects'
 * indexes. Lookups by id or foreign id scan only the loaded set.
 */
package com.obbebex.tessy.model.persistence.impl;

import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.persistence.api.IBaseDAO;
import com.obbebex.tessy.model.persistence.api.IModuleDAO;
import com.obbebex.tessy.model.persistence.api.ITestObjectDAO;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Query;
import javax.persistence.Transient;

import org.eclipse.persistence.annotations.PrivateOwned;

@Entity
public class ModuleDAO extends DocumentPartDAO implements IModuleDAO
{
    /**
     * Last index handed out; -1 means it must be read from the database on the next getChildIndex
     * call.
     */
    @Transient
    private transient int fNextIndex = -1;

    @Transient
    private static final String QUERY = "SELECT MAX(B.INDEX) FROM BASE AS B, TESTOBJECT AS T WHERE (T.MODULE_ID = ? AND B.BASE_ID = T.TESTOBJECT_ID)";

    @OneToMany(cascade = { CascadeType.ALL })
    @JoinColumn(name = "MODULE_ID")
    @PrivateOwned
    private Set<TestObjectDAO>  fTestObjects;

    @Column(name = "COVERAGESELECTION_ID")
    private long fCoverageSelectionId;

    ModuleDAO()
    {
    }

    /**
     * Builds a new module with an empty set and persists it at once; fNextIndex starts at 1, so
     * the first getChildIndex call returns 2 without querying.
     */
    ModuleDAO(DocumentPartDAO pParent, long pForeignId, String pName)
    {
        super(pParent, pForeignId, pName);
        fTestObjects = new HashSet<>();
        fNextIndex = 1;
        setTessyState(0L);
        PersistenceHelper.getInstance().persist(this);
    }

    @Override
    public ITestObjectDAO createTestObject(TestObject.Type pTestObjectType, String pName)
    {
            return createTestObject(0L, pTestObjectType, pName);
    }

    @Override
    public ITestObjectDAO createTestObject(long pForeignId, TestObject.Type pTestObjectType, String pName)
    {
        // The child joins the set before it gets its index, and the index is set before either
        // merge, so the merged child already carries it.
        TestObjectDAO to = new TestObjectDAO(this, pForeignId, pTestObjectType, pName);
        fTestObjects.add(to);
        to.setIndex(getChildIndex());
        PersistenceHelper.getInstance().merge(to);
        PersistenceHelper.getInstance().merge(this);
        return to;
    }

    @Override
    public Collection<ITestObjectDAO> createTestObjects(Collection<TestObject> pTestObjects)
    {
        return null;
    }

    @Override
    public Collection<ITestObjectDAO> getTestObjects()
    {
        // Returns a read-only view ordered by ascending index, built fresh on each call; each
        // child's module reference is set to this instance on the way.
        Set<ITestObjectDAO> set = new TreeSet<ITestObjectDAO>(new Comparator<ITestObjectDAO>()
        {
            public int compare(ITestObjectDAO pO1, ITestObjectDAO pO2)
            {
                return pO1.getIndex() - pO2.getIndex();
            }
        });
        for (TestObjectDAO toDAO : fTestObjects)
        {
            toDAO.setModule(this);
            set.add(toDAO);
        }
        return Collections.unmodifiableSet(set);
    }

    @Override
    public IBaseDAO getChildByForeignId(long pForeignId)
    {
        // Linear scan of the loaded children; the first match wins, and null means no child has
        // that foreign id.
        for (final TestObjectDAO t : fTestObjects)
        {
            if (pForeignId == t.getForeignId())
                return t;
        }
        return null;
    }

    @Override
    public IBaseDAO getChildById(long pId)
    {
        for (final TestObjectDAO t : fTestObjects)
        {
            if (pId == t.getId())
                return t;
        }
        return null;
    }

    @Override
    int getChildIndex()
    {
        // Once known, the counter just advances: after 1 the next call returns 2, then 3.
        if (-1 != fNextIndex) return ++fNextIndex;
        try
        {
            fNextIndex = 0;
            // Flushes pending changes first so the native query also sees rows not yet written.
            PersistenceHelper.getInstance().flush();

            final EntityManager lEntityManager = PersistenceManager.getInstance().getEntityManager();
            synchronized (lEntityManager)
            {
                final Query q = lEntityManager.createNativeQuery(QUERY);
                q.setParameter(1, Integer.valueOf((int) getId()));
                final Object o = q.getSingleResult();
                // A non-Integer result, such as null when the module has no test objects, leaves
                // 0, so the index returned is 1; a maximum of 5 gives 6.
                if (o instanceof Integer)
                    fNextIndex = ((Integer) o).intValue();
            }
        }
        catch (Throwable t)
        {
            // fall back to the highest index among the loaded test objects
            for (final TestObjectDAO testObject : fTestObjects)
                fNextIndex = Math.max(fNextIndex, testObject.getIndex());
        }
        return ++fNextIndex;
    }

    @Override
    public long getCoverageSelectionId()
    {
        return fCoverageSelectionId;
    }

    @Override
    public void setCoverageSelectionId(long fCoverageSelection)
    {
        // An unchanged id returns early, so no merge is issued.
        if(fCoverageSelection == fCoverageSelectionId)
            return;
        fCoverageSelectionId = fCoverageSelection;
        PersistenceHelper.getInstance().merge(this);
    }

}
