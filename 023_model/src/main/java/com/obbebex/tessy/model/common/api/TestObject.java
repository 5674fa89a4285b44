/*
 * Defines the test object at the top of a test item tree. It is a persisted TessyObject that is
 * also a TestItemGroup, belongs to a Module, and owns test runs, one of them active. It also keeps
 * TestObjectState and TestExecutionState flag sets alongside its test specification file.
 */
package com.obbebex.tessy.model.common.api;

import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.note.api.NoteProvider;
import com.obbebex.tessy.model.persistence.api.ITestObjectDAO;

import java.io.File;
import java.util.List;
import java.util.Set;

public interface TestObject extends TessyObject<ITestObjectDAO>, TestItemGroup, TestResultProvider, NoteProvider {

	public enum Type {
        NORMAL, ARTIFICIAL;

        /**
         * Matching is exact and case-sensitive against the spelling that toExternalForm writes,
         * "Artifical". Any other string, including null, yields NORMAL.
         */
        public static Type parseType(final String value) {
            if ("Normal".equals(value)) { return NORMAL; }
            if ("Artifical".equals(value)) { return ARTIFICIAL; }
            return NORMAL;
        }

        public String toExternalForm() {
        	if(this == ARTIFICIAL) {
        		return "Artifical"; //$NON-NLS-1$
        	} else {
        		return "Normal"; //$NON-NLS-1$
        	}
        }
	}

	void resetTestCaseNumbers();
	
    void fixCTEFileAttribute();

    Type getType();

	TestRun createTestRun(String name);

	long getNextTestItemId();

	File getEvaluationResultFile();

	TestResult createTestResult();

	Module getModule();

	List<TestRun> getTestRuns();

	void prepareExecution(Set<TestExecutionState> executionState);

	boolean isSuspicious();

	void updateAllLinks();
	
	boolean hasUncommittedRequirementLinks();
	
	List<String> getUncommittedRequirementLinks();
	
	List<TestItem<?>> getTestCaseList();

	void reset();

	/**
	 * The getter and setters exchange sets of TestObjectState, which TestObjectState.toLong packs
	 * into the low eight bits of a long.
	 */
	Set<TestObjectState> getTestObjectState();

	void setTestObjectState(Set<TestObjectState> testObjectState);

	void setTestObjectState(TestObjectState ... testObjectState);

	void removeTestObjectState(TestObjectState ... testObjectState);

	Set<TestExecutionState> getTestExceutionState();
	
	void setTestExecutionState(Set<TestExecutionState> testExecutionState);

	void setTestExecutionState(
			TestExecutionState ... testExecutionState);

	void removeTestExecutionState(TestExecutionState ... testExecutionState);

	void removeTestExecutionState(
			Set<TestExecutionState> testExecutionState);

	/**
	 * setTestRunInvalid, removeTestRun and showActiveTestRun declare MissingRightException, so
	 * callers must handle a missing right; createTestRun, getActiveTestRun and setActiveTestRun
	 * declare none.
	 */
	void setTestRunInvalid(TestRun testRun, boolean invalid) throws MissingRightException;

	void removeTestRun(TestRun testRun) throws MissingRightException;

	TestRun getActiveTestRun();

	void setActiveTestRun(TestRun testRun);

	void showActiveTestRun() throws MissingRightException;

	boolean hasTestSpecification();
	
	File getTestSpecifiation();

	void removeTestSpecifiation();

	void setTestSpecification(File testSpecifiation);

	void setTestSpecification(TestObject testObject);

	/**
	 * A test object whose function the analysis hides (source file flag HIDE_FUNCTIONS) stays in
	 * the module marked REMOVED; it is not visible.
	 */
	default boolean isVisible() {
		// Only REMOVED decides visibility; ADDED, INTERFACE_CHANGED and every other state leave
		// the object visible.
		return !getTestObjectState().contains(TestObjectState.REMOVED);
	}

}
