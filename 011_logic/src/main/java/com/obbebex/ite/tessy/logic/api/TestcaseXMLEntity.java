package com.obbebex.ite.tessy.logic.api;

import java.util.List;

/**
 * This interface defines XML Entity of the TESSY test case. This case may be contained and executed
 * by the {@link TestobjectXMLEntity} as a part of its {@link TestcaseXMLEntity}s.
 */

public interface TestcaseXMLEntity extends TestitemXMLEntity, TestitemContainerXMLEntity {
    /**
     * Returns the number of the testcase in the parent test interface.
     */
    long getTestcaseNumber();

    /**
     * Returns a new teststep with an unused ID within its parents list of children.
     */
    TeststepXMLEntity createTeststep();

    /**
     * Returns a list of the teststeps for this test case.
     * This list may be empty (if no teststeps exist).
     */
    List<TeststepXMLEntity> getTeststepList();

    /**
     * Marshall this test case, that all changes are written to tbc file.
     */
    void save();

}
