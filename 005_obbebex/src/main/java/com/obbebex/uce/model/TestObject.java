/*
 * Test object of a module: a PrologEpilogObject that owns its test cases, flattens their steps,
 * and reads or writes declarations and definitions through the owning Module, using its own name
 * as the per-object key.
 */
package com.obbebex.uce.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TestObject extends PrologEpilogObject
{

	private Module fModule;
	private List fTestCases;

	public TestObject(Module module, String name, long id)
	{
		super(name, id, 0, 0);
		fTestCases = new ArrayList();
		fModule = module;
	}

	void addTestCase(TestCase testCase)
	{
		fTestCases.add(testCase);
	}

	public Module getModule()
	{
		return fModule;
	}
	
	public String toString()
	{
		return fName;
	}
	
	public List getTestCases()
	{
		// Returns the live list, not a copy, unlike TestCase.getTestSteps.
		return fTestCases;
	}
	
	/**
	 * Steps of all test cases in case order, each case's steps in their own order.
	 */
	public List getTestSteps()
	{
		ArrayList list = new ArrayList();

		TestCase testCase = null;
		TestStep testStep = null;

		for (Iterator iterator = getTestCases().iterator(); iterator.hasNext();)
		{
			testCase = (TestCase)iterator.next();
			list.addAll(testCase.getTestSteps());
		}
		return list;
	}
	
	/**
	 * Stops at the first test case reporting invalid functions.
	 */
	public boolean hasInvalidFunctions()
	{
		if (fTestCases != null)
		{
			TestCase testCase;
			for (Iterator iterator = fTestCases.iterator(); iterator.hasNext();)
			{
				testCase = (TestCase)iterator.next();
				if (testCase.hasInvalidFunctions())
					return true;
			}

		}
		return false;
	}

	public void removeInvalidFunctions()
	{
		if (fTestCases == null)
			return;
		else
		{
			TestCase testCase;
			for (Iterator iterator = fTestCases.iterator(); iterator.hasNext();)
			{
				testCase = (TestCase)iterator.next();
				testCase.removeInvalidFunctions();
			}
			return;
		}
	}

	/**
	 * generated wins over object: with generated true the module's generated text is returned;
	 * otherwise object picks this object's entry or the module-wide one, each an empty string when
	 * absent.
	 */
	public String getDeclarations(boolean generated, boolean object)
	{
		if (generated)
		{
			return fModule.getDeclarations(true);
		}
		else if (object)
		{
			return fModule.getDeclarations(fName);
		}
		else
		{
			return fModule.getDeclarations(false);
		}
	}

	/**
	 * Cannot write generated text; null or blank decls removes the entry in Module.
	 */
	public void setDeclarations(String decls, boolean object)
	{
		if (object)
		{
			fModule.setDeclarations(decls, fName);
		}
		else
		{
			fModule.setDeclarations(decls, null);
		}
	}

	public String getDefinitions(boolean generated, boolean object)
	{
		if (generated)
		{
			return fModule.getDefinitions(true);
		}
		else if (object)
		{
			return fModule.getDefinitions(fName);
		}
		else
		{
			return fModule.getDefinitions(false);
		}
	}

	public void setDefinitions(String decls, boolean object)
	{
		if (object)
		{
			fModule.setDefinitions(decls, fName);
		}
		else
		{
			fModule.setDefinitions(decls, null);
		}
	}
}
