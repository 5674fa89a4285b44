/*
 * Persists a test case: a test item part that draws its number from its test object's counter and
 * creates test steps as its children. When its parent is a TestObjectTestItemContainerDAO, it
 * reports that container's own parent instead.
 */
package com.obbebex.tessy.model.persistence.impl;

import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.persistence.api.IBaseDAO;
import com.obbebex.tessy.model.persistence.api.ITestCaseDAO;
import com.obbebex.tessy.model.persistence.api.ITestItemContainerDAO;
import com.obbebex.tessy.model.persistence.api.ITestStepDAO;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;

@Entity
public class TestCaseDAO extends TestItemPartDAO implements ITestCaseDAO
{

    @Column( name = "TESTCASE_NUMBER" )
    private int fTestCaseNumber;

    TestCaseDAO()
    {
    }

    TestCaseDAO( final ITestItemContainerDAO parent, final Set<TestItemType> type, final String name )
    {
        super( (TestItemPartDAO)parent, type, name );
        // The number is drawn from the test object only after super has set up the item, and the
        // case is persisted afterwards.
        fTestCaseNumber = ((TestObjectDAO)getTestObjectDAO()).getNextTestCaseId();
        PersistenceHelper.getInstance().persist( this );
    }

    @Override
    public ITestStepDAO createTestStep( final String name )
    {
        // Steps created without a type inherit this case's type set.
        return createTestStep( getType(), name );
    }

    @Override
    public ITestStepDAO createTestStep( final Set<TestItemType> type, final String name )
    {
        TestStepDAO result = new TestStepDAO( this, type, name );
        // The step is added to this case before it is merged.
        addTestItem( result );
        PersistenceHelper.getInstance().merge( result );
        return result;
    }

    @Override
    public int getTestCaseNumber()
    {
        return fTestCaseNumber;
    }

    @Override
    public void setTestCaseNumber( final int number )
    {
        fTestCaseNumber = number;
        merge();
    }

    @Override
    public IBaseDAO getParentDAO()
    {
        // A TestObjectTestItemContainerDAO parent is skipped over, so the case reports that
        // container's own parent, as ScenarioTestCaseDAO does.
        if (fParent instanceof TestObjectTestItemContainerDAO) {
            return fParent.getParentDAO();
        }
        else {
            return super.getParentDAO();
        }
    }

}
