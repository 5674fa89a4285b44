/*
 * Record of one evaluation check within a test case and step: its name, expected value, operation,
 * actual value and whether it passed.
 */
package com.obbebex.uce.model;

public class EvalMacro
{

	private int testCaseNumber, testStepNumber;

	String name, operation, expected, actual;
	boolean state;

	/**
	 * Arguments come as expected, then operations, then actual, which differs from the field
	 * order.
	 */
	public EvalMacro(int testCaseNumber, int testStepNumber, String name, String expected, String operations, String actual, boolean state)
	{
		this.testCaseNumber = testCaseNumber;
		this.testStepNumber = testStepNumber;
		this.name = name;
		this.operation = operations;
		this.expected = expected;
		this.actual = actual;
		this.state = state;
	}

	public int getTestCaseNumber()
	{
		return testCaseNumber;
	}

	public int getTestStepNumber()
	{
		return testStepNumber;
	}

	public String getActual()
	{
		return actual;
	}

	public String getExpected()
	{
		return expected;
	}

	public String getName()
	{
		return name;
	}

	public String getOperation()
	{
		return operation;
	}

	public boolean isState()
	{
		return state;
	}

	public String toString()
	{
		// Example: name cmp, expected 5, operation ==, actual 5, state true gives cmp(5 == 5)
		// successful: "true".
		return new StringBuffer().append(name).append("(").append(expected).append(" ").append(operation).append(" ").append(actual).append(") successful: \"").append(state).append("\"").toString();
	}
}
