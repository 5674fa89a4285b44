/*
 * Planning coverage variant of CoverageReportJob. Each hook reads the planning coverage group of
 * the settings, so this report shares the XML layout, rendering and coverage template with the
 * execution report and differs only in which requirements, test means and output settings it uses.
 */
package com.obbebex.tessy.execution.api.report.jobs;

import com.obbebex.birt.reporting.api.ReportOption;
import com.obbebex.ite.requirement.api.RequirementDocument;
import com.obbebex.ite.testmeans.api.TestMean;
import com.obbebex.tessy.execution.api.ExecutionSettings;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The requirement planning coverage report.
 */
public class PlanningCoverageReportJob extends CoverageReportJob {

    /**
     * The type "planning" produces the file planning_coverage_report.xml and the root attribute
     * type="planning".
     */
    public PlanningCoverageReportJob(ExecutionSettings settings, IProgressMonitor progress) {
        super("Generate Planning Coverage Report", "planning", settings, progress);
    }

    @Override
    protected List<RequirementDocument> getRequirements() {
        return getSettings().getPlanningCoverageReportRequirements();
    }

    @Override
    protected List<TestMean> getTestMeans() {
        return getSettings().getPlanningCoverageReportTestMeans();
    }

    @Override
    protected String getReportDirectory() {
        return getSettings().getPlanningCoverageReportDirectory();
    }

    @Override
    protected String getFileNamePattern() {
        return getSettings().getPlanningCoverageReportFileNamePattern();
    }

    @Override
    protected List<ReportOption> getOptions() {
        return getSettings().getPlanningCoverageReportOptions();
    }
}
