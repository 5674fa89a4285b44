/*
 * Renders the single test overview report of the batch test. TessyExecutionService writes the
 * overview XML, the file name is resolved from the batch pattern with the project name and the
 * current time, and ReportJob.render writes the file into the batch report directory before
 * listeners are told. If the settings produce no overview XML, the job ends OK without a file.
 */
package com.obbebex.tessy.execution.api.report.jobs;

import com.obbebex.tessy.execution.api.ExecutionSettings;
import com.obbebex.tessy.execution.api.TessyExecutionService;
import com.obbebex.tessy.execution.api.report.util.ReportFileNamePatterns;
import com.obbebex.tessy.model.common.TessyService;
import com.obbebex.tessy.model.service.Services;

import java.io.File;
import java.util.Collections;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The test overview report: the results of all test objects of the batch test in one file.
 */
public class TestOverviewReportJob extends ReportJob {

    public TestOverviewReportJob(ExecutionSettings settings, IProgressMonitor progress) {
        super("Generate Test Overview Report", settings, progress);
    }

    @Override
    protected IStatus generate(IProgressMonitor monitor) throws Exception {
        ExecutionSettings settings = getSettings();
        File reportXml = Services.require(TessyExecutionService.class).createBatchReportFile(settings);
        if (reportXml == null) {
            return Status.OK_STATUS;
        }
        // Only PROJECT and the date variables are resolved; $(MODULE) and $(TESTOBJECT) would stay
        // in the name as they are.
        String name = ReportFileNamePatterns.resolve(settings.getBatchReportFileNamePattern(), new Date(),
                Collections.singletonMap(ReportFileNamePatterns.PROJECT,
                        Services.require(TessyService.class).getProject().getName()));
        File reportFile = new File(getDirectory(settings.getBatchReportDirectory()), name + "." + REPORT_FORMAT);
        // Listeners receive the path that render returns, which may differ from the requested one.
        reportFile = render(reportXml, settings.getTestOverviewReportTemplate(), reportFile,
                settings.getBatchReportOptions(), monitor);
        fireReportGenerated(reportFile);
        return Status.OK_STATUS;
    }
}
