/*
 * Builds the report jobs that the settings ask for and returns their Eclipse jobs without
 * scheduling them. An optional outer monitor is split into one equal unit per job. After all jobs
 * exist, each one goes through every registered initializer whose report type matches it.
 * Initializers arrive through the bind and unbind methods and are kept in a concurrent map, so
 * registrations can change while jobs are being created.
 */
package com.obbebex.tessy.execution.api.report;

import com.obbebex.tessy.execution.api.ExecutionSettings;
import com.obbebex.tessy.execution.api.report.jobs.ExecutionCoverageReportJob;
import com.obbebex.tessy.execution.api.report.jobs.PlanningCoverageReportJob;
import com.obbebex.tessy.execution.api.report.jobs.ReportJob;
import com.obbebex.tessy.execution.api.report.jobs.ReportJobInitializer;
import com.obbebex.tessy.execution.api.report.jobs.TestDetailsReportJob;
import com.obbebex.tessy.execution.api.report.jobs.TestOverviewReportJob;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

/**
 * {@link TessyReportService} (a Declarative Services component): creates the report jobs of the
 * settings and hands each to the registered {@link ReportJobInitializer}s of its type.
 */
public class TessyReportServiceImpl implements TessyReportService {

    /**
     * Maps each initializer to its report type, stored as a string. The empty string stands for
     * "every job" because ConcurrentHashMap rejects null values.
     */
    private final Map<ReportJobInitializer, String> initializers = new ConcurrentHashMap<ReportJobInitializer, String>();

    /**
     * DS bind method of the ReportJobInitializer services.
     */
    public void addInitializer(ReportJobInitializer initializer, Map<String, ?> properties) {
        // A null properties map or a missing property both become "", so the initializer sees
        // every job. A non-string property value is compared through its toString().
        Object reportType = properties == null ? null : properties.get(ReportJobInitializer.REPORT_TYPE_PROPERTY);
        initializers.put(initializer, reportType == null ? "" : reportType.toString());
    }

    /**
     * After removal, the initializer only misses jobs created later; jobs that were already
     * initialized keep whatever it set.
     */
    public void removeInitializer(ReportJobInitializer initializer) {
        initializers.remove(initializer);
    }

    @Override
    public List<Job> createReportJobs(ExecutionSettings settings, IProgressMonitor monitor) {
        List<ReportJob> reportJobs = new ArrayList<ReportJob>();
        // Number of enabled reports. For example, with the overview and planning coverage reports
        // enabled, count is 2 and each job gets half of the outer monitor's work.
        int count = (settings.getGenerateBatchReport() ? 1 : 0) + (settings.getGenerateTestReport() ? 1 : 0)
                + (settings.getGeneratePlanningCoverageReport() ? 1 : 0)
                + (settings.getGenerateExecutionCoverageReport() ? 1 : 0);
        // Keeps the total at 1 or more even when no report is enabled. A null monitor makes split
        // hand null to every job.
        SubMonitor progress = monitor == null ? null : SubMonitor.convert(monitor, Math.max(count, 1));
        if (settings.getGenerateBatchReport()) {
            reportJobs.add(new TestOverviewReportJob(settings, split(progress)));
        }
        if (settings.getGenerateTestReport()) {
            reportJobs.add(new TestDetailsReportJob(settings, split(progress)));
        }
        if (settings.getGeneratePlanningCoverageReport()) {
            reportJobs.add(new PlanningCoverageReportJob(settings, split(progress)));
        }
        if (settings.getGenerateExecutionCoverageReport()) {
            reportJobs.add(new ExecutionCoverageReportJob(settings, split(progress)));
        }

        // Initializers run only after all jobs are built. For one job, they run in the map's
        // iteration order, not in registration order.
        List<Job> result = new ArrayList<Job>();
        for (ReportJob reportJob : reportJobs) {
            for (Map.Entry<ReportJobInitializer, String> entry : initializers.entrySet()) {
                String type = entry.getValue();
                // The type is matched against the simple class name, for example
                // "TestDetailsReportJob".
                if (type.isEmpty() || type.equals(reportJob.getClass().getSimpleName())) {
                    entry.getKey().initialize(reportJob, settings);
                }
            }
            result.add(reportJob.getJob());
        }
        return result;
    }

    /**
     * SubMonitor.split throws OperationCanceledException if the outer monitor has already been
     * canceled, so a cancel stops the creation of further jobs.
     */
    private static IProgressMonitor split(SubMonitor progress) {
        return progress == null ? null : progress.split(1);
    }
}
