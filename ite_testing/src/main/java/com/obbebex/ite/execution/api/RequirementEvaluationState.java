package com.obbebex.ite.execution.api;

/**
 * The verdict on a requirement.
 */
public enum RequirementEvaluationState
{
    /**
     * NO_RESULT is also the state of a requirement not yet evaluated.
     */
    PASSED, FAILED, NO_RESULT
}
