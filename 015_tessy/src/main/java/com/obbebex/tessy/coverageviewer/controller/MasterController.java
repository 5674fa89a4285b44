/*
 * Keeps one controller per function ID in a static registry and ties that function's flow chart,
 * connection, branch and selection managers, source location and per-teststep C1 coverage
 * together. createInstance builds and registers a controller, setFlowChart attaches its chart, and
 * showView opens a flow area view keyed by the function ID and refreshes the code, testcase and
 * coverage table views for it. One shared part listener repeats that refresh when a flow view is
 * activated, drops selections on deactivation and releases the chart on close. hideAll detaches
 * that listener, hides all flow and scenario views and can empty the registry.
 */
package com.obbebex.tessy.coverageviewer.controller;

import com.obbebex.tessy.coverageviewer.chartlayout.FlowChart;
import com.obbebex.tessy.coverageviewer.core.Activator;
import com.obbebex.tessy.coverageviewer.managers.BranchManager;
import com.obbebex.tessy.coverageviewer.managers.ConnectionManager;
import com.obbebex.tessy.coverageviewer.managers.ConnectionSelectionManager;
import com.obbebex.tessy.coverageviewer.managers.DecisionSelectionManager;
import com.obbebex.tessy.coverageviewer.misc.ActionStorage;
import com.obbebex.tessy.coverageviewer.misc.Helper;
import com.obbebex.tessy.coverageviewer.misc.SysWrap;
import com.obbebex.tessy.coverageviewer.model.code.Teststep;
import com.obbebex.tessy.coverageviewer.views.FlowAreaView;
import com.obbebex.tessy.coverageviewer.views.ScenarioView;

import java.util.Collection;
import java.util.HashMap;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class MasterController {

	/**
	 * Entries are added only by the constructor and removed only by hideAll(true), so closing a
	 * flow view leaves its controller registered.
	 */
	private static HashMap<String, MasterController> instances = new HashMap<String, MasterController>();

	private ConnectionManager connectionManager;
	private BranchManager branchManager;
	private DecisionSelectionManager dsm;
	private ConnectionSelectionManager csm;

	private String functionID;
	private String functionName;
	private String sourcePath;

	private int fromLine;
	private int toLine;
	private int bodyfrom;

	private FlowAreaView flowAreaView;

	private FlowChart flowchart;

	/**
	 * Set by reset and cleared by showView; nothing else in this class reads it.
	 */
	private static boolean resetted = false;

	private boolean isInline = false;

	private HashMap<Teststep, Float> hmTeststepCoverage;

	/**
	 * The functionID of the parent function which was used to create this subflow.
	 * If it's null this master controller instance is not created for a subflow.
	 */
	private String parentFunctionID = null;

	/**
	 * Last part the listener handled, so activating the same view twice in a row does nothing the
	 * second time.
	 */
	private static IWorkbenchPart lastSelectedPart;

	/**
	 * Created lazily by createPartListener and shared by every controller.
	 */
	private static IPartListener partlistener;

	/**
	 * Registration happens first, so the entry exists even if parsing below fails. The steps share
	 * one try, so the first exception leaves all later fields at their defaults: a fromLine of "x"
	 * leaves toLine and bodyfrom at 0 and isInline false even when true was passed.
	 */
	private MasterController(String functionID, String functionName, String filename, String fromLine, String toLine,
			String bodyfrom, boolean isInline) {
		this.functionID = functionID;
		this.functionName = functionName;
		instances.put(functionID, this);

		connectionManager = new ConnectionManager(this);
		branchManager = new BranchManager();

		dsm = new DecisionSelectionManager();
		csm = new ConnectionSelectionManager(this);

		try {
			if (filename != null) {
				this.sourcePath = Helper.getLongFilename(filename);// use the full path from now on
			}

			if (fromLine != null) {
				this.fromLine = Integer.parseInt(fromLine);
			}

			if (toLine != null) {
				this.toLine = Integer.parseInt(toLine);
			}

			if (bodyfrom != null) {
				this.bodyfrom = Integer.parseInt(bodyfrom);
			}

			this.isInline = isInline;
		} catch (Exception e) {
			Activator.logInfo("MasterController(): create subflow instance");
			// file may not specified if a subflow was created
		}
		// Created outside the try so the coverage map exists whatever happened while parsing.
		hmTeststepCoverage = new HashMap<Teststep, Float>();

	}

	public static MasterController createInstance(String functionID, String functionName, String filename,
			String fromLine, String toLine, String bodyfrom, boolean isInline) {
		// A duplicate ID is rejected with IllegalArgumentException instead of replacing the
		// registered controller; getInstance fetches an existing one.
		if (!instances.containsKey(functionID)) {
			return new MasterController(functionID, functionName, filename, fromLine, toLine, bodyfrom, isInline);
		} else {
			throw new IllegalArgumentException("This function id already exist: " + functionID);
		}
	}

	public static void hideAll(boolean removeInstances) {
		// The part listener is detached while views are hidden so hiding does not trigger its
		// activation and close handling, then reattached at the end (inside the desktop program,
		// where the viewer's workbench advisor does not add it, it is made and attached here).
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().removePartListener(createPartListener());

		if ((instances != null) && (instances.size() > 0)) {
			String[] keys = instances.keySet().toArray(new String[0]);

			for (int i = 0; i < keys.length; i++) {
				// Each registered controller's cached flow area view is hidden first.
				FlowAreaView flowAreaView = instances.get(keys[i]).getFlowAreaView();

				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().hideView(flowAreaView);
			}
			if (removeInstances) {
				instances.clear();
			}

		}

		// Then every view reference with the flow area or scenario view ID is hidden, including
		// any not tied to a registered controller.
		IViewReference[] viewreferences = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.getViewReferences();
		for (int i = 0; i < viewreferences.length; i++) {
			if ((viewreferences[i] != null
					&& viewreferences[i].getId().equals("com.obbebex.tessy.coverageviewer.FlowAreaView"))
					|| (viewreferences[i].getId().equals("com.obbebex.tessy.coverageviewer.ScenarioView"))) {
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().hideView(viewreferences[i]);

			}
		}
		// Reattaches the same listener instance that was removed at the top, which
		// createPartListener has built by then.
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().addPartListener(partlistener);
	}

	public static MasterController getInstance(String functionID) {
		return instances.get(functionID);
	}

	/**
	 * The controller of the function selected in the function view, or null.
	 */
	public static MasterController getActualMC() {
		// Gives null when no function is selected or the selected one has no controller.
		return instances.get(FunctionViewController.getInstance().getSelectedFunction());
	}

	public static Collection<MasterController> getInstances() {
		// This is the map's live values view, so later registrations and hideAll(true) show
		// through it.
		return instances.values();
	}

	public void setFlowChart(FlowChart flowchart) {
		// Subflow charts do not feed the decision selection manager; a null chart, as passed when
		// a view closes, only drops the reference.
		if ((flowchart != null) && (isSubFlow() == false)) {
			dsm.addElements(flowchart.collectDecisions());
		}
		this.flowchart = flowchart;
	}

	public IViewPart showView() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IViewPart viewPart = null;

		if (MasterController.resetted) {
			MasterController.resetted = false;
		}

		try {
			// The function ID serves as the secondary view ID, so each function gets its own
			// FlowAreaView instance, and VIEW_ACTIVATE brings it to the front.
			viewPart = window.getActivePage().showView("com.obbebex.tessy.coverageviewer.FlowAreaView", functionID,
					IWorkbenchPage.VIEW_ACTIVATE);

			// Binding happens only when the workbench returns a part other than the cached one;
			// re-showing an already bound view skips to clearing the tables.
			if (this.flowAreaView != viewPart) {
				this.flowAreaView = (FlowAreaView) viewPart;
				this.flowAreaView.getFlowChartPanel().setFlowChart(flowchart);

				if (isSubFlow()) {
					this.flowAreaView.setViewTitle("Condition");
				} else {

					this.flowAreaView.setViewTitle(functionName);
				}

				this.flowAreaView.setFunctionID(functionID);
				// Inline functions have no source file to open, so the code view gets a fixed
				// title and placeholder text instead.
				if (!this.isInline) {
					CodeViewController.getInstance().openSourceFile(this.getSourcePath());

				} else {
					CodeViewController.getInstance().setViewTitle("Code");
					CodeViewController.getInstance().setViewTitleToolTip(null);
					CodeViewController.getInstance().setText("N/A");

				}
				TestcaseViewController.getInstance().fillC1Label(this);
				TestcaseViewController.getInstance().refreshCoverage(this);

				if (!isSubFlow()) {
					// The non-short-circuit & evaluates hasUncovered even when the mode is off.
					ActionStorage.getAction("next_uncovered_decision")
							.setEnabled(getDecisionSelectionManager().hasUncovered() & SysWrap.getC2Mode());
					// Display.getCurrent is only non-null on the UI thread, so showView must run
					// there; the connection action is updated on a later pass of the UI event
					// loop.
					Display.getCurrent().asyncExec(new Runnable() {
						public void run() {
							ActionStorage.getAction("next_unreached_connection").setEnabled(
									getConnectionSelectionManager().hasUncovered() & SysWrap.getC1Mode());
						}
					});
				} else {

					// Subflows disable all four navigation actions, while the main-flow branch
					// above only sets the two next actions and leaves the previous ones as they
					// were.
					ActionStorage.getAction("next_uncovered_decision").setEnabled(false);
					ActionStorage.getAction("previous_uncovered_decision").setEnabled(false);
					ActionStorage.getAction("next_unreached_connection").setEnabled(false);
					ActionStorage.getAction("previous_unreached_connection").setEnabled(false);
				}

			}

			// The coverage tables are cleared on every call, also when the view was already bound.
			MCDCCoverageTableController.getInstance().clear();
			MCCViewController.getInstance().clear();

		} catch (PartInitException e) {
			e.printStackTrace();
		}

		return viewPart;
	}

	public static IPartListener createPartListener() {

		// Built once, so hideAll gets the very object that was added and removePartListener can
		// find it.
		if (partlistener == null) {
			partlistener = new IPartListener() {

				@Override
				public void partActivated(IWorkbenchPart part) {
					// Only scenario and flow area views are handled, and a part equal to
					// lastSelectedPart is ignored.
					if ((part instanceof ScenarioView || part instanceof FlowAreaView) && part != lastSelectedPart) {

						lastSelectedPart = part;

						if (part instanceof ScenarioView) {
							String scenarioID = ((ScenarioView) part).getScenarioID();
							FunctionViewController.getInstance().selectScenario(scenarioID);
							Helper.enableZoomControl(false);
						}
						if (part instanceof FlowAreaView) {
							String functionID = ((FlowAreaView) part).getFunctionID();

							if (functionID != null) {

								// The view's function ID must still be in the registry; the result
								// is used without a null check.
								MasterController masterController = getInstance(functionID);

								String sourcepath = masterController.getSourcePath();

								masterController.getFlowChart().removeSelections();

								if (!masterController.isInline()) {
									// opens the code in the viewer
									CodeViewController.getInstance().openSourceFile(sourcepath);

								} else {

									CodeViewController.getInstance().setViewTitle("Code");
									CodeViewController.getInstance().setViewTitleToolTip(null);
									CodeViewController.getInstance().setText("N/A");
									CodeViewController.getInstance().clearSourcefile();

								}

								TestcaseViewController.getInstance().fillC1Label(masterController);
								TestcaseViewController.getInstance().refreshCoverage(masterController);
								MCDCCoverageTableController.getInstance().clear();
								MCCViewController.getInstance().clear();

								// The function view's listener is switched off around
								// selectFunction so it does not react to this selection, and must
								// be switched back on afterwards.
								FunctionViewController.getInstance().deactivateListener();

								FunctionViewController.getInstance().selectFunction(functionID);

								FunctionViewController.getInstance().activateListener();

								if (masterController.isSubFlow()) {
									ActionStorage.getAction("next_uncovered_decision").setEnabled(false);
									ActionStorage.getAction("previous_uncovered_decision").setEnabled(false);
									ActionStorage.getAction("next_unreached_connection").setEnabled(false);
									ActionStorage.getAction("previous_unreached_connection").setEnabled(false);
								} else {
									masterController.getDecisionSelectionManager().updateActionStatus();
									masterController.getConnectionSelectionManager().updateActionStatus();
								}
								// The panel zoom is multiplied by 100 for the combo, so a panel
								// zoom of 0.75 is passed as 75.
								ZoomComboController.getInstance()
										.setZoom(masterController.getFlowAreaView().getFlowChartPanel().getZoom()
												* 100.0F);

							}

							// Zoom control is enabled for any flow area view, even one without a
							// function ID.
							Helper.enableZoomControl(true);
						}

					}

				}

				@Override
				public void partOpened(IWorkbenchPart part) {
				}

				@Override
				public void partDeactivated(IWorkbenchPart part) {

					// Leaving a flow view drops its current connection and decision selection; the
					// controller may be missing, hence the null check.
					if (part instanceof FlowAreaView) {
						// clear last selection if we go away
						String functionID = ((FlowAreaView) part).getFunctionID();

						if (functionID != null) {
							MasterController masterController = getInstance(functionID);
							if (masterController != null) {
								masterController.getConnectionSelectionManager().setActualSelected(null);
								masterController.getDecisionSelectionManager().setActualSelected(null);
							}

						}
					}
				}

				@Override
				public void partClosed(IWorkbenchPart part) {

					// Closing releases a main flow's chart and connections but keeps the
					// controller registered; subflow controllers are left untouched.
					if (part instanceof FlowAreaView) {
						String functionID = ((FlowAreaView) part).getFunctionID();

						if (functionID != null) {
							MasterController controller = instances.get(functionID);

							if ((controller != null) && (controller.isSubFlow() == false)) {
								controller.getFlowChart().dispose();
								controller.setFlowChart(null);
								controller.getConnectionManager().removeAllConnections();
								controller.getConnectionSelectionManager().setActualSelected(null);
								controller.getDecisionSelectionManager().setActualSelected(null);
							}
						}
					}
				}

				@Override
				public void partBroughtToTop(IWorkbenchPart part) {
				}
			};
		}

		return partlistener;
	}

	/**
	 * @return the flowChart
	 */
	public FlowChart getFlowChart() {
		return this.flowchart;
	}

	/**
	 * @return the connectionManager
	 */
	public ConnectionManager getConnectionManager() {
		return this.connectionManager;
	}

	/**
	 * @return flowAreaView the flowAreaView
	 */
	public FlowAreaView getFlowAreaView() {
		return this.flowAreaView;
	}

	/**
	 * @return the branchManager
	 */
	public BranchManager getBranchManager() {
		return this.branchManager;
	}

	/**
	 * @return the sourcePath
	 */
	public String getSourcePath() {
		return sourcePath;
	}

	/**
	 * @return the functionID
	 */
	public String getFunctionID() {
		return functionID;
	}

	/**
	 * @return the functionName
	 */
	public String getFunctionName() {
		return functionName;
	}

	/**
	 * @return the dsm
	 */
	public DecisionSelectionManager getDecisionSelectionManager() {
		return dsm;
	}

	/**
	 * @return the csm
	 */
	public ConnectionSelectionManager getConnectionSelectionManager() {
		// Each call on a subflow controller empties the connection selection manager before
		// returning it.
		if (isSubFlow()) {
			csm.clearElements();
		}
		return csm;
	}

	public static void reset() {
		// Only raises the flag that the next showView clears.
		resetted = true;
	}

	/**
	 * @return the fromLine
	 */
	public int getFunctionStartLine() {
		return fromLine;
	}

	/**
	 * @return the toLine
	 */
	public int getFunctionEndLine() {
		return toLine;
	}

	/**
	 * @return the bodyfrom
	 */
	public int getBodyfrom() {
		return bodyfrom;
	}

	/**
	 * The codeview is not possible to show if this value is true
	 * 
	 * @return isInline
	 */
	public boolean isInline() {
		return this.isInline;
	}

	/**
	 * Adds a coverage value for a specified teststep.
	 * 
	 * @param teststep
	 * @param coverage
	 *            C1 coverage in percentage (0-100%). -1 if there is no coverage
	 *            available.
	 */
	public void addTeststepCoverage(Teststep teststep, float coverage) {
		// Adding the same teststep again replaces its earlier value, since the map keeps one entry
		// per key as Teststep equality defines it.
		hmTeststepCoverage.put(teststep, coverage);
	}

	/**
	 * Removes the coverage information for the specified teststep.
	 * 
	 * @param teststep
	 */
	public void removeTeststepCoverage(Teststep teststep) {
		hmTeststepCoverage.remove(teststep);
	}

	/**
	 * Gets the C1 coverage value of a teststep for this function.
	 * 
	 * @param teststep
	 * @return C1 coverage in percentage (0-100%).-1 if there is no coverage
	 *         available.
	 */
	public float getTeststepCoverage(Teststep teststep) {
		Float result = hmTeststepCoverage.get(teststep);

		if (result != null) {
			return result.floatValue();
		}

		// An absent teststep yields -1, the same value callers store to mean no coverage, so the
		// two cases look alike here.
		return -1;
	}

	public void setBranchManager(BranchManager paramBranchManager) {
		this.branchManager = paramBranchManager;
	}

	public void setConnectionManager(ConnectionManager paramConnectionManager) {
		this.connectionManager = paramConnectionManager;
	}

	/**
	 * @return True if this MasterController instance is created for a subflow.
	 *         Otherwise, false.
	 */
	public boolean isSubFlow() {

		// A controller counts as a subflow exactly when a parent function ID is set; passing null
		// to setParentFunctionID makes it a main flow again.
		if (parentFunctionID != null) {
			return true;
		}

		return false;
	}

	/**
	 * @param parentFunctionID
	 *            Sets the parent functionID of this subflow.
	 */
	public void setParentFunctionID(String parentFunctionID) {
		this.parentFunctionID = parentFunctionID;
	}

	/**
	 * @return The parent functionID wherefrom this subflow was created.
	 */
	public String getParentFunctionID() {
		return parentFunctionID;
	}
}
