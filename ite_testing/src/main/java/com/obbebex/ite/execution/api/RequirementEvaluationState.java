package com.obbebex.ite.execution.api;

public enum RequirementEvaluationState
{
    PASSED, FAILED, NO_RESULT
}
