/*
 * Exposes a TestResult; TestObject and TestRun both extend it.
 */
package com.obbebex.tessy.model.common.api;

public interface TestResultProvider {

	TestResult getTestResult();

}
