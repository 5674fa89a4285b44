/*
 * Test case inside a test object: a PrologEpilogObject that owns an ordered list of test steps and
 * passes invalid-function checks and removal down to them.
 */
package com.obbebex.uce.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TestCase extends PrologEpilogObject
{

	private TestObject fTestObject;
	private List fTestSteps;

	TestCase(TestObject testObject, String name, long id, int testCaseNumber)
	{
		super(name, id, testCaseNumber, 0);
		fTestSteps = new ArrayList();
		fTestObject = testObject;
		// Display name is the case number, plus a space and the given name when non-empty: 3 with
		// login gives 3 login, with null gives 3.
		fName = new StringBuffer().append("").append(testCaseNumber).toString();
		if (null != name && name.length() > 0)
		{
			fName = new StringBuffer().append(fName).append(" ").append(name).toString();
		}
	}

	public TestObject getTestObject()
	{
		return fTestObject;
	}

	public String toString()
	{
		return fName;
	}

	void addTestStep(TestStep testStep)
	{
		fTestSteps.add(testStep);
	}

	public List getTestSteps()
	{

		// Returns a copy, so callers cannot change the step list; steps are added only through
		// addTestStep.
		return new ArrayList(fTestSteps);

	}

	public boolean hasInvalidFunctions()
	{
		if (fTestSteps != null)
		{
			TestStep testStep;
			for (Iterator iterator = fTestSteps.iterator(); iterator.hasNext();)
			{
				testStep = (TestStep)iterator.next();
				if (testStep.hasInvalidFunctions())
					return true;
			}

		}
		return false;
	}

	public void removeInvalidFunctions()
	{
		if (fTestSteps == null)
			return;
		else
		{
			TestStep testStep;
			for (Iterator iterator = fTestSteps.iterator(); iterator.hasNext();)
			{
				testStep = (TestStep)iterator.next();
				testStep.removeInvalidFunctions();
			}
			return;
		}
	}

}
