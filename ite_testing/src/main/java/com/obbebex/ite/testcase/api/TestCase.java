package com.obbebex.ite.testcase.api;

/**
 * A test case a test run refers to.
 */
public interface TestCase
{
}
