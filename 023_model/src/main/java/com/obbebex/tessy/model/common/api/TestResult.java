/*
 * Reports completeness, the overall and partial verdicts as boxed Booleans, coverage, and test
 * case statistics.
 */
package com.obbebex.tessy.model.common.api;

public interface TestResult {


	boolean isComplete();
	
	
	Boolean isPassed();


	Boolean getTestDataResult();


	Boolean getCallTraceResult();

	Boolean getEvalMacroResult();

	Coverage getCoverage();

	TestCaseStatistics getTestCaseStatistics();

}
