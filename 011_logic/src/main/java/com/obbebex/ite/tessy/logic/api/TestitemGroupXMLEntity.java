package com.obbebex.ite.tessy.logic.api;

/**
 * This interface defines entity to handle <code>TestitemGroup</code> XML tag.
 */

public interface TestitemGroupXMLEntity extends  TestitemContainerXMLEntity, TestitemXMLEntity  {

    /**
     * Creates new TestItemGroup.
     * For TestItemGroup are no any specific not common for TestItem parameters.
     * New TestItemGroup work just as a folder where other TestItems may be placed.
     *
     * @return new {@link TestitemGroupXMLEntity} with some new id.
     */
    TestitemGroupXMLEntity createTestitemGroup();

    /**
     * Creates a new {@link TestcaseXMLEntity}.
     * All parameters of this new Testcase will be initiated with some defaults.
     * <p> so that the resulting test case will contain only one teststep.
     * This teststep will contain all empty test data for all input objects and all expected objects.
     *
     * @return new {@link TestcaseXMLEntity} new testcase.
     */
    TestcaseXMLEntity createTestcase();
}
