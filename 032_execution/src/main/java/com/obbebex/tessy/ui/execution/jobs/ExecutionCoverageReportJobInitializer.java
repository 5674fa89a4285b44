/*
 * Initializer for ExecutionCoverageReportJob: the inherited initialize checks the job's type,
 * calls doInitialize, and then attaches a ReportGenerationListener.
 */
package com.obbebex.tessy.ui.execution.jobs;

import com.obbebex.tessy.execution.api.ExecutionSettings;
import com.obbebex.tessy.execution.api.report.jobs.ExecutionCoverageReportJob;
import com.obbebex.ui.icons.common.Icon;

import org.eclipse.ui.progress.IProgressConstants;

/**
 * Common report initializer for UI uses.
 * 
 */
public class ExecutionCoverageReportJobInitializer extends UIReportJobInitializer<ExecutionCoverageReportJob> {

    @Override
    public Class<ExecutionCoverageReportJob> getReportType() {
        return ExecutionCoverageReportJob.class;
    }
    
    @Override
    protected void doInitialize(ExecutionCoverageReportJob reportJob, ExecutionSettings executionSettings) {
    	// Gives the report's job the icon the progress UI shows while it runs.
    	reportJob.getJob().setProperty(IProgressConstants.ICON_PROPERTY, Icon.COVERAGE_EXECUTION_REPORT.getImageDescriptor());
    }
}
