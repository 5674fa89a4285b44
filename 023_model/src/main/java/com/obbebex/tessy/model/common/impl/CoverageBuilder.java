package com.obbebex.tessy.model.common.impl;

import com.obbebex.tessy.model.common.api.Coverage;
import com.obbebex.tessy.model.common.api.TestResult;

/**
 * Builds the coverage of a test object for a new evaluation: the coverage measured for it and
 * stored with its test result, as a copy the caller may adjust (enable flags, minimums, discards).
 */
public class CoverageBuilder
{
	private final TestObjectAdapter fTestObject;

	CoverageBuilder(TestObjectAdapter testObject)
	{
		this.fTestObject = testObject;
	}

	Coverage getCoverage()
	{
		final TestResult result = fTestObject.getTestResult();
		// Without a result or its coverage, the caller gets empty coverage, whose getResult() is
		// true.
		if (result == null || result.getCoverage() == null)
		{
			return new CoverageAdapter();
		}
		return result.getCoverage().clone();
	}
}
