package com.obbebex.tessy.model.persistence.api;

import com.obbebex.tessy.model.common.api.TestItemType;

import java.util.Set;

/**
 * DAO representing a TestCase. <br/>
 * These can be created inside test item groups
 *
 */
public interface ITestCaseDAO extends ITestItemContainerDAO {
	
	/**
	 * @return test case number
	 */
	public int getTestCaseNumber();
	
	
	/**
	 * @param tc_number new test case number
	 */
	public void setTestCaseNumber(int tc_number);
	
	
	/**
	 * Creates a test step in this test case, either with no types given or with the given item
	 * types.
	 */
	public ITestStepDAO createTestStep(String name);
	
	
	public ITestStepDAO createTestStep(Set<TestItemType> types, String name);
}
