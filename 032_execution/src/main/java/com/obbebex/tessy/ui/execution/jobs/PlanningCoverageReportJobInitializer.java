/*
 * Initializer for PlanningCoverageReportJob: the inherited initialize checks the job's type, calls
 * doInitialize, and then attaches a ReportGenerationListener.
 */
package com.obbebex.tessy.ui.execution.jobs;

import com.obbebex.tessy.execution.api.ExecutionSettings;
import com.obbebex.tessy.execution.api.report.jobs.PlanningCoverageReportJob;
import com.obbebex.ui.icons.common.Icon;

import org.eclipse.ui.progress.IProgressConstants;

/**
 * Common report initializer for most UI uses.
 * 
 */
public class PlanningCoverageReportJobInitializer extends UIReportJobInitializer<PlanningCoverageReportJob> {

    @Override
    public Class<PlanningCoverageReportJob> getReportType() {
        return PlanningCoverageReportJob.class;
    }
    
    @Override
    protected void doInitialize(PlanningCoverageReportJob reportJob, ExecutionSettings executionSettings) {
    	// Gives the report's job the icon the progress UI shows while it runs.
    	reportJob.getJob().setProperty(IProgressConstants.ICON_PROPERTY, Icon.COVERAGE_REPORT.getImageDescriptor());
    }
}
