package com.obbebex.tessy.model.persistence.impl;

import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.persistence.api.IBaseDAO;
import com.obbebex.tessy.model.persistence.api.ITestItemContainerDAO;
import com.obbebex.tessy.model.persistence.api.ITestItemDAO;
import com.obbebex.tessy.model.persistence.api.ITestObjectDAO;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.eclipse.persistence.annotations.PrivateOwned;

/**
 * The Class TestItemDAO.
 */
@SuppressWarnings("serial")
@Entity
@Table(name = "TESTITEM")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class TestItemDAO implements Serializable, ITestItemDAO {

    /** The f test item base id. */
    @Id
    @Column(name = "TESTITEM_BASE_ID")
    protected long   fTestItemBaseId;
    
    /**
     * Null for a root item; JPA owns this side of the parent link, since the children set in
     * TestItemPartDAO is mapped by this field.
     */
    @ManyToOne
    @JoinColumn(name="PARENT_TESTITEM_ID", referencedColumnName="TESTITEM_BASE_ID", nullable=true)
    protected TestItemPartDAO fParent;

    /** The f test item type. */
    @Column(name = "TESTITEM_TYPE")
    protected int    fTestItemType;

    /** The f base dao. */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "BASE_ID")
    @PrivateOwned
    private BaseDAO  fBaseDAO;

    /**
     * Instantiates a new test item dao.
     */
    TestItemDAO() {
        //for persistance only
    }

    /**
     * Instantiates a new test item dao.
     * 
     * @param parent
     *            the parent
     * @param type
     *            the type
     * @param name
     *            the name
     */
    TestItemDAO(TestItemPartDAO parent, Set<TestItemType> type, String name) {
        // The base record is created first because its id becomes this row's primary key; the
        // order of the next two lines depends on that.
        fBaseDAO = new BaseDAO(0L, name);
        // TESTITEM_BASE_ID copies the base id, so getId() and the entity id stay equal for the
        // item's whole life.
        fTestItemBaseId = fBaseDAO.getId();
        // The type set is stored as one int bit mask; getType rebuilds a fresh set from it, so
        // changing a returned set does not change the item.
        fTestItemType = TestItemType.toMask(type);
        // Set before persist so the PARENT_TESTITEM_ID column is written in the same insert.
        fParent=parent;
        // Persisting in the constructor means every instance built here is managed at once;
        // subclasses persist again after their own fields are set.
        PersistenceHelper.getInstance().persist(this);
    }

    /**
     * Gets the parent test item dao.
     * 
     * @return the parent test item dao
     */
    @Override
    public ITestItemContainerDAO getParentTestItemDAO() {
        //TODO make proxy
        return fParent;
    }

    /**
     * Gets the test object dao.
     * 
     * @return the test object dao
     */
    @Override
    public ITestObjectDAO getTestObjectDAO() {
        // Walks up the parent chain; a root item has no parent, so this throws
        // NullPointerException when called on one.
        return getParentTestItemDAO().getTestObjectDAO();
    }

    /**
     * Gets the type.
     * 
     * @return the type
     */
    @Override
    public Set<TestItemType> getType() {
        // Reads the mask stored in TESTITEM_TYPE.
        return TestItemType.fromMask(fTestItemType);
    }

    /**
     * Sets the type.
     * 
     * @param type
     *            the new type
     */
    @Override
    public void setType(Set<TestItemType> type) {
        fTestItemType = TestItemType.toMask(type);
    }

    /**
     * Sets the parent test item dao. Does nothing; the parent is fixed at construction.
     * 
     * @param parent
     *            the new parent test item dao
     */
    @Override
    public void setParentTestItemDAO(ITestItemContainerDAO parent) {
    }

    /**
     * Gets the comment.
     * 
     * @return the comment
     */
    @Override
    public String getComment() {
        return fBaseDAO.getComment();
    }

    /**
     * Gets the description.
     * 
     * @return the description
     */
    @Override
    public String getDescription() {
        return fBaseDAO.getDescription();
    }

    /**
     * Gets the foreign id.
     * 
     * @return the foreign id
     */
    @Override
    public long getForeignId() {
        return fBaseDAO.getForeignId();
    }

    /**
     * Gets the id.
     * 
     * @return the id
     */
    @Override
    public long getId() {
        return fBaseDAO.getId();
    }

    /**
     * Gets the name.
     * 
     * @return the name
     */
    @Override
    public String getName() {
        return fBaseDAO.getName();
    }

    /**
     * Gets the specification.
     * 
     * @return the specification
     */
    @Override
    public String getSpecification() {
        return fBaseDAO.getSpecification();
    }

    /**
     * Gets the tessy state.
     * 
     * @return the tessy state
     */
    @Override
    public long getTessyState() {
        return fBaseDAO.getTessyState();
    }

    /**
     * Gets the custom data.
     * 
     * @return the custom data
     */
    @Override
    public String getCustomData() {
        return fBaseDAO.getCustomData();
    }

    /**
     * Sets the custom data.
     * 
     * @param customData
     *            the new custom data
     */
    @Override
    public void setCustomData(String customData) {
        fBaseDAO.setCustomData(customData);
    }

    /**
     * Persist.
     */
    @Override
    public void persist() {
        // All lifecycle calls go to the private-owned base record, which is cascaded and removed
        // together with this row.
        fBaseDAO.persist();
    }

    /**
     * Removes the.
     */
    @Override
    public void remove() {
        fBaseDAO.remove();
    }

    /**
     * Merge.
     */
    @Override
    public void merge() {
        fBaseDAO.merge();
    }

    /**
     * Gets the lock object.
     * 
     * @return the lock object
     */
    @Override
    public Object getLockObject() {
        // Callers synchronize on the base record's lock, so two wrappers of the same base share
        // one lock.
        return fBaseDAO.getLockObject();
    }

    /**
     * Sets the comment.
     * 
     * @param comment
     *            the new comment
     */
    @Override
    public void setComment(String comment) {
        fBaseDAO.setComment(comment);
    }

    /**
     * Sets the description.
     * 
     * @param description
     *            the new description
     */
    @Override
    public void setDescription(String description) {
        fBaseDAO.setDescription(description);
    }

    /**
     * Sets the foreign id.
     * 
     * @param foreignId
     *            the new foreign id
     */
    @Override
    public void setForeignId(long foreignId) {
        fBaseDAO.setForeignId(foreignId);
    }

    /**
     * Sets the name.
     * 
     * @param name
     *            the new name
     */
    @Override
    public void setName(String name) {
        fBaseDAO.setName(name);
    }

    /**
     * Sets the specification.
     * 
     * @param specification
     *            the new specification
     */
    @Override
    public void setSpecification(String specification) {
        fBaseDAO.setSpecification(specification);
    }

    /**
     * Sets the tessy state.
     * 
     * @param state
     *            the new tessy state
     */
    @Override
    public void setTessyState(long state) {
        fBaseDAO.setTessyState(state);
    }

	@Override
	public int getIndex() {
		// Sibling order is kept in the base record; TestItemPartDAO reads it through a native
		// query on BASE.INDEX.
		return fBaseDAO.getIndex();
	}

	@Override
	public void setIndex(int index) {
		fBaseDAO.setIndex(index);
	}

	@Override
	public IBaseDAO getParentDAO() {
		// Returns the same object as getParentTestItemDAO, seen through the base interface.
		return fParent;
	}

}
