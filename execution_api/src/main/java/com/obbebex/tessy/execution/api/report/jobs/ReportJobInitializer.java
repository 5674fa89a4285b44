package com.obbebex.tessy.execution.api.report.jobs;

import com.obbebex.tessy.execution.api.ExecutionSettings;

/**
 * Prepares report jobs before they are handed out, e.g. with icons and listeners of the user
 * interface. Initializers are OSGi services; the report service applies every registered
 * initializer whose report type the job has (service property "reportType" = the simple class
 * name of the report job; without the property an initializer sees every job).
 */
public interface ReportJobInitializer {

    /**
     * Compared with getClass().getSimpleName() of the job, e.g. "TestDetailsReportJob".
     */
    String REPORT_TYPE_PROPERTY = "reportType";

    /**
     * Called before the job is returned from createReportJobs, on the caller's thread.
     */
    void initialize(ReportJob reportJob, ExecutionSettings executionSettings);
}
