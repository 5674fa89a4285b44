/*
 * Test item that also carries a test case number and a scenario string.
 */
package com.obbebex.tessy.model.persistence.api;

public interface IScenarioTestCaseDAO extends ITestItemDAO {

	public int getTestCaseNumber();
	
	
	public void setTestCaseNumber(int tc_number);
	
	
	public String getScenario();
	
	
	public void setScenario(String scenario);
}
