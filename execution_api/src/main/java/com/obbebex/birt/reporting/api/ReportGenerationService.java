package com.obbebex.birt.reporting.api;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Renders report templates with the report XML files the program writes (an OSGi service).
 */
public interface ReportGenerationService {

    /**
     * Returns the optional boolean parameters the given report template declares, each with its
     * default value; an unknown or missing template has none.
     */
    List<ReportOption> getOptionalReportParameters(String templatePath);

    /**
     * Creates (does not schedule) the job that renders a report.
     *
     * @param format the output format, e.g. "pdf" or "html"
     * @param outputPath the output file, used when {@code mainFile} is null
     * @param openReport whether the caller opens the report when it is done
     * @param tocParameters parameters of the table of contents template
     * @param mainParameters parameters of the main template (option keys to values)
     * @param xmlFiles the report XML data sources, by data set name to file path
     * @param tocTemplatePath the table of contents template, may be null
     * @param mainTemplatePath the main template
     * @param mainFile the file to write the main report to, may be null
     * @param titleFile the file of a title page, may be null
     * @param logoImage the logo image shown in the report, may be null
     * @param monitor the caller's progress monitor, may be null
     * @param pageOffset the number of the first page
     * @param pageNumberFile a file with page numbers, may be null
     * @return a {@link ReportingJob}
     */
    Job generateReport(String format, String outputPath, boolean openReport, Map<String, Object> tocParameters,
            Map<String, Object> mainParameters, Map<String, Object> xmlFiles, String tocTemplatePath,
            String mainTemplatePath, String mainFile, String titleFile, String logoImage, IProgressMonitor monitor,
            int pageOffset, String pageNumberFile);

    /**
     * Creates the job that renders a report into a file the service chooses; {@link
     * #scheduleJob(IProgressMonitor)} schedules it.
     *
     * @param display the display of the calling user interface, may be null
     */
    Job generateReport(String format, Map<String, Object> tocParameters, Map<String, Object> mainParameters,
            Map<String, Object> xmlFiles, String tocTemplatePath, String mainTemplatePath, String mainFile,
            Object display, IProgressMonitor monitor);

    /**
     * Schedules the job last created with the given monitor.
     */
    void scheduleJob(IProgressMonitor monitor);
}
