/*
 * Defines a persisted test run of a TestObject within a Module, holding result files and a
 * TestResult, with invalid, closed and active status. setInvalid and setClosed declare
 * IteException, while reOpen declares none.
 */
package com.obbebex.tessy.model.common.api;

import com.obbebex.ite.model.common.api.exception.IteException;
import com.obbebex.tessy.model.persistence.api.ITestRunDAO;

import java.io.File;

public interface TestRun extends TessyObject<ITestRunDAO>, TestResultProvider {

    Module getModule();

	TestObject getTestObject();

	void setExecutionState(TestResult testResult);

	boolean hasResults();

	File getResults();

	boolean isSuspicious();

	void setInvalid(boolean invalid) throws IteException;

	void setClosed() throws IteException;

	boolean isInvalid();
	
	boolean isClosed();

	void reOpen();

	boolean isActive();



}
