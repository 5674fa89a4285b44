package com.obbebex.birt.reporting.api;

import org.eclipse.core.runtime.jobs.Job;

/**
 * The job returned by {@link ReportGenerationService#generateReport}: it renders one report and
 * tells where the report file is written.
 */
public abstract class ReportingJob extends Job {

    /**
     * The name is handed to Job, which shows it as the job's name in progress reporting.
     */
    protected ReportingJob(String name) {
        super(name);
    }

    /**
     * @return the absolute path of the report file this job writes
     */
    public abstract String getReportFilePath();
}
