/*
 * Stores the root test item group of a test object as its own entity and links it back to that
 * test object by id. The link object is transient, so after loading it is looked up on first use
 * by getTestObjectDAO or getParentDAO and then reused.
 */
package com.obbebex.tessy.model.persistence.impl;

import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.persistence.api.IBaseDAO;
import com.obbebex.tessy.model.persistence.api.ITestObjectDAO;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;

import java.util.EnumSet;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Transient;

@Entity
@SuppressWarnings("serial")
public class TestObjectTestItemContainerDAO extends TestItemGroupDAO
{
    
    // -----------------------------------------------------------------------------------------------------------------

    @Column(name = "TESTOBJECT_TESTITEM_ID")
    private long fTestObjectId;
    
    @Transient
    private ITestObjectDAO fTestObject;
    
    // -----------------------------------------------------------------------------------------------------------------

    TestObjectTestItemContainerDAO()
    {
    }

    TestObjectTestItemContainerDAO(ITestObjectDAO testobject)
    {
        // A root group has no parent item; it is typed USER and carries a fixed name.
        super(null, EnumSet.of(TestItemType.USER), "TestObjectTestItemContainerDAO");
        // Only the id is kept; the constructor leaves fTestObject unset, so the first lookup goes
        // to the database.
        fTestObjectId = testobject.getId();
        PersistenceHelper.getInstance().persist(this);
    }
    
    // -----------------------------------------------------------------------------------------------------------------

     void setTestObject(ITestObjectDAO testobject)
    {
        fTestObject = testobject;
    }
    
     @Override
     public ITestObjectDAO getTestObjectDAO()
     {
         // Looked up through the entity manager while holding its lock; find returns null if no
         // test object has that id.
         if (fTestObject == null) {
             EntityManager manager = PersistenceManager.getInstance().getEntityManager();
             
             synchronized (manager) {
                 fTestObject = manager.find(TestObjectDAO.class, fTestObjectId);
             }
         }
         return fTestObject;
     }
    
    // -----------------------------------------------------------------------------------------------------------------

     @Override
     public IBaseDAO getParentDAO()
     {
         // Resolves the test object through PersistenceQueryService instead and stores it in the
         // same field, so whichever method runs first fills it for both.
         if (fTestObject == null) {
             fTestObject = new PersistenceQueryService().getTestObjectById(fTestObjectId);
         }
         return fTestObject;
     }
     
    // -----------------------------------------------------------------------------------------------------------------

}
