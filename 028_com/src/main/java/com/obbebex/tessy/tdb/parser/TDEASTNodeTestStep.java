/*
 * Holds a test case number and a test step number, and keeps the node text in sync as "case.step".
 * For example, setting case 3 and then step 2 gives "3.2".
 */
package com.obbebex.tessy.tdb.parser;

public class TDEASTNodeTestStep extends TDEASTAbstractNode {

	private long testCaseNumber;
	private long testStepNumber;

	public TDEASTNodeTestStep() {
		super();
		this.init(TDEASTNodeType.TESTSTEP_LIST);
	}

	/**
	 * Both setters rebuild the text, so a field not yet set shows as 0, giving "3.0" here.
	 */
	public void setTestCaseNumber(long testCase) {
		this.testCaseNumber = testCase;
		fText = testCaseNumber + "." + testStepNumber;
	}

	public void setTestStepNumber(long testStep) {
		this.testStepNumber= testStep;
		fText = testCaseNumber + "." + testStepNumber;
	}
	
	public long getTestCaseNumber() {
		return this.testCaseNumber;
	}
	
	public long getTestStepNumber() {
		return this.testStepNumber;
	}
}
