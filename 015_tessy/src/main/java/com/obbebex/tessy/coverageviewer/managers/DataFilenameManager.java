package com.obbebex.tessy.coverageviewer.managers;

import com.obbebex.tessy.coverageviewer.misc.SysWrap;
import com.obbebex.tessy.coverageviewer.misc.xml.XmlHelper;

import java.io.File;
import java.io.Reader;

import org.eclipse.jface.dialogs.MessageDialog;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Manages the filenames needed by the Client.
 * Also checks, if the files exist.
 */
public class DataFilenameManager
{

	/**
	 * Set by the public constructor, so a later constructor call replaces the instance getInstance
	 * returns.
	 */
	private static DataFilenameManager instance;

	private String flow;

	private String coverage;

	private String modulepath;

	private String modulename;

	private String testobjectname;

	private String directory;

	/**
	 * Creates the single instance of this manager.
	 * Use getInstance() to get the reference.
	 */
	public DataFilenameManager()
	{
		instance = this;
	}

	/**
	 * Gets the single instance of the DataFilenameManager
	 */
	public static DataFilenameManager getInstance()
	{
		if (instance == null)
		{
			new DataFilenameManager();
		}
		return instance;
	}

	/**
	 * Sets the new directory. If this is not a valid directory
	 * and error will be shown.
	 */
	public boolean setFileDirectory(String dirname)
	{
		directory = dirname;

		// The directory is stored even when it does not exist, so getDirName can return an invalid
		// path after a false result.
		if (!new File(dirname).exists())
		{
			MessageDialog.openError(SysWrap.DISPLAY.getActiveShell(),
					"Coverage Viewer", "Invalid source directory!");
			return false;
		}
		return true;
	}

	/**
	 * Reads the whole information inside the passed file,
	 * parse the XML and extract needed informations.
	 */
	public void setFilenames(String filename)
	{
		processFileData(XmlHelper.createDocumentFromFile(filename));
	}

	/**
	 * Reads the whole information inside the passed Reader,
	 * parse the XML and extract needed informations.
	 */
	public void setFilenames(Reader reader)
	{
		processFileData(XmlHelper.createDocumentFromReader(reader));
	}

	/**
	 * Sets only flow and coverage; modulepath, modulename and testobjectname keep their earlier
	 * values.
	 */
	public void setFilenames(String flow, String coverage)
	{
		this.flow = flow;
		this.coverage = coverage;
	}

	private void processFileData(Document doc)
	{
		Element root = doc.getRootElement();

		// get(0) throws when no flow child exists, so the null check below never sees a missing
		// element.
		Element elFlow = (Element) (root.getChildren("flow").get(0));
		if (elFlow != null)
		{
			flow = elFlow.getAttributeValue("file");
			// Stores the flow file's parent directory with a trailing separator, e.g.
			// "/a/flow.xml" gives "/a/".
			PreferenceManager.getInstance().putModulePath(new File(flow).getParent() + File.separator);
		}

		Element elCoverage = (Element) (root.getChildren("coverage").get(0));

		if (elCoverage != null)
		{
			coverage = elCoverage.getAttributeValue("file");
		}

		Element elModulePath = root.getChild("modulepath");

		if (elModulePath != null)
		{
			modulepath = elModulePath.getAttributeValue("path");
		}

		Element elModuleName = root.getChild("module");

		if (elModuleName != null)
		{
			modulename = elModuleName.getAttributeValue("name");
		}

		Element elTestobjectName = root.getChild("testobject");

		if (elTestobjectName != null)
		{
			testobjectname = elTestobjectName.getAttributeValue("name");
		}
		
		// A scenario element makes both scenario properties point to the module path; otherwise
		// they are reset to empty.
		if (root.getChild("scenario") != null)
		{
			// If no modulepath element was read, the value becomes "null/".
			System.setProperty("-scenarioIDBContent", modulepath + File.separator);
			System.setProperty("-scenarioContent", modulepath + File.separator);			
		}
		else
		{
			System.setProperty("-scenarioContent", "");	
			System.setProperty("-scenarioIDBContent", "");		
		}
	}

	/**
	 * Gets the actual directory containing the information wanted by the Client.
	 */
	public String getDirName()
	{
		return directory;
	}

	/**
	 * Gets the filename of the flow file.
	 */
	public String getFlowFilename()
	{
		return flow;
	}

	/**
	 * Gets the filename of the coverage file.
	 */
	public String getCoverageFilename()
	{
		return coverage;
	}
	
	/**
	 * Gets the modulepath read in by {@link #setFilenames(String)}.
	 */
	public String getModulepath()
	{
		return modulepath;
	}
	
	/**
	 * Gets the modulename read in by {@link #setFilenames(String)}.
	 */
	public String getModulename()
	{
		return modulename;
	}
	
	/**
	 * Gets the testobjectname read in by {@link #setFilenames(String)}.
	 */
	public String getTestobjectname()
	{
		return testobjectname;
	}

	/**
	 * Checks, if all necessary files are available.
	 */
	public boolean checkFiles(boolean showError)
	{
		// Both flow and coverage filenames must be set before existence is checked.
		if (!hasData())
			return false;

		File fFlow = new File(getFlowFilename());
		if (!fFlow.exists())
		{
			if (showError)
				showFileNotFoundInformation(fFlow);
			return false;
		}

		// The coverage file is only checked when the flow file exists, so at most one error is
		// shown.
		File fCov = new File(getCoverageFilename());
		if (!fCov.exists())
		{
			if (showError)
				showFileNotFoundInformation(fCov);
			return false;
		}

		return true;
	}

	/**
	 * Shows an error message with informations about the missing file.
	 */
	private void showFileNotFoundInformation(File fFlow)
	{
		MessageDialog.openError(null, "CoverageViewer: Error!", "The file " + fFlow.getAbsolutePath() + " does not exist!");
	}
	
	/**
	 * Returns if the Filenamemanager contains the flow and coverage filenames,
	 * else false is returned.
	 */
	public boolean hasData()
	{
		if (flow == null || coverage == null)
			return false;
		
		return true;
	}


	public boolean checkFile(String filename)
	{
		File fFlow = new File(filename);
		if (!fFlow.exists())
		{
			return false;
		}
		
		return true;
	}

	public String getMCCReportPath()
	{
		// Report paths join module path and name with the file separator, e.g. "/m" and
		// "ts_c2_mcc_foo_report.txt".
		StringBuilder filename = new StringBuilder();
		filename.append(getModulepath());
		filename.append(File.separator);
		filename.append(getMCCReportName());
		return filename.toString();
	}

	public String getMCCReportName()
	{
		StringBuilder filename = new StringBuilder();
		filename.append("ts_c2_mcc_");
		// A null test object name is appended as "null".
		filename.append(getTestobjectname());
		filename.append("_report.txt");		
		return filename.toString();
	}	
	
	public String getMCDCReportPath()
	{
		StringBuilder filename = new StringBuilder();
		filename.append(getModulepath());
		filename.append(File.separator);
		filename.append(getMCDCReportName());
		return filename.toString();
	}

	public String getMCDCReportName()
	{
		StringBuilder filename = new StringBuilder();
		filename.append("ts_c2_mcdc_");
		filename.append(getTestobjectname());
		filename.append("_report.txt");		
		return filename.toString();
	}

	public String getC1ReportPath()
	{
		StringBuilder filename = new StringBuilder();
		filename.append(getModulepath());
		filename.append(File.separator);
		filename.append(getC1ReportName());
		return filename.toString();
	}

	public String getC1ReportName()
	{
		StringBuilder filename = new StringBuilder();
		filename.append("ts_c1_");
		filename.append(getTestobjectname());
		filename.append("_report.txt");		
		return filename.toString();
	}
}
