package com.obbebex.tessy.ui.execution.jobs;

import com.obbebex.tessy.execution.api.ExecutionSettings;
import com.obbebex.tessy.execution.api.report.jobs.ReportJob;
import com.obbebex.tessy.execution.api.report.jobs.ReportJobInitializer;

/**
 * Base class for common report initializers for UI uses.
 * 
 */
public abstract class UIReportJobInitializer<T extends ReportJob> implements ReportJobInitializer {

    /**
     * Returns the type this initializer is responsible for.
     *
     * @return the report job type
     */
    public abstract Class<T> getReportType();

    /**
     * Utility implementation, which checks for correct types and delegates to
     * {@link #doInitialize(ReportJob, ExecutionSettings)}.
     * <p/>
     * Also, {@link ReportGenerationListener} is attached to the report job.
     */
    @Override
    public void initialize(ReportJob reportJob, ExecutionSettings executionSettings) {
        final Class<T> reportType = getReportType();
        // The job must match the type named by getReportType, or an IllegalArgumentException is
        // thrown and no listener is attached.
        if (reportType.isInstance(reportJob)) {
            doInitialize(reportType.cast(reportJob), executionSettings);
        } else {
            throw new IllegalArgumentException(String.format("Cannot initialize report job of type \"%s\"",
                    getReportType().getSimpleName()));
        }
        // Every matching job gets a listener, so generated reports can be opened from the progress
        // view.
        reportJob.addListener(new ReportGenerationListener());
    }
    
    /**
     * Initializes the report job of the type assigned to this initializer.
     *
     * @param reportJob the report job to be initialized 
     * @param executionSettings the execution batch settings
     */
	protected abstract void doInitialize(T reportJob, ExecutionSettings executionSettings);
}
