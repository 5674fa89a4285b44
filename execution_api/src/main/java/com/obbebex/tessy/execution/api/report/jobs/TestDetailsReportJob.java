/*
 * Renders one test details file per report XML that TessyExecutionService provides for the
 * settings. When a plot generator is set, it first writes the plot images of each test run next to
 * that run's XML. Problems with the plot generator are collected in a MultiStatus and do not stop
 * rendering, while a render failure throws and ends the job through ReportJob. Listeners get the
 * single file, or the report directory when there are several.
 */
package com.obbebex.tessy.execution.api.report.jobs;

import com.obbebex.tessy.execution.api.ExecutionSettings;
import com.obbebex.tessy.execution.api.TessyExecutionService;
import com.obbebex.tessy.execution.api.TestReportFile;
import com.obbebex.tessy.execution.api.report.util.ReportFileNamePatterns;
import com.obbebex.tessy.model.common.TessyService;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.service.Services;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * The test details report: one file per test object (or selected test run) with its test cases,
 * values, coverage and plots.
 */
public class TestDetailsReportJob extends ReportJob {

    /**
     * Null means no plots. It must be set before the job runs, because generate reads it only
     * then.
     */
    private PlotGenerator plotGenerator;

    public TestDetailsReportJob(ExecutionSettings settings, IProgressMonitor progress) {
        super("Generate Test Details Report", settings, progress);
    }

    /**
     * @param plotGenerator writes the plot images of the test runs; without one the report has no
     *            plots
     */
    public void setPlotGenerator(PlotGenerator plotGenerator) {
        this.plotGenerator = plotGenerator;
    }

    @Override
    protected IStatus generate(IProgressMonitor monitor) throws Exception {
        ExecutionSettings settings = getSettings();
        List<TestReportFile> reportFiles = Services.require(TessyExecutionService.class).createTestReportFiles(settings);
        // With no report XML, nothing is rendered, the monitor is left untouched and no listener
        // is notified.
        if (reportFiles.isEmpty()) {
            return Status.OK_STATUS;
        }
        MultiStatus result = new MultiStatus(PLUGIN_ID, IStatus.OK, "Test details report", null);
        // Plots are enabled only when a generator exists and initialize returns null or OK. A
        // non-OK initialize adds its status and disables plots for the whole run, and close is
        // then never called.
        boolean plots = plotGenerator != null && addStatus(result, plotGenerator.initialize());
        File directory = getDirectory(settings.getTestReportDirectory());
        // One date for all files, so $(DATE) and $(TIME) resolve the same way in every file of
        // this run.
        Date date = new Date();
        File lastReport = null;
        monitor.beginTask(getJob().getName(), reportFiles.size());
        try {
            for (TestReportFile reportFile : reportFiles) {
                // Canceling returns CANCEL_STATUS at once. Files already rendered stay, the
                // finally block still closes the generator and ends the monitor, and no listener
                // is notified.
                if (monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }
                File reportXml = reportFile.getFile();
                // Only reports of a test run get plots. Images go into the XML's own directory,
                // given with a trailing separator.
                if (plots && reportFile.getTestRun() != null) {
                    addStatus(result, plotGenerator.generatePlots(reportFile.getTestRun(), reportXml.getParent() + File.separator));
                }
                TestObject testObject = reportFile.getTestObject();
                Map<String, String> values = new HashMap<String, String>();
                values.put(ReportFileNamePatterns.PROJECT, Services.require(TessyService.class).getProject().getName());
                values.put(ReportFileNamePatterns.MODULE, testObject.getModule().getName());
                values.put(ReportFileNamePatterns.TESTOBJECT, testObject.getName());
                // Files whose pattern resolves to the same name, for example when the pattern
                // lacks $(MODULE) and $(TESTOBJECT), are rendered to the same path one after
                // another.
                String name = ReportFileNamePatterns.resolve(settings.getTestReportFileNamePattern(), date, values);
                lastReport = render(reportXml, settings.getTestDetailsReportTemplate(),
                        new File(directory, name + "." + REPORT_FORMAT), settings.getTestReportOptions(), monitor);
                monitor.worked(1);
            }
        } finally {
            if (plots) {
                plotGenerator.close();
            }
            monitor.done();
        }
        // For example, with 1 file listeners get that file; with 3 files they get the report
        // directory.
        fireReportGenerated(reportFiles.size() == 1 ? lastReport : directory);
        // Stays OK unless a plot status was added; the MultiStatus then takes the worst severity
        // among the added statuses.
        return result;
    }

    /**
     * Returns false when it recorded a non-OK status, and true for null or OK.
     */
    private static boolean addStatus(MultiStatus result, IStatus status) {
        if (status != null && !status.isOK()) {
            result.add(status);
            return false;
        }
        return true;
    }
}
