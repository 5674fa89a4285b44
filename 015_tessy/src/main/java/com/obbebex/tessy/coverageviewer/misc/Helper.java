package com.obbebex.tessy.coverageviewer.misc;

import com.obbebex.tessy.coverageviewer.chartlayout.CVFlowBlockFactory;
import com.obbebex.tessy.coverageviewer.chartlayout.ChartElement;
import com.obbebex.tessy.coverageviewer.chartlayout.CompositeChartElement;
import com.obbebex.tessy.coverageviewer.chartlayout.Connection;
import com.obbebex.tessy.coverageviewer.chartlayout.FlowChart;
import com.obbebex.tessy.coverageviewer.chartlayout.Junction;
import com.obbebex.tessy.coverageviewer.chartlayout.JunctionReference;
import com.obbebex.tessy.coverageviewer.chartlayout.symbols.SymbolJunction;
import com.obbebex.tessy.coverageviewer.controller.C1ReportViewController;
import com.obbebex.tessy.coverageviewer.controller.CodeViewController;
import com.obbebex.tessy.coverageviewer.controller.FunctionViewController;
import com.obbebex.tessy.coverageviewer.controller.MCCReportViewController;
import com.obbebex.tessy.coverageviewer.controller.MCCViewController;
import com.obbebex.tessy.coverageviewer.controller.MCDCCoverageTableController;
import com.obbebex.tessy.coverageviewer.controller.MCDCReportViewController;
import com.obbebex.tessy.coverageviewer.controller.MasterController;
import com.obbebex.tessy.coverageviewer.controller.TestcaseViewController;
import com.obbebex.tessy.coverageviewer.controller.ZoomComboController;
import com.obbebex.tessy.coverageviewer.core.Activator;
import com.obbebex.tessy.coverageviewer.managers.DataFilenameManager;
import com.obbebex.tessy.coverageviewer.managers.TeststepManager;
import com.obbebex.tessy.coverageviewer.misc.monitoring.MonitoringDocumentFactory;
import com.obbebex.tessy.coverageviewer.misc.xml.XmlHelper;
import com.obbebex.tessy.coverageviewer.model.chart.ISubFlowModelContainer;
import com.obbebex.tessy.coverageviewer.model.chart.ProgramFlow;
import com.obbebex.tessy.coverageviewer.model.chart.SubFlowModel;
import com.obbebex.tessy.coverageviewer.tree.FunctionTreeNode;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.jdom.Element;

public class Helper {

	private Helper() {
		// do not use constructor
	}

	/**
	 * Returns a zip of {@param intArray1} and {@param intArray2}.
	 * [0, 1, 2]
	 * [3, 4, 5]
	 * =
	 * [0, 3, 1, 4, 2, 5]
	 *
	 * @param intArray1 first array
	 * @param intArray2 second array
	 * @return the zipped array or {@code null} if arrays length did not match
	 */
	public static int[] zipIntArrays(final int[] intArray1, final int[] intArray2) {
		// The output alternates elements, so element i of each input lands at 2i and 2i+1. Inputs
		// of different lengths give null, and two empty arrays give an empty array.
		int index = 0;
		if (intArray1.length != intArray2.length) {
			return null;
		}
		int[] result = new int[2 * intArray1.length];
		for (int i = 0; i < intArray1.length; i++) {
			result[index] = intArray1[i];
			index++;
			result[index] = intArray2[i];
			index++;
		}
		return result;
	}

	/**
	 * Reset data and closes the views.
	 */
	public static void resetData() {
		// Steps are removed and all views hidden before the controllers are cleared. The C1 and C2
		// modes always end up false after a reset.
		TeststepManager.getInstance().removeAllTeststeps();
		MasterController.hideAll(true);

		TestcaseViewController.getInstance().clear();
		XmlHelper.reset();
		SysWrap.setC1Mode(false);
		SysWrap.setC2Mode(false);
		ScenarioHelper.reset();

		MCDCCoverageTableController.getInstance().clear();
		MCCViewController.getInstance().clear();
		FunctionViewController.getInstance().clear();
		// Any NullPointerException from clearing these views is swallowed, so a reset also runs
		// when those views were never created.
		try {
			CodeViewController.getInstance().clearSourcefile();
			MCCReportViewController.getInstance().clearView();
			MCDCReportViewController.getInstance().clearView();
			C1ReportViewController.getInstance().clearView();
		} catch (NullPointerException e) {
			// Do nothing!
		}
	}

	/**
	 * Processes data and updates the Tree.
	 *
	 * @param data data to setup path filenames
	 * @param saveC1Report saves the C1 coverage Report BEFORE loading the view!
	 * @throws Exception the exception
	 * @see #setUpNewData(Object, boolean, boolean)
	 */
	public static void setUpNewData(final Object data, final boolean saveC1Report) throws Exception {
		setUpNewData(data, saveC1Report, true);
	}

	/**
	 * Setup new data.
	 *
	 * @param data data to setup path filenames
	 * @param saveC1Report saves the C1 coverage Report BEFORE loading the view!
	 * @param strict some files are optional so they can be ignored if not exist
	 * 			<br> use {@code true} to check all files
	 * @throws Exception the exception
	 */
	public static void setUpNewData(final Object data, final boolean saveC1Report, final boolean strict) throws Exception {
		// Errors from setting up file names are only logged. The file check below then decides
		// whether loading goes on.
		Activator.clearErrorList();
		Activator.logInfo("Updating data!");
		resetData();
		// setup filenames
		try {
			if (data != null) {
				setupDataFileManager(data);
			}
		} catch (Exception e) {
			Activator.logError("Error", e);
			e.printStackTrace();
		}

		DataFilenameManager dataFilenameManager = DataFilenameManager.getInstance();
		// wait for files if needed
		int trys = 20;
		boolean filesExist = false;
		do {
			filesExist = dataFilenameManager.checkFiles(false);
			if (!filesExist) {
				Thread.sleep(100);
				trys--;
			}
		} while (!filesExist && trys > 0);

		// The strict flag applies only to this final check. If it fails, the views stay cleared
		// and nothing is loaded.
		if (!dataFilenameManager.checkFiles(strict)) {
			resetData();
			return;
		}

		// The reset runs a second time, after the files are confirmed, so that state left over
		// from the waiting phase does not mix with the new data.
		resetData();
		showView("com.obbebex.tessy.coverageviewer.SimpleCodeView");
		showView("com.obbebex.tessy.coverageviewer.FunctionTreeView");

		CoverageDataBuilder coverageDataBuilder = new CoverageDataBuilder(dataFilenameManager.getCoverageFilename());
		// check and show MCC views, if needed
		if (coverageDataBuilder.hasMCCTables()) {
			SysWrap.setC2Mode(true);
			showView("com.obbebex.tessy.coverageviewer.MCCView");
			showView("com.obbebex.tessy.coverageviewer.MCCReportView");
            ActionStorage.getAction("save_mcc").setEnabled(true);
            MCCReportViewController.getInstance().updateReportView(true);
            // The report view is shown and filled first, then hidden again with its save action
            // disabled if the report turned out empty. The MCDC and C1 blocks below follow the
            // same pattern.
            if (MCCReportViewController.getInstance().isEmpty()) {
                hideView("com.obbebex.tessy.coverageviewer.MCCReportView");
                ActionStorage.getAction("save_mcc").setEnabled(false);
            }
		} else {
			hideView("com.obbebex.tessy.coverageviewer.MCCView");
			hideView("com.obbebex.tessy.coverageviewer.MCCReportView");
            ActionStorage.getAction("save_mcc").setEnabled(false);
		}

		// check and show MCDC views, if needed
		if (coverageDataBuilder.hasMCDCTables()) {
			// C2 mode is set when either MCC or MCDC tables are present. It is only cleared by
			// resetData.
			SysWrap.setC2Mode(true);
			showView("com.obbebex.tessy.coverageviewer.CoverTableView");
            showView("com.obbebex.tessy.coverageviewer.MCDCReportView");
            ActionStorage.getAction("save_mcdc").setEnabled(true);
            MCDCReportViewController.getInstance().updateReportView(true);
            if (MCDCReportViewController.getInstance().isEmpty()) {
                hideView("com.obbebex.tessy.coverageviewer.MCDCReportView");
                ActionStorage.getAction("save_mcdc").setEnabled(false);
            }
		} else {
			hideView("com.obbebex.tessy.coverageviewer.CoverTableView");
            hideView("com.obbebex.tessy.coverageviewer.MCDCReportView");
            ActionStorage.getAction("save_mcdc").setEnabled(false);
		}

		// Building the function controllers needs the flow file name that was set up above. The
		// MCC and MCDC views are cleared afterwards so they show no coverage until a function is
		// selected.
		Helper.setUpFunctionControllers();
		MCCViewController.getInstance().setCoverageLabelText("");
		MCCViewController.getInstance().clear();
		MCDCCoverageTableController.getInstance().setCoverageLabelText("");
		MCDCCoverageTableController.getInstance().clear();

		// A function must be selected before MasterController.getInstance is asked for the
		// selected function below.
		FunctionViewController.getInstance().selectFirst();

		if(coverageDataBuilder.hasTeststeps() && TeststepManager.getInstance().getTeststepNameArray() != null) {
			// The C1 report is written before the test case and C1 report views are filled, as the
			// saveC1Report parameter requires.
			if(saveC1Report) {
				saveC1Report(dataFilenameManager.getC1ReportPath());
			}

			SysWrap.setC1Mode(true);
			TestcaseViewController.getInstance().setCoverageLabelText("");
			MasterController masterController = MasterController
					.getInstance(FunctionViewController.getInstance().getSelectedFunction());

			showView("com.obbebex.tessy.coverageviewer.TestcaseList");

			TestcaseViewController.getInstance().createNodes(masterController);

			// Selecting every test step is skipped from 5000 steps up, so large data sets load
			// without a full selection.
			if(TeststepManager.getInstance().getTeststepCount() < 5000) {
				TestcaseViewController.getInstance().selectAllTeststeps();
			}

			if(masterController != null) {
				// A non-short-circuit AND is used, so hasUncovered() is evaluated even when C1
				// mode is off. The action is enabled only when both are true.
				final boolean isC1Mode = masterController.getConnectionSelectionManager().hasUncovered()
						& SysWrap.getC1Mode();
				ActionStorage.getAction("next_unreached_connection").setEnabled(isC1Mode);
			}

			showView("com.obbebex.tessy.coverageviewer.C1ReportView");
			C1ReportViewController.getInstance().updateReportView(true);

            ActionStorage.getAction("save_c1").setEnabled(true);
            if (C1ReportViewController.getInstance().isEmpty()) {
                hideView("com.obbebex.tessy.coverageviewer.C1ReportView");
                ActionStorage.getAction("save_c1").setEnabled(false);
            }
		} else {
			hideView("com.obbebex.tessy.coverageviewer.TestcaseList");
			hideView("com.obbebex.tessy.coverageviewer.C1ReportView");
            ActionStorage.getAction("save_c1").setEnabled(false);
		}

		// go to the Code view
		Helper.showView("com.obbebex.tessy.coverageviewer.SimpleCodeView");

		// enable Save as...
		ActionStorage.getAction("save_chart").setEnabled(true);
		FunctionViewController.getInstance().getTree().redraw();

    }

	/**
	 * Gets the sce and scenarioIDB files from {@code System.getProperty()} and sets them to the
	 * {@link ScenarioEditorController}
	 */
	public static void prepareScenario() {
		String sceFilePath = System.getProperty("-scenarioContent");
		String scenarioIDBPath = System.getProperty("-scenarioIDBContent");

		// check scenario paths and open the scenario
		if (sceFilePath != null && sceFilePath.length() > 0
				&& scenarioIDBPath != null && System.getProperty("-scenarioIDBContent").length() > 0) {

			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			IViewPart viewPart = page.findView("com.obbebex.tessy.coverageviewer.ScenarioView");
			if (viewPart == null) {
				// set content and load if not already loaded!
				ScenarioEditorController.setScenarioIDBContent(System.getProperty("-scenarioIDBContent"));
				ScenarioEditorController.setScenarioContent(System.getProperty("-scenarioContent"));
				// initialize project
				ScenarioEditorController.getInstance(false).initProject(false);
			}
		}
	}

	/**
	 * Opens the Scenario View.
	 */
	public static void openScenarioView(final String scenarioTestcaseID) {
		try {
			// The test case id must parse as an integer. Parse errors and lookup errors are only
			// printed, and an unknown id leaves the view unopened.
			int scenarioID = Integer.parseInt(scenarioTestcaseID);
			ScenarioEditorController scenarioController = ScenarioHelper.getScenarioEditorController();
			Scenario scenario = scenarioController.getScenarioByID(scenarioID);
			if(scenario != null) {
				scenarioController.setCurrentScenario(scenario);
				showView("com.obbebex.tessy.coverageviewer.ScenarioView", scenarioTestcaseID);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Gets the owner element from a {@link Junction}.
	 *
	 * @param junction the junction
	 * @return the owner
	 */
	public static ChartElement getOwnerFromJunction(Junction junction) {
		ChartElement element = null;

		if (junction instanceof JunctionReference) {
			// References are followed recursively until a SymbolJunction is reached. Any other
			// junction type gives null.
			return getOwnerFromJunction(((JunctionReference) junction).getReferee());

		} else if (junction instanceof SymbolJunction) {
			return  ((SymbolJunction) junction).getContext();
		}

		return element;
	}

	/**
	 * Creates and initializes the function controllers and fills the function tree.
	 */
	public static void setUpFunctionControllers() {
		String sceFileName = DataFilenameManager.getInstance().getFlowFilename();

		List<Element> functionList = XmlHelper.getFunctionElements(sceFileName);
		List<Element> scenarioList = XmlHelper.getScenarioElements(sceFileName);

		FunctionTreeNode root = new FunctionTreeNode();
		FunctionTreeNode functions = new FunctionTreeNode();
		HashMap<String, CoverageDataBuilder.Function> functionIdMap = CoverageDataBuilder.getInstance().getFunctionsMap();
		// get information about the function
		String functionID = null, functionName = null, stubbed = null;
		boolean isCoverage = false;
		Set<String> functionIDs = new HashSet<String>();
		for (Element element : functionList) {
			// create the MasterController
			String testObject = element.getAttributeValue("testobject");
			MasterController currentController;
			// Only the attribute value "1" marks a test object. Each function id is handled once,
			// and later duplicates in the list are skipped.
			if (testObject != null && testObject.equals("1")) { // testable object
				functionID = element.getAttributeValue("id");

				if (!functionIDs.contains(functionID)) {
					functionIDs.add(functionID);
					currentController = createMasterController(element);
					FlowChartBuilder.setRoot(element);
					// setRoot must be called before buildFlowChart and processBranches, because
					// both work on the element set as root.
					currentController.setFlowChart(FlowChartBuilder.buildFlowChart(element.getChild("flow")));
					FlowChartBuilder.processBranches(currentController.getBranchManager());

					currentController.showView();

					// select the start point
					Point point = pointAWTtoSWT(getPositionOfElement(currentController.getFlowChart().getStartSymbol()));
					currentController.getFlowAreaView().scrollToPoint(point);
					currentController.getConnectionManager().linkConnections();
					// Every test object is written into the same "functions" node, so with several
					// test objects the last one's name, id and coverage remain. Covered is only
					// ever set to true, never reset.
					functions.setParent(root);
					CoverageDataBuilder.Function detailFunction = functionIdMap.get(functionID);
					if (detailFunction != null && detailFunction.isCovered()) {
						functions.setCovered(true);
					}
					if (detailFunction != null) {
						functions.setC1Coverage(detailFunction.getC1Coverage());
						functions.setMCCCoverage(detailFunction.getMCCCoverage());
						functions.setMCDCCoverage(detailFunction.getMCDCCoverage());
					}
					root.addChild(functions);

					functions.setTestobject(true);

					functionName = currentController.getFunctionName();
					functions.setName(functionName);
					functions.setFunctionID(functionID);
				}
			} else {
				functionID = element.getAttributeValue("id");
				if (!functionIDs.contains(functionID)) {
					functionIDs.add(functionID);
					// Functions that are not test objects get their branches processed, but no
					// flow chart is built and no view is shown. Each becomes a child node under
					// "functions".
					stubbed = element.getAttributeValue("stubbed");
					currentController = createMasterController(element);
					FlowChartBuilder.setRoot(element);
					FlowChartBuilder.processBranches(currentController.getBranchManager());

					// set covered
					isCoverage = false;
					CoverageDataBuilder.Function detailFunction = functionIdMap.get(functionID);
					if (detailFunction != null && detailFunction.isCovered()) {
						isCoverage = true;
					}

					if (detailFunction != null) {
						new FunctionTreeNode(functions, currentController.getFunctionName(), functionID,
								stubbed, isCoverage, detailFunction.getC1Coverage(),
								detailFunction.getMCCCoverage(), detailFunction.getMCDCCoverage());
					} else {
						new FunctionTreeNode(functions, currentController.getFunctionName(), functionID,
								stubbed, isCoverage);
					}
				}
			}
		}

		// With scenarios present, the tree gets a "Scenarios" node next to a "Functions" head
		// node. Without them, a test object node stays at the top level, and only a
		// non-test-object node is turned into the "Functions" head.
		if (scenarioList != null && !scenarioList.isEmpty()) {
			FunctionTreeNode scenariosF = new FunctionTreeNode(root, "Scenarios", null);
			scenariosF.setScenario(true);

			functions.setName("Functions");
			functions.setFunctionHead(true);
			root.addChild(functions);


			ScenarioEditorController scenarioController = ScenarioHelper.getScenarioEditorController();
			if(scenarioController != null) {
				List<Scenario> scenarios = scenarioController.getScenarioProject().getScenarioList();
				int i = 1;
				// Scenarios are numbered from 1 in list order. The label is "<number> <name>", for
				// example "3 Init", and the node id is the scenario id.
				for (Scenario scenario : scenarios) {
					scenario.setTestcaseNumber(i);
					StringBuilder scenarioTestcaseID = new StringBuilder();
					scenarioTestcaseID.append(Integer.toString(i++));
					scenarioTestcaseID.append(" ");
					scenarioTestcaseID.append(scenario.getName());

					FunctionTreeNode scenarioF = new FunctionTreeNode(scenariosF, scenarioTestcaseID.toString(),
							Long.toString(scenario.getId()));
					scenarioF.setScenario(true);
					scenarioF.setScenario(scenario);
				}
			}
			SysWrap.setScenarioMode(true);
		} else {
			SysWrap.setScenarioMode(false);

			if (!functions.isTestobject()) {
				functions.setName("Functions");
				functions.setFunctionHead(true);
				root.addChild(functions);
			}
		}
		FunctionViewController.getInstance().fillTree(root);
		enableZoomControl(true);
	}


	/**
	 * Enables the zoom bar and actions.
	 */
	public static void enableZoomControl(final boolean enabled) {
		ActionStorage.getAction("zoom_minus").setEnabled(enabled);
		ActionStorage.getAction("zoom_plus").setEnabled(enabled);
		ZoomComboController.getInstance().setEnabled(enabled);
	}

	/**
	 * Prepares the chart and code view for the given functionID by creating new instance or showing
	 * existing one.
	 * <p>
	 * Must be executed once with a non null functionID.
	 *
	 * @param functionID the functionID
	 */
	public static void prepareView(String functionID) {
		// select the start point in chart
		List<Element> functionList = XmlHelper.getFunctionElements(DataFilenameManager
				.getInstance().getFlowFilename());
		MasterController currentController = null;

		for (Element element : functionList) {
			String currID = element.getAttributeValue("id");
			// The id attribute must be present on every function element. The loop stops at the
			// first match.
			if (currID.equals(functionID)) {
				boolean firstTime = false;

				currentController = MasterController.getInstance(functionID);
				// A flow chart is built only on the first call for a function. Linking
				// connections, refreshing the test case selection and scrolling to the start
				// symbol happen only on that first call.
				if (currentController.getFlowChart() == null) {
					firstTime = true;
					FlowChartBuilder.setRoot(element);
					currentController.setFlowChart(FlowChartBuilder.buildFlowChart(element.getChild("flow")));
				}

				currentController.showView();

				if (firstTime) {
					currentController.getConnectionManager().linkConnections();

					// update the testcase view
					if (TestcaseViewController.getInstance().getTree() != null
							&& !TestcaseViewController.getInstance().getTree()
									.isDisposed()) {
						// update selection of testcases
						TestcaseViewController.getInstance().getTree()
								.notifyListeners(SWT.Selection, new Event());
					}

					// select the start point
					Point point = pointAWTtoSWT(getPositionOfElement(currentController.getFlowChart()
							.getStartSymbol()));
					currentController.getFlowAreaView().scrollToPoint(point);
				}
				break;
			}
		}
	}


	/**
	 * Prepares the view for the {@link SubFlowModel} by creating new instance or showing
	 * existing one.
	 * <p>
	 * Must be executed once with a non null {@code subFlowModel}.
	 *
	 * @param subFlowModel the functionID
	 * @param show <code>true</code> the view will be brought to the front if it is only in the
	 *            stack of views
	 */
	public static void prepareSubflow(final ISubFlowModelContainer subFlowModel, final boolean show) {
		// select the start point in chart
		String subflowID;

		if(subFlowModel == null) {
			return;
		}

		subflowID = subFlowModel.getSubFlowID();
		MasterController currentController = null;

		 boolean firstTime = false;

		currentController = MasterController.getInstance(subFlowModel.getSubFlowID());
		// The subflow chart is assembled from the container's sub-models in order, without initial
		// node or connected sequences, and laid out before it is stored.
		if (currentController.getFlowChart() == null) {
			firstTime = true;
			ProgramFlow flowElement = new ProgramFlow(subflowID);
			flowElement.setInitial(false);
			for(SubFlowModel subModel : subFlowModel.getSubFlowModels()) {
				flowElement.appendChild(subModel);
			}
			flowElement.setConnectSequences(false);

			FlowChart flowChart = CVFlowBlockFactory.getInstance().createFlowChart(flowElement);
			flowChart.layout();
			currentController.setFlowChart(flowChart);
		}

		if (show) {
			currentController.showView();
		}

		if (firstTime) {
			currentController.getConnectionManager().linkConnections();
			// With show false, the chart is still built and linked, but no view is updated or
			// scrolled.
			if(show) {
				// update the testcase view
				if (TestcaseViewController.getInstance().getTree() != null
						&& !TestcaseViewController.getInstance().getTree()
						.isDisposed()) {
					// update selection of testcases
					TestcaseViewController.getInstance().getTree()
					.notifyListeners(SWT.Selection, new Event());
				}

				// select the start point
				Point point = pointAWTtoSWT(getPositionOfElement(currentController.getFlowChart()
						.getStartSymbol()));
				currentController.getFlowAreaView().scrollToPoint(point);
			}
		}
	}

	/**
	 * Gets the position of a Connection in the view.
	 *
	 * @param connection the connection
	 * @return position
	 */
	public static java.awt.Point getPositionOfConnection(Connection connection) {
		if (connection == null) {
			return null;
		}

		// The connection's first point is relative to its parent, so it is shifted by the parent's
		// absolute position. Null is returned when there is no first point.
		java.awt.Point parentPoint = getPositionOfElement(connection.getParent());
		java.awt.Point connPoint = connection.getFirstPoint();
		if (connPoint != null) {
			parentPoint.translate(connPoint.x, connPoint.y);
			return parentPoint;
		}

		return null;
	}

	/**
	 * Gets the position of an Element in the view.
	 *
	 * @param element the element
	 * @return position
	 */
	public static java.awt.Point getPositionOfElement(ChartElement element) {
		if (element == null) {
			return null;
		}

		// Adds the positions of all ancestors to the element's own, giving a view-absolute point.
		// For example, (5,5) inside (10,0) inside (100,20) gives (115,25). The element must have a
		// parent.
		java.awt.Point elementPoint = element.getPosition();
		CompositeChartElement parent = element.getParentElement();
		java.awt.Point parentPoint = parent.getPosition();
		java.awt.Point resultPoint = new java.awt.Point(elementPoint);

		resultPoint.translate(parentPoint.x, parentPoint.y);
		do {
			parent = parent.getParentElement();
			if (parent != null) {
				parentPoint = parent.getPosition();
				resultPoint.translate(parentPoint.x, parentPoint.y);
			}
		} while (parent != null);

		return resultPoint;
	}

	/**
	 * Converts AWT {@link Point} to SWT {@link Point}.
	 *
	 * @param pointAWT point in AWT
	 * @return point SWT
	 */
	public static Point pointAWTtoSWT(final java.awt.Point pointAWT) {
		if (pointAWT != null) {
			return new Point(pointAWT.x, pointAWT.y);
		}

		return null;
	}

	/**
	 * Opens a file chooser dialog.
	 *
	 * @param fileName the default FileName
	 * @param filter Filter for files
	 * @param fileDialogType type of the dialog
	 * @return filename
	 */
	public static String chooseFile(final String fileName, final Object filter, final int fileDialogType) {
		String expandedFileName = null;

		if (fileName != null) {
			// "::" is replaced by "." so that scoped names give usable default file names, for
			// example "A::b" becomes "A.b".
			expandedFileName = fileName.replaceAll("::", ".");
		}

		FileDialog fileDialog = new FileDialog(SysWrap.DISPLAY.getActiveShell(), fileDialogType);
		String[] filterExt = null;
		if (filter instanceof String[]) {
			filterExt = (String[]) filter;
		} else if (filter instanceof String) {
			filterExt = new String[] { (String) filter };
		}

		// Without a String or String[] filter no dialog opens and null is returned.
		if (filterExt != null) {
			fileDialog.setFilterExtensions(filterExt);

			fileDialog.setFileName(expandedFileName);
			String filename = fileDialog.open();
			if (filename != null) {
				File file = new File(filename);
				// When saving over an existing file, the user must confirm. Declining returns
				// null, the same as cancelling.
				if (fileDialogType == SWT.SAVE && file.exists()) {
					if (MessageDialog.openQuestion(SysWrap.DISPLAY.getActiveShell(), "File exist!",
							"The file '" + filename + "' already exist. Do you want to overwrite it?")) {

						return filename;
					} else {
						return null;
					}
				}

				return filename;
			}
		}

		return null;
	}

	/**
	 * Save file.
	 *
	 * @param content the content to write
	 * @param pathName the path
	 * @return true, if successful
	 */
	public static boolean saveStringToFile(final String content, final String pathName) {
		boolean result = true;

		try {
			FileWriter writer = new FileWriter(pathName);
			BufferedWriter bwriter = new BufferedWriter(writer);
			bwriter.write(content);
			bwriter.close();
		} catch (IOException e) {
			result = false;
			System.err.println("Error creating file:\n" + pathName);
		}

		return result;
	}


	public static String openFileAsString(final String testDataPathname) {
		StringBuffer buffContent = new StringBuffer();

		try {
			BufferedReader br;
			String sCurrentLine;
			String sNewLine = "\n";

			// Lines are joined with "\n" whatever the original line endings were, so the result
			// always ends with a newline unless the file is empty. Any read error returns null.
			br = new BufferedReader(new FileReader(testDataPathname));
			while ((sCurrentLine = br.readLine()) != null) {
				buffContent.append(sCurrentLine);
				buffContent.append(sNewLine);
			}
			br.close();
		} catch (IOException ex) {
			return null;
		}

		return buffContent.toString();
	}

	public static boolean copyFile(final String from, final String to) {
		try {
			FileChannel src = new FileInputStream(from).getChannel();
		    FileChannel dest = new FileOutputStream(to).getChannel();

			// Copies in 1024-byte chunks. flip readies the buffer for writing and clear readies it
			// for the next read. Any IO error returns false.
			ByteBuffer buffer = ByteBuffer.allocate(1024);

			while (src.read(buffer) != -1) {
			    buffer.flip();
			    dest.write(buffer);
			    buffer.clear();
			}

		    src.close();
		    dest.close();
		} catch (IOException e) {
			return false;
		}

		return true;
	}

	/**
	 * Gets the canonical path of a file.
	 *
	 * @param path the path
	 * @return the canonical path, or {@code path} if it cannot be resolved
	 */
	public static String getLongFilename(String path) {
		File file = new File(path);
		String longFileName = null;

		try {
			longFileName = file.getCanonicalPath();
		} catch (IOException e) {
			return path;
		}

		return longFileName;
	}


	/**
	 * Enables the next and previous uncovered actions.
	 *
	 * @param enable true or false
	 */
	public static void enableSelectUncovered(final boolean enable) {
		ActionStorage.getAction("next_uncovered_decision").setEnabled(enable);
		ActionStorage.getAction("previous_uncovered_decision").setEnabled(enable);
	}

	/**
	 * Creates a new {@link MasterController} by gathering information about an {@link Element} from a
	 * sce xml file and creates a {@link MasterController}.
	 * <p>
	 *
	 * @param element the element
	 * @return MasterController
	 */
	protected static MasterController createMasterController(final Element element) {
		String functionID = element.getAttributeValue("id");
		String functionName = element.getAttributeValue("name");
		String sourcePath = element.getAttributeValue("file");
		MasterController currentController;
		// Only the part before the first comma of from, to and body_from is used, for example
		// "12,4" gives "12". These attributes must be present.
		String fromLine = element.getAttributeValue("from").split(",")[0];
		String toLine = element.getAttributeValue("to").split(",")[0];
		String fromBodyLine = element.getAttributeValue("body_from").split(",")[0];
		String temp = element.getAttributeValue("inline");
		boolean isInline = false;
		// Only the value "1" marks the function as inline. A missing attribute means not inline.
		if(temp != null && temp.equals("1")) {
			isInline = true;
		}
		currentController = MasterController.createInstance(functionID, functionName, sourcePath,
				fromLine, toLine, fromBodyLine, isInline);

		return currentController;
	}

	/**
	 * Creates a new {@link MasterController} for a subflow, using the source path of the
	 * controller of the parent function.
	 *
	 * @param subflowID the subflow id
	 * @param functionID the id of the parent function
	 * @return MasterController, or {@code null} if {@code subflowID} is {@code null}
	 */
	public static MasterController createSubflowMasterController(String subflowID, String functionID) {
		if(subflowID != null) {
			MasterController functionController = MasterController
					.getInstance(functionID);
			// The source path stays null when no controller exists for the parent function.
			String sourcePath = null;
			if(functionController != null) {
				sourcePath = functionController.getSourcePath();
			}
			MasterController masterController = MasterController.
					createInstance(subflowID, null, sourcePath, null, null, null, false);
			masterController.setParentFunctionID(functionID);

			return masterController;
		}

		return null;
	}

	/**
	 * Save c1 report.
	 */
	public static void saveC1Report(final String reportPath) {
		if(reportPath != null) {
			try {
				String c1Report = MonitoringDocumentFactory.createC1Report();
				if(c1Report != null) {
					if (!Helper.saveStringToFile(c1Report, reportPath)) {
						MessageDialog.openError(SysWrap.DISPLAY.getActiveShell(), "Error", "Failed to save file:\n"
										+ reportPath);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Required for some types to set filenames.
	 * Filename collection can be used to set filenames.
	 *
	 * @param data data to set file names
	 * @throws Exception the exception
	 */
	protected static void setupDataFileManager(Object data) throws Exception {
		if(data == null) {
			return;
		}
		// setup filenames
		DataFilenameManager dataFilenameManager = DataFilenameManager.getInstance();
		// Accepts a Reader, a single String, or a String[] of exactly two names. One name must
		// contain "flow" and the other "coverage", in either order, and the flow name is always
		// passed first.
		if (data instanceof Reader) {
			dataFilenameManager.setFilenames((Reader) data);
		} else if (data instanceof String[]) {
			String[] filenames = (String[]) data;
			if (filenames.length == 2) {
				if (filenames[0].contains("flow")
						&& filenames[1].contains("coverage")) {
					dataFilenameManager.setFilenames(filenames[0],
							filenames[1]);
				} else if (filenames[1].contains("flow")
						&& filenames[0].contains("coverage")) {
					dataFilenameManager.setFilenames(filenames[1],
							filenames[0]);
				} else {
					throw new Exception("Invalid filenames! ");
				}
			} else {
				throw new Exception("Unsupported Parameter length.");
			}
		}else if(data instanceof String) {
			dataFilenameManager.setFilenames((String) data);
		}else {
			throw new Exception("Unsupported Parameter: " + data + ". " +
					"Send Reader or String[]!");
		}
	}

	/**
	 * Hides an existing view.
	 */
	public static void hideView(final String viewId) {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IViewPart viewPart = page.findView(viewId);
		// Hiding a view that is not open does nothing.
		if (viewPart != null) {
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().hideView(viewPart);
		}
	}

	/**
	 * Shows an existing view.
	 */
	public static void showView(final String viewId, String secondId) {
		try {
			// A null secondary id opens the single-instance view. Scenario views pass the test
			// case id so each one gets its own instance.
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView(viewId, secondId, IWorkbenchPage.VIEW_ACTIVATE);
		} catch(PartInitException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shows an existing view.
	 */
	public static void showView(final String viewId) {

        showView(viewId, null);
	}

	/**
	 * Find the {@link IViewPart} for the given id.
	 *
	 * @param id the id
	 * @return view part
	 */
	public static IViewPart findView(final String id) {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(id);
	}

    public static void closeViews() {
        MasterController.hideAll(true);
    }

    public static void redrawTree() {
    	// Rebuilding runs asynchronously on the UI thread, because it creates views and widgets.
    	Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				FunctionViewController.getInstance().clear();
				setUpFunctionControllers();
				FunctionViewController.getInstance().getTree().redraw();
			}
		});

    }
}
