/*
 * Builds the plain-text monitoring report for C1 coverage. For each function it computes the
 * coverage through TestcaseViewController and writes a function header; for non-inline functions
 * it also writes the function's source lines, each with its execution counters underneath. The
 * body is collected first, then prefixed by a document header whose totals come from XmlHelper and
 * DataFilenameManager. The static fields code and tmpSourcePath cache one source file's text
 * across consecutive functions and are cleared when a report completes.
 */
package com.obbebex.tessy.coverageviewer.misc.monitoring;

import com.obbebex.tessy.coverageviewer.chartlayout.Connection;
import com.obbebex.tessy.coverageviewer.controller.FunctionViewController;
import com.obbebex.tessy.coverageviewer.controller.MasterController;
import com.obbebex.tessy.coverageviewer.controller.TestcaseViewController;
import com.obbebex.tessy.coverageviewer.core.Activator;
import com.obbebex.tessy.coverageviewer.managers.DataFilenameManager;
import com.obbebex.tessy.coverageviewer.managers.TeststepManager;
import com.obbebex.tessy.coverageviewer.misc.Helper;
import com.obbebex.tessy.coverageviewer.misc.SysWrap;
import com.obbebex.tessy.coverageviewer.misc.xml.XmlHelper;
import com.obbebex.tessy.coverageviewer.model.BranchInformation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.graphics.Point;

/**
* Diese Klasse ist fuer die Erstellung des Monitoring Report zustaendig.
*/
public class MonitoringDocumentFactory {

	private static String nl = SysWrap.NL;

	/**
	 * Path of the file whose text is held in code; the two fields together form a one-entry cache.
	 */
	private static String tmpSourcePath = null;

	// diese variable dient dazu um nicht immer wieder das file zu laden
	private static String code = null;

	public static String createC1Report() {
		StringBuilder tempBodyBuilder = new StringBuilder(); //speichert den kompletten Report
		StringBuilder d = new StringBuilder(); //speichert den body
		
		String flow = DataFilenameManager.getInstance().getFlowFilename();
		String coverageFilename = DataFilenameManager.getInstance().getCoverageFilename();
		String tessyVersion = XmlHelper.getTessyVersion(flow);
		String tessyPatchVersion = XmlHelper.getTessyPatchVersion(flow);
		List<String> sourcefile = XmlHelper.getSourceFiles(flow);
		String instruementationMode = XmlHelper.getInstrumentationMode(coverageFilename);
		
		
		MasterController tmpMasterController;
		
		int totalBranchCount = 0;
		int totalReachedBranchCount = 0;
		int totalUnreachedBranchCount = 0;
		float totalCoverage = 0;
		
		// alle Funktion sammeln
		List<String> functionIDs = FunctionViewController.getInstance().getFunctionIDs(); 

		// lesen jeden Report
		for (String functionID : functionIDs) {
			//Retreive the MasterController of the Function
			tmpMasterController = MasterController.getInstance(functionID);
			//this variable stores all already reached branches. needed to calculate the coverage
			HashSet<String> alreadyReachedBranches = new HashSet<String>();
			//calculate c1 coverage
			Float coverage = TestcaseViewController.getInstance().calculateC1(tmpMasterController, null, alreadyReachedBranches);
			// English locale forces a decimal point, so 87.5 becomes "87.50" whatever the default
			// locale is.
			String tmp = String.format(Locale.ENGLISH, "%3.2f", coverage);

			//get total count of branches of function
			int branchCount = tmpMasterController.getBranchManager().getBranches().size();
			// calculateC1 fills alreadyReachedBranches, so its size is the reached count; the rest
			// of the branches are unreached.
			int reachedBranches = alreadyReachedBranches.size();
			int unreachedBranches = branchCount - reachedBranches;
			
			// Only the exact string "true" enables inline functions; an absent property leaves
			// them out of the totals and of the detailed header.
			boolean includeInlineFunctions = "true".equals(System.getProperty("calculate_inline_coverage"));
			if (!tmpMasterController.isInline() || includeInlineFunctions) {
				totalBranchCount = totalBranchCount + branchCount;
				totalReachedBranchCount = totalReachedBranchCount + reachedBranches;
				totalUnreachedBranchCount = totalUnreachedBranchCount + unreachedBranches;
				totalCoverage = totalCoverage + coverage;

				// A function without branches counts as one branch of its own. With coverage 100
				// it is reached and branchCount becomes 1, so the header shows Branches 1, Reached
				// 1, Unreached 0; otherwise branchCount stays 0.
				if (branchCount == 0) {
					totalBranchCount++; // 0 branches = 1
					if (coverage == 100) { // Funktion header branch gedeckt
						totalReachedBranchCount++;
						branchCount++;
						reachedBranches++;
					} else
						totalUnreachedBranchCount++;
				}
			}
			// bc stays null for a function that still has zero branches here, and
			// createFunctionHeader then prints "-" instead of the three branch lines.
			String bc = null;
			if (branchCount > 0) {
				bc = Integer.toString(branchCount);
			}

			if (!tmpMasterController.isInline()) {
				String sourcePath = tmpMasterController.getSourcePath();
				d.append(createFunctionHeader(tmpMasterController.getSourcePath(), 
												tmpMasterController.getFunctionName(), 
												Integer.toString(tmpMasterController.getFunctionStartLine()), tmp, bc, 
												Integer.toString(reachedBranches), Integer.toString(unreachedBranches)));
				
				// The file is reread only when this function lives in a different file than the
				// previous one, so functions of the same file share one read.
				if (code == null || !sourcePath.equals(tmpSourcePath)){
					code = Helper.openFileAsString(sourcePath);
					tmpSourcePath = sourcePath;
					// A source that cannot be read abandons the whole report and returns null to
					// the caller.
					if (code == null){
						//die Datei konnte nicht gelesen werden
						return null;
					}
				}
				
				//Monitoring Viewer Report der Sourcecode wird gelesen und in einzelene Zeilen Objekte geparst
				List<ReportLine> rLines = createReportLines(code, tmpMasterController.getFunctionStartLine(), tmpMasterController.getFunctionEndLine());
				//Monitoring Viewer Report die Counter werden den Zeilen zugeordnet
				addCounters(rLines, tmpMasterController);
				
				
				// Each line is written with a counter column nine characters wide, matching the
				// "---------+" row that ends the function header.
				for (ReportLine reportLine : rLines) {
					//Monitoring Viewer Report die einzelenen Zeilen werden formatiert und in den Body geschrieben
					d.append(reportLine.format(9));
					d.append(SysWrap.NL);
				}				
				
			}else{
				//take inline function only if the analyze with inline functions is enabled
				if (includeInlineFunctions) {
					// Inline functions have no source file or start line of their own, so "N/A"
					// stands in their header.
					d.append(createFunctionHeader("N/A", tmpMasterController.getFunctionName(), "N/A", tmp, bc, 
													Integer.toString(reachedBranches), Integer.toString(unreachedBranches)));
				}else{
					//no inline option
					d.append(createFunctionHeader("N/A", tmpMasterController.getFunctionName(), "N/A", "N/A", null, null, null));
				}
			}
		}

		//REPORT die totalCoverage wird errechnet
		float totalCoverageFloat =  ((float) totalReachedBranchCount * 100) / (float) totalBranchCount;
	
		String moduleName = DataFilenameManager.getInstance().getModulename();
		String testObjectName = DataFilenameManager.getInstance().getTestobjectname();
		String totalCoverageStr = XmlHelper.getTotalC1Coverage();
		String totalBranchCountStr = XmlHelper.getTotalBranches();
		String reachedBranchesStr = XmlHelper.getReachedBranches();
		
		// Unreached is derived from the two XmlHelper strings, for example "40" and "31" give 9;
		// Integer.parseInt throws NumberFormatException if either is null or not an integer.
		tempBodyBuilder.append(
				createDocumentHeader(
						moduleName, 
						testObjectName,
						"C1-COVERAGE", totalCoverageStr,
						"BRANCHES", totalBranchCountStr,
						"REACHED BRANCHES", reachedBranchesStr,
						"UNREACHED BRANCHES", Integer.toString(Integer.parseInt(totalBranchCountStr) - Integer.parseInt(reachedBranchesStr)), 
						instruementationMode, tessyVersion, tessyPatchVersion, sourcefile)
				);
		
		tempBodyBuilder.append(d);
		
		// Clearing the cache makes the next report reread its source files.
		code = null;
		tmpSourcePath = null;
		return tempBodyBuilder.toString();
	}
	
	
	
	/**
	 * Beschreibung  Hiermit wird das Datum aus dem Testobject File ausgelesen. Wenn dies nicht vergeben war verwenden wir das aktuelle System Datum
	 *
	 */
	private static String createDateString(){
		
		// The date shown is the last modification time of ts_src01.c in the module directory, or
		// the current time if that file does not exist.
		String SUFFIX = new StringBuilder().append(DataFilenameManager.getInstance().getModulepath()).append(File.separator).append("ts_src01.c").toString(); 
		
		File f = new File(SUFFIX);
		Date d = null; 
		if (f == null || !f.exists()){			
			d = new Date(System.currentTimeMillis());
		}else{
			d = new Date(f.lastModified());
		}
		
		// Day, month, four-digit year and 24-hour time, in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		return sdf.format(d);
	}

	/**
	 * Lays out the header between lines of asterisks. Every optional line is written only when its
	 * value, and for the data slots also its label, is non-null. The padding after each label is
	 * chosen so values start at column 28 for the labels createC1Report passes, for example "* "
	 * plus "BRANCHES" plus 18 spaces; other labels would misalign.
	 */
	private static String createDocumentHeader(
			String moduleValue,
			String testobjectValue,
			String data1Label, String data1Value,
			String data2Label, String data2Value,
			String data3Label,	String data3Value,
			String data4Label,	String data4Value,
			String instrumentationMode,
			String TessyVersion,
			String TessyPatchVersion,
			List<String> sourcefiles
			){
			StringBuilder header = new StringBuilder(1024);
			
			header.append("*******************************************************************************");
			header.append(nl);
			// Module
			if (moduleValue != null){
				header.append("* ");
				header.append("MODULE                    ");
				header.append(moduleValue);
				header.append(nl);
			}
			
			// Testobject
			if (testobjectValue != null){
				header.append("* TESTOBJECT                ");
				header.append(testobjectValue);
				header.append(nl);
			}
			
			header.append("*******************************************************************************");
			header.append(nl);

			
			if (instrumentationMode != null){
				header.append("* MODE OF INSTRUMENTATION   ");
				header.append(instrumentationMode);
				header.append(nl);
			}
			
			if (TessyVersion != null){
				header.append("* TESSY VERSION             ");
				header.append(TessyVersion);
				if (TessyPatchVersion != null)
					header.append(new StringBuilder(" (").append(TessyPatchVersion).append(")").toString());

				header.append(nl);
			}
			
			
			header.append("* DATE OF INSTRUMENTATION   ");
			header.append(createDateString());
			header.append(nl);
			
			header.append("*******************************************************************************");
			header.append(nl);
			

			// DATA 1
			if ((data1Label != null) && (data1Value != null)){
				header.append("* ");
				header.append(data1Label);
				header.append("               ");
				header.append(data1Value);
				header.append(" %");
				header.append(nl);
			}
			header.append("*******************************************************************************");
			header.append(nl);
			
			// DATA 2
			if ((data2Label != null) && (data2Value != null)){
				header.append("* ");
				header.append(data2Label);
				header.append("                  ");
				if (data2Value != null)
					header.append(data2Value);
				else
					header.append("-");
				header.append(nl);
			}
		
			// DATA 4
			if (data2Value != null){
				if ((data4Label != null) && (data4Value != null)){
					header.append("* ");
					header.append(data4Label);
					header.append("        ");
					header.append(data4Value);
					header.append(nl);
				}
			}
			
			
			// DATA 3
			if (data2Value != null){
				if ((data3Label != null) && (data3Value != null)){
					header.append("* ");
					header.append(data3Label);
					header.append("          ");
					header.append(data3Value);
					header.append(nl);
				}
			}
		
			// Only the separator depends on data2Value; the newline after it is always written.
			if (data2Value != null)
				header.append("*******************************************************************************");
			header.append(nl);
			
			header.append("* SOURCE(S):");
			header.append(nl);
			
			//print all sourcefiles
			for (String file: sourcefiles){
				header.append("* ");
				header.append(file);
				header.append(nl);
			}
			
			// The header ends without a line break; each function header supplies its own two
			// leading newlines.
			header.append("*******************************************************************************");
			
			
			
			
			return header.toString();
			
	}
	
	/**
	 * Builds one function's block. With branchCountStr null only "-" follows "Branches:" and the
	 * Reached and Unreached lines are left out. The closing row has its "+" at index 9, the same
	 * column as the "|" that ReportLine.format(9) writes.
	 */
	private static String createFunctionHeader(String sourcefile, String function, String startline, String coverage, String branchCountStr, 
			String branchCoverageCountStr, String unrecahbeableBranches){
		StringBuilder d = new StringBuilder();
		
		d.append(nl);
		d.append(nl);
		
		d.append("-------------------------------------------------------------------------------");
		d.append(nl);
		
		d.append("  File:      ");
		d.append(sourcefile);
		d.append(nl);
		
		d.append("  Function:  ");
		d.append(function);
		d.append(nl);
		
		d.append("  Line:      ");
		d.append(startline);
		d.append(nl);
		
		
		d.append("  Coverage:  ");
		d.append(coverage);
		d.append(" %");
		d.append(nl);
		
		
		d.append("  Branches:  ");
		if (branchCountStr != null) {
			d.append(branchCountStr);
			d.append(nl);
			
			d.append("  Reached:   ");
			d.append(branchCoverageCountStr);
			d.append(nl);
			
			d.append("  Unreached: ");
			d.append(unrecahbeableBranches);
		} else {
			d.append("-");
		}
		
		d.append(nl);
		
		d.append("---------+---------------------------------------------------------------------");
		d.append(nl);

		return d.toString();
	}
	
	
	/**
	 * @param source - source code in string form
	 * @param startLineNumber - function start line number
	 * @param endLineNumber - function end line number
	 * @return List of Parsed Report Lines 
	 */
	private static List<ReportLine> createReportLines(String source, int startLineNumber, int endLineNumber){
		// Converts the 1-based inclusive range to array indexes; start 10 and end 12 take lines[9]
		// to lines[11], three report lines.
		startLineNumber = startLineNumber - 1; //set to zero index position
		endLineNumber = endLineNumber - 1; //set to zero index position
		// Splitting on "\n" alone leaves any "\r" of CRLF files at the end of each line.
		String[] lines = source.split("\\n");
		
		ArrayList<ReportLine> reportLines = new ArrayList<ReportLine>(100);
		
		int currentLine = startLineNumber;
		// An end line past the end of the file stops at the last line; a start after the end gives
		// an empty list.
		while (currentLine <= endLineNumber && currentLine < lines.length){
			reportLines.add(new ReportLine(lines[currentLine]));
			currentLine = currentLine + 1;
		}
		
		return reportLines;
	}
	
	/**
	 * @param reportLines - the parsed source lines of the function
	 * @param controller - controller of the function this source code belongs to
	 */
	private static void addCounters(List<ReportLine> reportLines, MasterController controller){
		int poMax = 0;
		Point p;
		int indexOfDataBlock = 0;
		
		//Function counter
		int functionCounter = TeststepManager.getInstance().getTotalCountForFunction(controller.getFunctionID());
		
		// transform Position from Techcomment to Position of c-file
		indexOfDataBlock = controller.getBodyfrom() - (controller.getFunctionStartLine() -1) - 1;
		//the -1 describes the position in the array starting from zero.
		
		reportLines.get(indexOfDataBlock).addCounter(Integer.toString(functionCounter));
		
		
    	// Sorted branches fix the order in which several counters stack under the same line.
    	for (BranchInformation branchInformation : controller.getBranchManager().getSortedBranches()) {
    		//Branch count values
    		int counter = TeststepManager.getInstance().getTotalCountForBranch(branchInformation.getId());
    		
    		// INIT
    		p = null;

    		// get max po comment
    		if (poMax < counter)
    			poMax = counter;
			
			// NO_DEF branches are counted on the line above their end point.
			if (branchInformation.getBranchType() == Connection.BranchType.NO_DEF) {
				p = branchInformation.getPEnd();
				p.y = p.y - 1;
			} else {
				// LOOP_EXIT branches are counted at their start point.
				if (branchInformation.getBranchType() == Connection.BranchType.LOOP_EXIT) {
					p = branchInformation.getPStart();
				} else {
					// A loop body whose condition is checked after the body takes the line above
					// the first LOOP_EXIT of the same condition; if no such exit exists, p stays
					// null.
					if (branchInformation.getBranchType() == Connection.BranchType.LOOP_BODY && 
									XmlHelper.isPostcheckCondition(controller.getFunctionID(), branchInformation.getConditionID())){
						
						//Special Case do/while and post check loop: use the first loop exit of the condition
						Iterator<BranchInformation> it = controller.getBranchManager().getBranchesByConditionID(branchInformation.getConditionIDAsInt()).iterator();
						BranchInformation tmpBranch;
						while (it.hasNext()){
							tmpBranch = it.next();
							if (tmpBranch.getBranchType() == Connection.BranchType.LOOP_EXIT){
								p = tmpBranch.getPStart();
								// A new Point carries the shifted line; only y is read later, so x
								// is set to 0.
								p = new Point(0, p.y - 1);
								break;
							}
						}
						
					} else {
						// THEN branches are counted on the if position that XmlHelper reports, or
						// at their end point when it returns -1.
						if (branchInformation.getBranchType() == Connection.BranchType.THEN) {
							int ifPosition = XmlHelper.getIFPosition(controller.getFunctionID(), branchInformation.getConditionID()); 
							
							if (ifPosition == -1) {
								p = branchInformation.getPEnd();
							} else {
								p = new Point(0, ifPosition);
							}
						} else {
							// ELSE branches use the then position the same way, with -1 falling
							// back to the end point.
							if (branchInformation.getBranchType() == Connection.BranchType.ELSE) {
								int thenPosition = XmlHelper.getTHENPosition(controller.getFunctionID(), branchInformation.getConditionID()); 
								
								if (thenPosition == -1) {
									p = branchInformation.getPEnd();
								} else {
									p = new Point(0, thenPosition);
								}
							} else {
								//Default
								p = branchInformation.getPStart();
							}
						}
					}
				}
			}

			indexOfDataBlock = p.y - (controller.getFunctionStartLine() -1) - 1;
			//the -1 describes the position in the array starting from zero.
			
			//add branch counter at the correct line
			if (indexOfDataBlock >= 0 && indexOfDataBlock < reportLines.size()){
				reportLines.get(indexOfDataBlock).addCounter(Integer.toString(counter));
			}else{
				// the line property from the Techcomment is possable wrong
				Activator.logError("invalid linenumber: " + indexOfDataBlock + " in Function: " + controller.getFunctionName(), null);
			}
			
		}
	}
	
	
	
}
