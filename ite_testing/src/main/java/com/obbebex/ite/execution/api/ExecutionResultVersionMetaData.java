package com.obbebex.ite.execution.api;

/**
 * Identifies one execution in the history of a test run.
 */
public interface ExecutionResultVersionMetaData
{
}
