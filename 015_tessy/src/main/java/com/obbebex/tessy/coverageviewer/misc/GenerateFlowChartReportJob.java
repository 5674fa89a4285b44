/*
 * Runs a background Eclipse job that builds a PDF flow chart report from a report template and a
 * flow chart image, then places the results in an output directory. The run method fills the
 * template parameters, asks the report generation service for a reporting job, schedules it and
 * joins it. It then moves the PDF to a timestamped name and copies the image beside it before
 * deleting the source image. When this job, or the parent job if one is given, runs in a dialog,
 * the report opens at once, and after a successful run the progress entry keeps an action that
 * opens it later.
 */
package com.obbebex.tessy.coverageviewer.misc;

import com.obbebex.birt.reporting.api.ReportGenerationService;
import com.obbebex.birt.reporting.api.ReportingJob;
import com.obbebex.helper.commons.helper.FileHelper;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.application.Activator;
import com.obbebex.tessy.model.service.Services;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.progress.IProgressConstants;

public class GenerateFlowChartReportJob extends Job
{
    /**
     * Built from the report directory system property with a backslash separator; if the property
     * is unset, the concatenation starts with the text null.
     */
    public static String FLOW_CHART_REPORT_TEMPLATE = System.getProperty("com.obbebex.tessy.application.reportDir") + "\\" + "TESSY_FlowChart_Report.rptdesign";
    private final Shell shell;
    private String mainPDFFile;
    private final Job parentJob;
    private final String outputDirectory;
    private File flowChartGraphicsFile;
    private String testObjectName;
    
    /**
     * @param testObjectName 
     * @param flowChartFile 
     *
     */
    public GenerateFlowChartReportJob(Shell shell, Job parentJob, String testObjectName, String outputDirectory, File flowChartFile) {
        super("Generate Flow Chart Report");
        this.shell = shell;
        this.parentJob = parentJob;
        this.testObjectName = testObjectName;
		this.outputDirectory = outputDirectory;
		this.flowChartGraphicsFile = flowChartFile;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
     */
    protected IStatus run(IProgressMonitor monitor) {
        // Two units of work: one once the service is obtained, one after the reporting job has
        // finished.
        monitor.beginTask("Generating Report...", 2);
        try {
            
			ReportGenerationService reportGenerationService = Services.require(ReportGenerationService.class);
			monitor.worked(1);
            
            String tocTemplatePath = null;
            String mainTemplatePath = FLOW_CHART_REPORT_TEMPLATE;
			Map<String, Object> tocParameter = new HashMap<String, Object>();
            Map<String, Object> xmlFileNames = new HashMap<String, Object>();
            Map<String, Object> mainParameter = new HashMap<String, Object>();
            
            // The logo is optional; an empty setting is passed on as an empty string, and a
            // setting that names a missing file makes the run fail.
            String logoImage = Activator.getProperty("Test Report", "LogoImage");
            if (logoImage != null)
            {
            	logoImage = checkAndConvertToURI(logoImage);
            	mainParameter.put("LOGO_IMAGE", logoImage);
            }
            mainParameter.put("TESSY_VERSION", FileUtilities.getTessyVersion());
            mainParameter.put("TEST_OBJECT_NAME", testObjectName);
            mainParameter.put("FLOW_CHART_IMAGE", flowChartGraphicsFile.getAbsolutePath());
            
            // No table of contents template is given and the TOC and XML maps stay empty, so only
            // the main template and mainParameter shape the output.
            Job reportJob = reportGenerationService.generateReport("pdf", tocParameter, mainParameter, xmlFileNames,
                    tocTemplatePath, mainTemplatePath, mainPDFFile,
                    Display.getCurrent(), monitor);
            reportGenerationService.scheduleJob(monitor);
            
            // wait for job to finish
            reportJob.join();
            monitor.worked(1);
           
          	String fileName = "TESSY_FlowChartReport_"+testObjectName;
			mainPDFFile = ((ReportingJob) reportJob).getReportFilePath();
			// For a test object named Foo the PDF becomes TESSY_FlowChartReport_Foo_ plus the
			// timestamp plus .pdf, while the image copy gets TESSY_FlowChartReport_Foo with the
			// source image's extension and no timestamp.
			mainPDFFile = FileHelper.moveTo(mainPDFFile, outputDirectory, fileName + "_" + FileHelper.generateTimeStamp() + ".pdf");
			File pngFile = new File(outputDirectory, fileName + "." + FileHelper.findExtension(this.flowChartGraphicsFile.getName()));
			
			FileUtilities.copyFile(this.flowChartGraphicsFile, pngFile);
			FileUtilities.delete(this.flowChartGraphicsFile);
              
            final File reportFile = new File(mainPDFFile);
			IStatus status = reportJob.getResult();
            if (!status.isOK()) {
        		return status;
        	}
            // The dialog flag is read from the parent job when one is given, otherwise from this
            // job.
            Job job = parentJob == null ? this : parentJob;
            Object isModal = job.getProperty(IProgressConstants.PROPERTY_IN_DIALOG);
            if (isModal instanceof Boolean && ((Boolean) isModal).booleanValue()) 
            	openReport(reportFile);
            // Keeping the finished entry in the progress view with this action lets the user open
            // the report after a background run.
            setProperty(IProgressConstants.KEEP_PROPERTY, (Boolean) true);
            setProperty(IProgressConstants.ACTION_PROPERTY, new Action(){
				public void run() 
				{
					openReport(reportFile);
				}
			});
            return new Status(IStatus.OK, "com.obbebex.tessy.application", "Open Flow Chart Report");
        }
        catch (Throwable e) {
        	// Any failure, including an interrupted join, is rethrown unchecked and carries only
        	// the original message.
        	throw new RuntimeException("Error generating flow chart report: " + e.getMessage());
        }
        finally {
            // Runs on success, on the early status return and on failure alike.
            monitor.done();
        }
    }
    
    /**
     * @param file
     */
    private void openReport(File file) {
        try {
            FileHelper.openFile(shell, file.getName(), file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
	/**
	 * Turns an existing logo path into a file URI string for the template; an empty value gives an
	 * empty string.
	 */
	private String checkAndConvertToURI(String value)
	{
		if (value.isEmpty())
			return "";
		
		File f = new File(value);
    	if (f.exists() == false)
    		throw new RuntimeException("The given file name of the report logo image doesn't exist: " + value);
    	return f.toURI().toString();
	}
}
