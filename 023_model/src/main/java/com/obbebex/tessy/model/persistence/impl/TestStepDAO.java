/*
 * Test step entity: a TestItemDAO with one extra column, REPEAT_COUNT, which starts at 1 for new
 * steps and is merged to the database on every change.
 */
package com.obbebex.tessy.model.persistence.impl;

import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.persistence.api.ITestItemContainerDAO;
import com.obbebex.tessy.model.persistence.api.ITestStepDAO;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;

@Entity
public class TestStepDAO extends TestItemDAO implements ITestStepDAO {
           
    @Column(name="REPEAT_COUNT")
    private int fRepeatCount;
      
    TestStepDAO() {}
    
    TestStepDAO(final ITestItemContainerDAO parent, final Set<TestItemType> type, final String	name) {
        // The parent must be a TestItemPartDAO; any other container type throws ClassCastException
        // here.
        super((TestItemPartDAO)parent, type, name);
        fRepeatCount = 1; 
    }
            
    @Override
    public int getRepeatCount () {               
        return fRepeatCount;
    }
    
    @Override
    public void setRepeatCount (int repeatCount) {        
        fRepeatCount = repeatCount;
        // No range check: zero or negative counts are stored as given, and each call triggers a
        // merge.
        PersistenceHelper.getInstance().merge(this);            
    }            
    
}
