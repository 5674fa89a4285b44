/*
 * Initializer for TestOverviewReportJob: the inherited initialize checks the job's type, calls
 * doInitialize, and then attaches a ReportGenerationListener.
 */
package com.obbebex.tessy.ui.execution.jobs;

import com.obbebex.tessy.execution.api.ExecutionSettings;
import com.obbebex.tessy.execution.api.report.jobs.TestOverviewReportJob;
import com.obbebex.ui.icons.common.Icon;

import org.eclipse.ui.progress.IProgressConstants;

/**
 * Common report initializer for UI uses.
 * 
 */
public class TestOverviewReportJobInitializer extends UIReportJobInitializer<TestOverviewReportJob> {

    @Override
    public Class<TestOverviewReportJob> getReportType() {
        return TestOverviewReportJob.class;
    }
    
    @Override
    protected void doInitialize(TestOverviewReportJob reportJob, ExecutionSettings executionSettings) {
    	// Gives the report's job the icon the progress UI shows while it runs.
    	reportJob.getJob().setProperty(IProgressConstants.ICON_PROPERTY, Icon.GEARS_REPORT.getImageDescriptor());
    }
}
