package com.obbebex.ite.execution.api;

/**
 * Identifies one evaluation in the history of a test run.
 */
public interface EvaluationResultVersionMetaData
{
}
