package com.obbebex.ite.execution.api;

import com.obbebex.ite.model.common.api.versioning.VersionNumber;

/**
 * The result of executing a test run.
 */
public interface ExecutionResult
{
    VersionNumber getVersionNumber();
    /**
     * The version number of the run's newest execution, which may be another execution.
     */
    VersionNumber getLatestVersionNumber();
}
