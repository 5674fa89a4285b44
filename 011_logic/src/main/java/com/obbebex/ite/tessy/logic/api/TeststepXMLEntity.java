package com.obbebex.ite.tessy.logic.api;

/**
 * This interface defines XML Entity for a <code>Teststep</code> XML tag.
 */

public interface TeststepXMLEntity extends TestitemXMLEntity {

    /**
     * Returns the index of the test case in which this test step is contained in the parent test object.
     */
    long getTestcaseNumber();

    /**
     * Returns the index of this test step in the parent test case.
     */
    long getTeststepNumber();


    /**
     * This Method is called when Test Data in this teststep are changed.
     * @param stateChanged
     */
    public void testDataChanged(long stateChanged);

}
