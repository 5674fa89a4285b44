package com.obbebex.tessy.execution.api.report;

import com.obbebex.tessy.execution.api.ExecutionSettings;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Creates the report jobs of a batch test (an OSGi service).
 */
public interface TessyReportService {

    /**
     * Creates (does not schedule) one job per report the settings generate, in the order test
     * overview, test details, planning coverage, execution coverage.
     *
     * @param monitor a progress the jobs report to besides their own monitors, may be null
     */
    List<Job> createReportJobs(ExecutionSettings settings, IProgressMonitor monitor);
}
