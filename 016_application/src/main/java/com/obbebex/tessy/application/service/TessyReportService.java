/*
 * Produces a requirement planning or execution coverage PDF from generated XML data. Each public
 * entry point resets the per-run fields, sets the output directory and mode, and calls
 * generateReport. generateReport makes sure the workspace Reports and Exports folders and the
 * output directory exist, and writes overview and detailed coverage XML into Exports with copies
 * in the output directory. It then gathers main parameters from the logo setting and report
 * options, runs the report generation service through generatePDF, copies the produced PDF to a
 * timestamped file and deletes temporary files. The fields hold the state of the latest run, which
 * getPDFFile exposes.
 */
package com.obbebex.tessy.application.service;

import com.obbebex.birt.reporting.api.ReportGenerationService;
import com.obbebex.birt.reporting.api.ReportOption;
import com.obbebex.birt.reporting.api.ReportingJob;
import com.obbebex.helper.commons.helper.FileHelper;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.application.Activator;
import com.obbebex.tessy.execution.api.ExecutionSettings;
import com.obbebex.ui.commons.helper.BundleContextHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;

public class TessyReportService
{
    /**
     * Folder names under the workspace root. generateReport creates both when they are absent.
     */
    private final static String REPORTS_SAVEPATH = "Reports"; //$NON-NLS-1$
    private final static String EXPORTS_SAVEPATH = "Exports"; //$NON-NLS-1$
    /**
     * Key of a system property whose value is the template file name inside the report directory.
     * It is used for both planning and execution reports.
     */
    private final static String RQMT_EXECUTION_COVERAGE_REPORT_TEMPLATE = "RQMT_EXECUTION_COVERAGE_REPORT_TEMPLATE";
    /**
     * Base names of the final PDF. generateReport appends an underscore, a local timestamp and
     * .pdf.
     */
    private final static String PLANNING_COVERAGE_REPORT_FILE_NAME = "TESSY_RequirementPlanningCoverageReport";
    private final static String EXECUTION_COVERAGE_REPORT_FILE_NAME = "TESSY_RequirementExecutionCoverageReport";

    private ReportGenerationService reportGenerationService;
    private Map<String, Object> tocparameter;
    private Map<String, Object> mainparameter;
    private String reportType;
    private String toctemplatepath;
    /**
     * Maps the data source keys COVERAGE_OVERVIEW_XML and COVERAGE_DETAIL_XML to the absolute
     * paths of the XML files in the Exports folder.
     */
    private Map<String, Object> xmlFileNames;

    private String mainPDFFile;
    /**
     * Path of the PDF that the report job produced. It stays null when the job is not a
     * ReportingJob.
     */
    private String generatedPDFReportFile;
    private List<String> filesToDelete;
    private String titlePDFFile;
    private String tocTMPFile;
    private String pageNumberTMPFile;
    private String initialMainTMPFile;
    private String mergedTMPFile;
    /**
     * The timestamped PDF in the output directory that getPDFFile returns. It is null after reset
     * until generateReport names it.
     */
    private File finalPDF;
    private boolean isExecutionCoverageReport = false;
    private File outputDirectory;

    public void generatePlanningCoverageReport(ExecutionSettings settings, IProgressMonitor monitor) throws IOException,
                                                                                                     InvocationTargetException, InterruptedException
    {
        reset();
        // The directory comes from the planning settings. reset runs first so that fields from an
        // earlier run do not carry over.
        this.outputDirectory = new File(settings.getPlanningCoverageReportDirectory());
        isExecutionCoverageReport = false;
        generateReport(settings, monitor);

    }

    public void generateExecutionCoverageReport(ExecutionSettings settings, IProgressMonitor monitor) throws IOException,
                                                                                                      InvocationTargetException, InterruptedException
    {
        reset();
        this.outputDirectory = new File(settings.getExecutionCoverageReportDirectory());
        isExecutionCoverageReport = true;
        generateReport(settings, monitor);
    }

    private void generateReport(ExecutionSettings settings, IProgressMonitor monitor) throws IOException,
                                                                                     InvocationTargetException, InterruptedException
    {
        // Fresh collections for each run. reset leaves them null, so they must be created here
        // before anything fills them.
        filesToDelete = new ArrayList<String>();
        xmlFileNames = new HashMap<String, Object>();
        this.reportGenerationService = BundleContextHelper.lookupService(Activator.getDefault().getBundle().getBundleContext(),
                                                                         ReportGenerationService.class);
        tocparameter = new HashMap<String, Object>();
        mainparameter = new HashMap<String, Object>();

        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        String workspacepath = workspace.getRoot().getLocation().toOSString();

        String savePath = REPORTS_SAVEPATH;
        String reportTarget = workspacepath + File.separator + savePath;
        String exportTarget = workspacepath + File.separator + EXPORTS_SAVEPATH;

        // check directories. If they do not exist, create as much as necessary
        File targetFile = new File(reportTarget);
        // mkdirs is called when the folder is missing, or when its parent exists but the path is
        // not a directory.
        if (!targetFile.exists() ||
                   (targetFile.getParentFile().exists() && !targetFile.isDirectory())){
            targetFile.mkdirs(); // intermediates '..' folders also be created
        }

        File targetExportFile = new File(exportTarget);
        if (!targetExportFile.exists() ||
                   (targetExportFile.getParentFile().exists() && !targetExportFile.isDirectory())){
            targetExportFile.mkdirs(); // intermediates '..' folders also be
                                       // created
        }

        // Unlike the workspace folders, a failure to create the output directory stops the run
        // with an exception.
        if (!outputDirectory.exists() && !outputDirectory.mkdirs()){
            throw new RuntimeException(String.format("Failed to create report output directory '%s'",
                                                     outputDirectory.getAbsoluteFile()));
        }

        // Get logo Image
        String logoImage = Activator.getProperty("Test Report", "LogoImage");
        // A missing setting leaves LOGO_IMAGE unset. An empty setting stores an empty string, and
        // a path to a file that does not exist throws.
        if (logoImage != null){
            logoImage = checkAndConvertToURI(logoImage);
            mainparameter.put("LOGO_IMAGE", logoImage);
        }

        if (isExecutionCoverageReport){
            // Create Overview file coverage. xml
            targetFile = new File(targetExportFile, "RequirementExecutionCoverageOverview.xml");
            // The generator's constructor and generateOverviewXml get the same flag, so both use
            // the execution lists of the settings.
            RequirementCoverageXmlOverviewGenerator overviewGenerator = new RequirementCoverageXmlOverviewGenerator(settings, isExecutionCoverageReport);
            overviewGenerator.generateOverviewXml(targetFile, isExecutionCoverageReport);
            // The report reads the Exports file through xmlFileNames. The output directory gets a
            // copy with a TESSY_ prefixed name.
            FileUtilities.copyFile(targetFile, new File(outputDirectory,
                                                        "TESSY_RequirementExecutionCoverageOverview.xml"));
            xmlFileNames.put("COVERAGE_OVERVIEW_XML", targetFile.getAbsolutePath());

            // Create Detail Coverage file .xml

            targetFile = new File(targetExportFile, "TestExecutionCoverageReportDetailed.xml");
            RequirementCoverageXmlDetailsGenerator detailsGenerator = new RequirementCoverageXmlDetailsGenerator();
            detailsGenerator.generateDetailsXml(targetFile, settings, isExecutionCoverageReport);
            FileUtilities.copyFile(targetFile, new File(outputDirectory,
                                                        "TESSY_RequirementExecutionCoverageDetailed.xml"));
            xmlFileNames.put("COVERAGE_DETAIL_XML", targetFile.getAbsolutePath());
            finalPDF = new File(outputDirectory, EXECUTION_COVERAGE_REPORT_FILE_NAME + "_"
                                                                          + FileHelper.generateTimeStampLocalTime()
                                                                         + ".pdf");
            
            // Report options are added after LOGO_IMAGE, so an option with that key replaces the
            // logo value.
            for (ReportOption option : settings.getExecutionCoverageReportOptions()){
                mainparameter.put(option.getKey(), option.getValue());
            }
            
        } else {
            // Create Overview file coverage. xml
            targetFile = new File(targetExportFile, "RequirementPlanningCoverageOverview.xml");
            // Same steps as the execution branch, with planning file names, planning report
            // options and the flag false.
            RequirementCoverageXmlOverviewGenerator overviewGenerator = new RequirementCoverageXmlOverviewGenerator(settings, isExecutionCoverageReport);
            overviewGenerator.generateOverviewXml(targetFile, isExecutionCoverageReport);
            FileUtilities.copyFile(targetFile, new File(outputDirectory,
                                                        "TESSY_RequirementPlanningCoverageOverview.xml"));
            xmlFileNames.put("COVERAGE_OVERVIEW_XML", targetFile.getAbsolutePath());

            // Create Detail Coverage file .xml

            targetFile = new File(targetExportFile, "TestPlanningCoverageReportDetailed.xml");
            RequirementCoverageXmlDetailsGenerator detailsGenerator = new RequirementCoverageXmlDetailsGenerator();
            detailsGenerator.generateDetailsXml(targetFile, settings, isExecutionCoverageReport);
            FileUtilities.copyFile(targetFile, new File(outputDirectory,
                                                        "TESSY_RequirementPlanningCoverageDetailed.xml"));
            xmlFileNames.put("COVERAGE_DETAIL_XML", targetFile.getAbsolutePath());
            finalPDF = new File(outputDirectory,PLANNING_COVERAGE_REPORT_FILE_NAME + "_"
                                                                          + FileHelper.generateTimeStampLocalTime()
                                                                         + ".pdf");
            for (ReportOption option : settings.getPlanningCoverageReportOptions()){
                mainparameter.put(option.getKey(), option.getValue());
            }        
        }

        // One unit of progress is reported after the XML files and another after the PDF is
        // generated.
        monitor.worked(1);

        String appPath = System.getProperty("com.obbebex.tessy.application.reportDir");
        // The template path is the reportDir property value, a backslash, and the template file
        // name from the RQMT_EXECUTION_COVERAGE_REPORT_TEMPLATE property.
        String installPath = appPath + "\\";
        generatePDF(monitor, installPath + System.getProperty(RQMT_EXECUTION_COVERAGE_REPORT_TEMPLATE));

        monitor.worked(1);
        // The generated PDF is copied, not moved, to finalPDF before the temporary files are
        // deleted.
        File sourceFile = new File(generatedPDFReportFile);
        FileUtilities.copyFile(sourceFile, finalPDF);

        deleteFiles();

    }
    
    /**
     * Clears per-run results so that getPDFFile and the generated file path cannot refer to an
     * earlier run when a new one fails early.
     */
    private void reset()
    {
        generatedPDFReportFile = null;
        reportGenerationService = null;
        isExecutionCoverageReport = false;
        mainPDFFile = null;
        mainparameter = null;
        tocparameter = null;
        xmlFileNames = null;
        filesToDelete = null;
        finalPDF = null;
    }

    private void generatePDF(IProgressMonitor monitor, String mainTemplatePath)
    {
        reportType = "pdf";
        toctemplatepath = null;
        // No TOC template or TOC parameters are given. mainparameter and xmlFileNames carry the
        // data for the main template.
        Job job = reportGenerationService.generateReport(reportType, "Output path will be ignored!", false,
                                                         tocparameter, mainparameter, xmlFileNames,
                                                         toctemplatepath, mainTemplatePath, mainPDFFile, null,
                                                         null, monitor, 0, null);
        // If the job is not a ReportingJob, generatedPDFReportFile stays null, and creating the
        // source File in generateReport then throws NullPointerException.
        if (job instanceof ReportingJob){
            generatedPDFReportFile = ((ReportingJob) job).getReportFilePath();
        }
    }

    public File getPDFFile()
    {
        return finalPDF;
    }

    private void deleteFiles()
    {
        // Any exception during cleanup is caught and ignored, so a failed deletion does not fail a
        // report that was already copied.
        try{
            // Each path goes to removeFile unless it is the same String instance as mainPDFFile,
            // in which case null is passed. The temporary fields below are compared the same way
            // against generatedPDFReportFile.
            for (String f : filesToDelete){
                FileHelper.removeFile((f != mainPDFFile) ? f : null);
            }

            FileHelper.removeFile((mergedTMPFile != generatedPDFReportFile) ? mergedTMPFile : null);
            FileHelper.removeFile((titlePDFFile != generatedPDFReportFile) ? titlePDFFile : null);
            FileHelper.removeFile((tocTMPFile != generatedPDFReportFile) ? tocTMPFile : null);
            FileHelper.removeFile((pageNumberTMPFile != generatedPDFReportFile) ? pageNumberTMPFile : null);
            FileHelper.removeFile((initialMainTMPFile != generatedPDFReportFile) ? initialMainTMPFile : null);
        }catch (Exception e){
        }
    }

    /**
     * Turns a logo file path into a file URI string for the report. An empty value yields an empty
     * string, and a path that does not exist throws RuntimeException.
     */
    private String checkAndConvertToURI(String value)
    {

        if (value.isEmpty()){ return ""; }

        File f = new File(value);
        if (!f.exists()){
            throw new RuntimeException(
                                                 "The given file name of the report logo image doesn't exist: "
                                                                   + value);
        }
        return f.toURI().toString();
    }

}
