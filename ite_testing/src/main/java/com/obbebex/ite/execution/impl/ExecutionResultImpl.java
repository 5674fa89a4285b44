package com.obbebex.ite.execution.impl;

import com.obbebex.ite.execution.api.ExecutionResult;
import com.obbebex.ite.execution.api.ExecutionResultVersionMetaData;
import com.obbebex.ite.model.common.api.versioning.VersionNumber;
import com.obbebex.ite.testdefinition.impl.VersionNumberImpl;

import java.io.Serializable;

/**
 * One execution of a test run; the n-th execution has version n.0.
 */
public class ExecutionResultImpl implements ExecutionResult, ExecutionResultVersionMetaData, Serializable
{
    private static final long serialVersionUID = 1L;

    private final TestRunImpl testRun;
    private final VersionNumber versionNumber;
    private int evaluations;

    ExecutionResultImpl(TestRunImpl testRun, int number)
    {
        this.testRun = testRun;
        // Minor part 0: execution 3 is version 3.0, and its evaluations count up the minor part.
        this.versionNumber = new VersionNumberImpl(number, 0);
    }

    /** The minor version number of the next evaluation of this execution: 0, 1, ... */
    int nextEvaluationNumber()
    {
        // Post-increment, so the first call returns 0, then 1, giving evaluations 3.0, 3.1, ...
        // for execution 3.
        return evaluations++;
    }

    public VersionNumber getVersionNumber()
    {
        return versionNumber;
    }

    public VersionNumber getLatestVersionNumber()
    {
        // The run's newest execution, not necessarily this one.
        return testRun.getExecutionResult().getVersionNumber();
    }
}
