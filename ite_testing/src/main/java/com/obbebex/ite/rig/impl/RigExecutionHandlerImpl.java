/*
 * Passes every rig call straight to one TestRunImpl; finishing and reopening an evaluation are the
 * same setEvaluationClosed call, with true and false.
 */
package com.obbebex.ite.rig.impl;

import com.obbebex.ite.execution.api.EvaluationResult;
import com.obbebex.ite.execution.api.ExecutionResult;
import com.obbebex.ite.execution.impl.TestRunImpl;
import com.obbebex.ite.rig.api.RigExecutionHandler;

/**
 * Records the executions of a test run on a rig and opens and closes their evaluations.
 */
public class RigExecutionHandlerImpl implements RigExecutionHandler
{
    /**
     * The run that receives all executions and evaluations, fixed at construction.
     */
    private final TestRunImpl testRun;

    public RigExecutionHandlerImpl(TestRunImpl testRun)
    {
        this.testRun = testRun;
    }

    public ExecutionResult createRigExecution(boolean createEvaluation)
    {
        return testRun.addExecution(createEvaluation);
    }

    /**
     * These methods declare no MissingRightException, so callers that use this class directly need
     * not handle it.
     */
    public EvaluationResult createEvaluation(ExecutionResult executionResult)
    {
        return testRun.addEvaluation(executionResult);
    }

    public void finishEvaluation(EvaluationResult evaluationResult)
    {
        testRun.setEvaluationClosed(evaluationResult, true);
    }

    public void reopenEvaluation(EvaluationResult evaluationResult)
    {
        testRun.setEvaluationClosed(evaluationResult, false);
    }
}
