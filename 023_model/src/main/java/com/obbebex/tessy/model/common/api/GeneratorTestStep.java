/*
 * Presents a test case as a single generated test step. Id, name, test object, data state, item
 * type, case number and foreign id are read from the case, the text fields are empty, and
 * getParent returns the case itself. All other calls, including equals and hashCode, still go to
 * the fresh DefaultTestItem created by the inherited no-arg constructor.
 */
package com.obbebex.tessy.model.common.api;

import java.util.Set;

public class GeneratorTestStep extends DefaultTestStep{
    private final TestCase fTestCase;

    public GeneratorTestStep(final TestCase testCase) {
        super();
        fTestCase = testCase;
    }

    @Override
    public long getId() {

        return fTestCase.getId();
    }

    @Override
    public String getName() {

        return fTestCase.getName();
    }

    @Override
    public String getDescription() {

        return "";
    }

    @Override
    public String getSpecification() {
        return "";
    }

    @Override
    public String getComment() {
        return "";
    }

    @Override
    public int getRepeatCount() {
        return 1;
    }

    @Override
    public TestObject getTestObject() {
        return fTestCase.getTestObject();
    }

    @Override
    public TestCase getTestCase() {
        return fTestCase;
    }

    @Override
    public Set<TestDataState> getTestDataState() {
        return fTestCase.getTestDataState();
    }

    @Override
    public int getTestCaseNumber() {
        return fTestCase.getTestCaseNumber();
    }

    @Override
    public Set<TestItemType> getTestItemType() {
        return fTestCase.getTestItemType();
    }

    @Override
    public long getForeignId() {
        return fTestCase.getForeignId();
    }

    @Override
    public TessyTreeItem getParent() {
        return fTestCase;
    }

    @Override
    public void setTestDataChanged(final TestDataState... states) {
        // Change marks go to the test case, the same object that getTestDataState reads from.
        fTestCase.setTestDataChanged(states);

    }

}
