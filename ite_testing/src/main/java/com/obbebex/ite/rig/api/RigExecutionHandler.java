/*
 * Declares how a rig run records executions and how their evaluations are created, finished and
 * reopened; every method except createRigExecution declares MissingRightException.
 */
package com.obbebex.ite.rig.api;

import com.obbebex.ite.execution.api.EvaluationResult;
import com.obbebex.ite.execution.api.ExecutionHandler;
import com.obbebex.ite.execution.api.ExecutionResult;
import com.obbebex.ite.model.common.api.exception.MissingRightException;

/**
 * Executes a test run on a rig and evaluates it.
 */
public interface RigExecutionHandler extends ExecutionHandler
{
    ExecutionResult createRigExecution(boolean createEvaluation);
    EvaluationResult createEvaluation(ExecutionResult executionResult) throws MissingRightException;
    void finishEvaluation(EvaluationResult evaluationResult) throws MissingRightException;
    void reopenEvaluation(EvaluationResult evaluationResult) throws MissingRightException;
}
