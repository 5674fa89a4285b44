/*
 * Defines a group that can nest, since folders are TestItemGroups themselves. Each group creates
 * and removes test cases and scenario test cases, with create and insert variants that both take a
 * name.
 */
package com.obbebex.tessy.model.common.api;

import com.obbebex.tessy.model.persistence.api.ITestItemGroupDAO;

import java.util.Set;

public interface TestItemGroup extends TestItemContainer<ITestItemGroupDAO> {

    TestItemGroup createFolder(String name);
    
    void removeFolder(TestItemGroup folder);

    TestCase createTestCase(String name, Set<TestItemType> testItemType);

    TestCase insertTestCase(String name, Set<TestItemType> testItemType);

    void removeTestCase(TestCase testCase);
    
    ScenarioTestCase createScenarioTestCase(String name);

    ScenarioTestCase insertScenarioTestCase(String name);

    void removeScenarioTestCase(ScenarioTestCase scenarioTestCase);
    
}
