package com.obbebex.tessy.ui.execution.jobs;

import com.obbebex.tessy.execution.api.ExecutionSettings;
import com.obbebex.tessy.execution.api.report.jobs.TestDetailsReportJob;
import com.obbebex.ui.icons.common.Icon;

import org.eclipse.ui.progress.IProgressConstants;

/**
 * Common report initializer for UI uses.
 * 
 */
public class TestDetailsReportJobInitializer extends UIReportJobInitializer<TestDetailsReportJob> {

    @Override
    public Class<TestDetailsReportJob> getReportType() {
        return TestDetailsReportJob.class;
    }
    
    @Override
    protected void doInitialize(TestDetailsReportJob reportJob, ExecutionSettings executionSettings) {
    	// Plots need the workbench, so a workbench plot generator is attached besides the icon.
    	reportJob.getJob().setProperty(IProgressConstants.ICON_PROPERTY, Icon.GLOBE_REPORT.getImageDescriptor());
    	// we need to generate the plots for the test details report in the workbench
    	reportJob.setPlotGenerator(new WorkbenchPlotGenerator());
    }
}
