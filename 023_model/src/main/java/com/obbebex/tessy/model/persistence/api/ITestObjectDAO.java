package com.obbebex.tessy.model.persistence.api;

import com.obbebex.tessy.model.common.api.TestObject;

/**
 * DAO representing a TestObject. A TestObject is a main container for all child items for test execution. <br/>
 * These can be created inside modules.
 */
public interface ITestObjectDAO extends ITestResultDAO,
									    ITestItemGroupDAO,
									    ITestRunContainer,
									    IAttributeProviderDAO {

	/**
	 * The root group of test items for this test object.
	 */
	public ITestItemGroupDAO getTestItemGroupDAO();
	
	
	public IModuleDAO getModule();
	
	
	public TestObject.Type getTestObjectType();
	
	
	public ITestRunDAO createTestRun(String name);
	
	
	public ITestRunDAO createTestRun(long foreignId, String name);
	
	
	/**
	 * Refers to the active test run by id.
	 */
	public long getActiveTestRunId();
	
	
	public void setActiveTestRunId(long id);
	
	
	/**
	 * Clears this test object.
	 */
	public void reset();
	
	
	public void resetTestCaseNumbers();
}
