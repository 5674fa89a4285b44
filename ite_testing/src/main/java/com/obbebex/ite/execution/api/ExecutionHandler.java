package com.obbebex.ite.execution.api;

/**
 * Carries out the executions of a test run.
 */
public interface ExecutionHandler
{
}
