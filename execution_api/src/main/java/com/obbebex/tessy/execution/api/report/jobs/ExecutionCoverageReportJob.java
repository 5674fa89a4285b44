/*
 * Execution coverage variant of CoverageReportJob. Each hook reads the execution coverage group of
 * the settings, so this report shares the XML layout, rendering and coverage template with the
 * planning report and differs only in the data and output settings it reads.
 */
package com.obbebex.tessy.execution.api.report.jobs;

import com.obbebex.birt.reporting.api.ReportOption;
import com.obbebex.ite.requirement.api.RequirementDocument;
import com.obbebex.ite.testmeans.api.TestMean;
import com.obbebex.tessy.execution.api.ExecutionSettings;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The requirement execution coverage report.
 */
public class ExecutionCoverageReportJob extends CoverageReportJob {

    /**
     * The type "execution" produces the file execution_coverage_report.xml and the root attribute
     * type="execution".
     */
    public ExecutionCoverageReportJob(ExecutionSettings settings, IProgressMonitor progress) {
        super("Generate Execution Coverage Report", "execution", settings, progress);
    }

    @Override
    protected List<RequirementDocument> getRequirements() {
        return getSettings().getExecutionCoverageReportRequirements();
    }

    @Override
    protected List<TestMean> getTestMeans() {
        return getSettings().getExecutionCoverageReportTestMeans();
    }

    @Override
    protected String getReportDirectory() {
        return getSettings().getExecutionCoverageReportDirectory();
    }

    @Override
    protected String getFileNamePattern() {
        return getSettings().getExecutionCoverageReportFileNamePattern();
    }

    @Override
    protected List<ReportOption> getOptions() {
        return getSettings().getExecutionCoverageReportOptions();
    }
}
