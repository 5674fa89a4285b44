/*
 * Persists a scenario test case: a test item typed only as SCENARIO that stores its scenario text
 * as a lazily loaded byte BLOB. It also carries a number drawn from its test object's counter.
 */
package com.obbebex.tessy.model.persistence.impl;

import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.persistence.api.IBaseDAO;
import com.obbebex.tessy.model.persistence.api.IScenarioTestCaseDAO;
import com.obbebex.tessy.model.persistence.api.ITestItemContainerDAO;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;

import java.util.EnumSet;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Lob;

@Entity
public class ScenarioTestCaseDAO extends TestItemDAO implements IScenarioTestCaseDAO
{

    /**
     * Fetched on first access; null means no scenario.
     */
    @Lob
    @Basic( fetch = FetchType.LAZY )
    @Column( name = "SCENARIO_CODE", columnDefinition = "BLOB" )
    private byte[] fScenarioCode;

    @Column( name = "TESTCASE_NUMBER" )
    private int    fTestCaseNumber;

    ScenarioTestCaseDAO()
    {
    }

    ScenarioTestCaseDAO( final ITestItemContainerDAO parent, final String name )
    {
        // The cast throws unless parent is a TestItemPartDAO. Each new scenario takes the next
        // number from its test object before it is persisted.
        super( (TestItemPartDAO)parent, EnumSet.of( TestItemType.SCENARIO ), name );
        fTestCaseNumber = ((TestObjectDAO)getTestObjectDAO()).getNextTestCaseId();
        PersistenceHelper.getInstance().persist( this );
    }

    @Override
    public String getScenario()
    {
        // Null and empty both read back as an empty string, because setScenario stores an empty
        // text as null.
        if (null == fScenarioCode) {
            return "";
        }
        return new String( fScenarioCode );
    }

    @Override
    public void setScenario( final String scenario )
    {
        if (null != scenario && !scenario.isEmpty()) {
            // Encoded with the platform default charset, the same one getScenario decodes with.
            fScenarioCode = scenario.getBytes();
        }
        else {
            fScenarioCode = null;
        }
        merge();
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
        // A TestObjectTestItemContainerDAO parent is skipped over, so the scenario reports that
        // container's own parent.
        if (fParent instanceof TestObjectTestItemContainerDAO) {
            return fParent.getParentDAO();
        }
        else {
            return super.getParentDAO();
        }
    }
}
