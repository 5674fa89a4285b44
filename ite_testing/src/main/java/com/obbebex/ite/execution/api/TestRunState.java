package com.obbebex.ite.execution.api;

/**
 * The state of a test run.
 */
public enum TestRunState
{
}
