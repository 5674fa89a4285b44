package com.obbebex.ite.reporting.api;

/**
 * How far the tests linked to a requirement ran and passed.
 */
public enum ExecutionCoverageState
{
    /**
     * Constant order fixes ordinal() and the natural order used by compareTo, EnumSet and EnumMap,
     * so reordering changes them.
     */
    UNLINKED, NONE_EXECUTED, ALL_PASSED, ALL_PASSED_OR_FAILED, SOME_PASSED, SOME_PASSED_OR_FAILED
}
