package com.obbebex.ite.reporting.api;

public enum ExecutionCoverageState
{
    UNLINKED, NONE_EXECUTED, ALL_PASSED, ALL_PASSED_OR_FAILED, SOME_PASSED, SOME_PASSED_OR_FAILED
}
