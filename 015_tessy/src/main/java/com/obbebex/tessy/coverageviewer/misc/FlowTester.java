/*
 * Rebuilds flow charts and controllers for every function in a flow file, mainly as a test
 * harness. setUpNewData clears errors and shared data, stores the file name, and builds coverage
 * data and charts with message dialogs turned off. buildFlowCharts then goes through the function
 * elements in order: it sets the builder root, creates a controller, builds and attaches the
 * chart, optionally shows the view, and links branches and connections. Errors are logged rather
 * than thrown, and the first one stops the remaining functions.
 */
package com.obbebex.tessy.coverageviewer.misc;

import com.obbebex.tessy.coverageviewer.chartlayout.FlowChart;
import com.obbebex.tessy.coverageviewer.controller.MasterController;
import com.obbebex.tessy.coverageviewer.core.Activator;
import com.obbebex.tessy.coverageviewer.managers.DataFilenameManager;
import com.obbebex.tessy.coverageviewer.misc.xml.XmlHelper;

import java.util.Iterator;

import org.jdom.Element;

public class FlowTester {
	
	/**
	 * Flow file used by buildFlowCharts; a null filename in setUpNewData leaves the previous value
	 * in place.
	 */
	public static String flowfile = null;
	
	public static void setUpNewData(String filename, boolean bShowOverviewEditor) throws Exception {
		Activator.clearErrorList();
		Activator.logInfo("Updating data!");
		
		Helper.resetData();
		
		try {
			if (filename != null) {
				FlowTester.flowfile = filename;
			}
		} catch (Exception e) {
			Activator.logError("Error", e);
			e.printStackTrace();
		}
		Helper.resetData();

		// Dialogs are suppressed only while coverage data and charts are built, and turned back on
		// afterwards.
		SysWrap.showMessageDialogs = false;
		new CoverageDataBuilder(null);
		buildFlowCharts(bShowOverviewEditor);
		SysWrap.showMessageDialogs = true;
	}

	public static void buildFlowCharts(boolean bShowOverviewEditor) {
		try {
			Iterator iterator = XmlHelper.getFunctionElements(flowfile).iterator();
			while (iterator.hasNext()) {
				Element function = (Element) iterator.next();
				// The root must be set before buildFlowChart and processBranches, because both
				// read it.
				FlowChartBuilder.setRoot(function);				
				MasterController controller = Helper.createMasterController(function);
				System.out.println("Processing function: " + controller.getFunctionName() );
				
				checkForNull("mc::functionID", controller.getFunctionID());
				checkForNull("mc::functionName", controller.getFunctionName());
			
				FlowChart fc = FlowChartBuilder.buildFlowChart(function.getChild("flow"));
				controller.setFlowChart(fc);
				if(bShowOverviewEditor == true) {
					controller.showView();
				}
				// Branches are added after the chart exists so linkConnections can join them to
				// the chart's connections.
				FlowChartBuilder.processBranches(controller.getBranchManager());
				controller.getConnectionManager().linkConnections();
				
				// The null check runs after the chart was already used; throwing here is caught
				// below, logged, and skips the functions after this one.
				if (fc == null) {
					Exception e = new Exception("created flow is null!");
					Activator.logError("buildFlowCharts:", e);
					throw new Exception(e);
				}
			}
		} catch (Exception exc) {
			Activator.logError("Error while testing flowfile: \"" + DataFilenameManager.getInstance().getFlowFilename() + "\"" , exc);
		}
	}
	
	private static void checkForNull(String varName, String value) {
		if (value == null) {
			Activator.logError("The variable: " + varName + " is null!", new Exception());
		}
	}
}
