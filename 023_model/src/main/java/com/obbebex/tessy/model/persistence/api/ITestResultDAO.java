package com.obbebex.tessy.model.persistence.api;

import com.obbebex.tessy.model.common.api.Coverage;

import java.util.Set;

/**
 * DAO representing an abstract dao, which holds the test results,
 * all test element types that can carry such results derive from this class.
 *
 */
public interface ITestResultDAO {

	/**
	 * Passed and the partial results are Boolean objects, so null can stand for a result that is
	 * not known.
	 */
	public boolean getComplete();
	
	
	public Boolean getPassed();
	
	
	public Boolean getTestDataResult();
	
	
	public Boolean getCallTraceResult();
	
	
	public Boolean getEvalMacroResult();
	
	
	public Set<ICoverageDataDAO> getCoverageData();
	
	
	public int getTotalTestCases();
	
	
	public int getPassedTestCases();
	
	
	public int getFailedTestCases();
	
	
	public int getNotExecutedTestCases();
	
	
	/**
	 * Sets all result fields in one call, including the coverage and the case counts.
	 */
	public void setTestResult(boolean complete, 
								  Boolean passed, 
								  Boolean test_data_result, 
								  Boolean call_trace_result, 
								  Boolean eval_macro_result, 
								  Coverage test_result, 
								  int total_cases, 
								  int passed_cases, 
								  int failed_cases, 
								  int noExecutedCases);
}
