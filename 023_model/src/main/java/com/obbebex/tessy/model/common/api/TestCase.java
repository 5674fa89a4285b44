/*
 * Defines a test case as a test item container that owns an ordered list of TestStep entries and
 * one GeneratorTestStep, carries a test case number, holds notes, and exposes requirement links
 * that are not yet committed.
 */
package com.obbebex.tessy.model.common.api;

import com.obbebex.ite.note.api.NoteProvider;
import com.obbebex.tessy.model.persistence.api.ITestCaseDAO;
import com.obbebex.tessy.model.proxy.api.ReferenceItemProxy;

import java.util.List;
import java.util.Set;

public interface TestCase extends TestItemContainer<ITestCaseDAO>, ReferenceItemProxy, NoteProvider {
    int getTestCaseNumber();

    void setTestCaseNumber(int number);
    
    List<TestStep> getTestStepList();

    TestStep createTestStep(String name, Set<TestItemType> itemTypes);

    void removeTestStep(TestStep testStep);
    
    GeneratorTestStep getGeneratorTestStep();
    
    void overwrite(TestCase testCase); 
    
    boolean isSuspicious();
    
    boolean hasUncommittedRequirementLinks();
    
    List<String> getUncommittedRequirementLinks();

	void changeTestCaseType();
}
