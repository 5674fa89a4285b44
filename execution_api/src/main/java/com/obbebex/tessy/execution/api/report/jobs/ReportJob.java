/*
 * Base of every report job. It holds the settings, an optional outer progress monitor, the
 * listeners and one Eclipse Job whose run delegates to generate. Subclasses, inside generate,
 * resolve output directories with getDirectory, render with render, and announce the result with
 * fireReportGenerated. Any exception thrown by generate becomes an ERROR status of the job instead
 * of escaping.
 */
package com.obbebex.tessy.execution.api.report.jobs;

import com.obbebex.birt.reporting.api.ReportGenerationService;
import com.obbebex.birt.reporting.api.ReportOption;
import com.obbebex.birt.reporting.api.ReportingJob;
import com.obbebex.tessy.execution.api.ExecutionSettings;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.service.Services;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * A report of a batch test: writes the report XML and has the report renderer
 * ({@link ReportGenerationService}) turn it into the report file. {@link #getJob()} is the
 * Eclipse job that does it.
 */
public abstract class ReportJob {

    /**
     * Plugin id of the statuses that report jobs return.
     */
    protected static final String PLUGIN_ID = "com.obbebex.tessy.execution.api";

    /**
     * The format the report files are rendered in.
     */
    protected static final String REPORT_FORMAT = "html";

    private final ExecutionSettings settings;
    private final IProgressMonitor progress;
    /**
     * Copy-on-write, so listeners added or removed while fireReportGenerated runs do not disturb
     * the loop; that loop works on a snapshot.
     */
    private final List<ReportJobListener> listeners = new CopyOnWriteArrayList<ReportJobListener>();
    private final Job job;

    protected ReportJob(String name, ExecutionSettings settings, IProgressMonitor progress) {
        this.settings = settings;
        this.progress = progress;
        // Created once in the constructor, so getJob always returns the same instance, named after
        // the subclass's display name.
        this.job = new Job(name) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                // The outer progress gets exactly one unit per job. beginTask happens here, and
                // done happens in finally, whether generate succeeds, throws or returns a cancel
                // status.
                if (ReportJob.this.progress != null) {
                    ReportJob.this.progress.beginTask(getName(), 1);
                }
                try {
                    return generate(monitor);
                } catch (Exception e) {
                    return new Status(IStatus.ERROR, PLUGIN_ID, String.format("Failed to generate the %s: %s",
                            getName(), e.getMessage()), e);
                } finally {
                    if (ReportJob.this.progress != null) {
                        ReportJob.this.progress.done();
                    }
                }
            }
        };
    }

    public Job getJob() {
        return job;
    }

    public ExecutionSettings getSettings() {
        return settings;
    }

    public void addListener(ReportJobListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ReportJobListener listener) {
        listeners.remove(listener);
    }

    /**
     * Subclasses call this only after a successful render, so a failed or canceled job notifies no
     * listener.
     */
    protected void fireReportGenerated(File reportFileOrDirectory) {
        for (ReportJobListener listener : listeners) {
            listener.reportGenerated(this, reportFileOrDirectory);
        }
    }

    /**
     * Writes the report; runs in the job.
     */
    protected abstract IStatus generate(IProgressMonitor monitor) throws Exception;

    /**
     * Expands the $(...) variables of a report directory setting and makes it a directory path of
     * this system.
     */
    protected static File getDirectory(String directory) {
        // A null or empty setting falls back to the default directory. Project variables are then
        // expanded, and both slash kinds are turned into the system separator, so "reports/batch"
        // becomes "reports\batch" on Windows.
        String path = directory == null || directory.isEmpty() ? ExecutionSettings.DEFAULT_REPORT_DIRECTORY : directory;
        Project project = Services.require(com.obbebex.tessy.model.common.TessyService.class).getProject();
        if (project != null) {
            path = project.expand(path);
        }
        File result = new File(path.replace('\\', File.separatorChar).replace('/', File.separatorChar));
        // The result of mkdirs is ignored; a directory that cannot be created only surfaces when
        // the renderer writes into it.
        result.mkdirs();
        return result;
    }

    /**
     * Renders one report file from the report XML with the given template and waits for it.
     *
     * @return the report file
     */
    protected File render(File reportXml, String template, File reportFile, Collection<? extends ReportOption> options,
            IProgressMonitor monitor) throws Exception {
        // Options become renderer parameters keyed by option key; if two options share a key, the
        // later one wins.
        Map<String, Object> parameters = new HashMap<String, Object>();
        if (options != null) {
            for (ReportOption option : options) {
                parameters.put(option.getKey(), option.getValue());
            }
        }
        Map<String, Object> xmlFiles = new HashMap<String, Object>();
        // The XML is handed to the renderer by absolute path under the key "report".
        xmlFiles.put("report", reportXml.getAbsolutePath());

        ReportGenerationService service = Services.require(ReportGenerationService.class);
        Job renderJob = service.generateReport(REPORT_FORMAT, reportFile.getAbsolutePath(), false, null, parameters,
                xmlFiles, null, template, reportFile.getAbsolutePath(), null, settings.getLogoImage(), monitor, 1, null);
        // Scheduling and then joining makes render block until rendering ends. An
        // InterruptedException from join propagates and becomes the job's ERROR status.
        renderJob.schedule();
        renderJob.join();
        IStatus result = renderJob.getResult();
        // Only ERROR severity throws; a WARNING or CANCEL result still returns the file.
        if (result != null && result.getSeverity() == IStatus.ERROR) {
            throw new Exception(result.getMessage(), result.getException());
        }
        // A ReportingJob can say where it actually wrote the report; any other job type returns
        // the requested path.
        return renderJob instanceof ReportingJob ? new File(((ReportingJob) renderJob).getReportFilePath()) : reportFile;
    }
}
