package com.obbebex.tessy.model.persistence.impl;

import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.persistence.api.IScenarioTestCaseDAO;
import com.obbebex.tessy.model.persistence.api.ITestCaseDAO;
import com.obbebex.tessy.model.persistence.api.ITestItemContainerDAO;
import com.obbebex.tessy.model.persistence.api.ITestItemGroupDAO;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;

import java.util.EnumSet;
import java.util.Set;

import javax.persistence.Entity;

/**
 * The Class TestItemGroupDAO.
 */
@Entity
public class TestItemGroupDAO extends TestItemPartDAO implements ITestItemGroupDAO {

    /**
     * Instantiates a new test item group dao.
     */
    TestItemGroupDAO() {
        //for persistance only
    }

    /**
     * Instantiates a new test item group dao.
     * 
     * @param parent
     *            the parent
     * @param type
     *            the type
     * @param name
     *            the name
     */
    TestItemGroupDAO(ITestItemContainerDAO parent, Set<TestItemType> type, String name) {
        // The parent must be a TestItemPartDAO; any other container makes this cast fail with
        // ClassCastException.
        super((TestItemPartDAO) parent, type, name);
        // The super constructors have already persisted this object; it is persisted again after
        // the subclass is fully built.
        PersistenceHelper.getInstance().persist(this);
    }

    /**
     * Creates the test case.
     * 
     * @param name
     *            the name
     * @return the i test case dao
     */
    @Override
    public ITestCaseDAO createTestCase(String name) {
        // Items created without an explicit type are marked USER.
        return createTestCase(EnumSet.of(TestItemType.USER), name);
    }

    /**
     * Creates the test case.
     * 
     * @param type
     *            the type
     * @param name
     *            the name
     * @return the i test case dao
     */
    @Override
    public ITestCaseDAO createTestCase(Set<TestItemType> type, String name) {
        // The constructor links and persists the child; addTestItem then adds it to the set and
        // gives it the next sibling index.
        TestCaseDAO result = new TestCaseDAO(this, type, name);
        addTestItem(result);
        return result;
    }

    @Override
    public IScenarioTestCaseDAO createScenario(String name) {
        // Scenarios take no type set; like test cases they get the next index through addTestItem.
        ScenarioTestCaseDAO result = new ScenarioTestCaseDAO(this, name);
        addTestItem(result);
        return result;
    }

    /**
     * Creates the test item group.
     * 
     * @param name
     *            the name
     * @return the i test item group dao
     */
    @Override
    public ITestItemGroupDAO createTestItemGroup(String name) {
        return createTestItemGroup(EnumSet.of(TestItemType.USER), name);
    }

    /**
     * Creates the test item group.
     * 
     * @param type
     *            the type
     * @param name
     *            the name
     * @return the i test item group dao
     */
    @Override
    public ITestItemGroupDAO createTestItemGroup(Set<TestItemType> type, String name) {
        // Creating a group nests a new container under this one.
        ITestItemGroupDAO result = new TestItemGroupDAO(this, type, name);
        addTestItem(result);
        return result;
    }

}
