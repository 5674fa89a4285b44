/*
 * Shows the call trace of the last execution of the current scenario as a tree, with one node per
 * time step and that step's calls beneath it. refreshTree rebuilds a CallTraceTreeNode tree from
 * the scenario and sets it as input. The controller supplies the current scenario, the work-task
 * list and the work-task test. A toolbar toggle drives a viewer filter that hides time steps whose
 * children are all childless work tasks. Images are created with the view and released in dispose.
 */
package com.obbebex.tessy.scenarioeditor.views;

import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.api.ScenarioCalltraceFunction;
import com.obbebex.tessy.sce.api.TimeStep;
import com.obbebex.tessy.sce.api.TimeStepChildElement;
import com.obbebex.tessy.sce.api.TimeStepEOS;
import com.obbebex.tessy.sce.api.TimeStepElement;
import com.obbebex.tessy.scenarioeditor.actions.EmptyCallTraceFilterAction;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;
import com.obbebex.tessy.scenarioeditor.helper.PluginImages;
import com.obbebex.tessy.scenarioeditor.tree.CallTraceTreeNode;
import com.obbebex.tessy.scenarioeditor.tree.ProjectTreeContentProvider;
import com.obbebex.tessy.scenarioeditor.tree.SCETreeNode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class CallTraceView extends ViewPart {

	public static final String ID = "com.obbebex.tessy.scenarioeditor.calltraceview";

	private Image GEAR_IMG = PluginImages.getImageDescriptorMap("gear").get(
	"obj16").createImage();

	private Image GEAR_WORK_TASK_IMG = PluginImages.getImageDescriptorMap(
			"workingTask").get("obj16").createImage();

	private Image GEAR_EXTERN_IMG = PluginImages
	.getImageDescriptorMap("gearExtern").get("obj16").createImage();

	private Image TIMESTEP_IMG = PluginImages
	.getImageDescriptorMap("timestep").get("obj16").createImage();

	private TreeViewer viewer;
	private ViewerFilter filter;
	/**
	 * Created in createPartControl; the filter reads its checked state, so the filter can only run
	 * after that.
	 */
	EmptyCallTraceFilterAction ect;

	public void createPartControl(Composite parent) {
		IToolBarManager toolBar = getViewSite().getActionBars()
				.getToolBarManager();
		ect = new EmptyCallTraceFilterAction(this);
		toolBar.add(ect);
		viewer = new TreeViewer(parent);
		viewer.setContentProvider(new ProjectTreeContentProvider());
		viewer.setLabelProvider(new MyLabelProvider());
		// The filter is built lazily into the field, so it must exist before addFilter receives
		// it.
		createEmptyTimestepFilter();
		viewer.addFilter(filter);

	}

	public void refreshTree(Scenario scenario) {

		// createInput may return null, which leaves the tree empty.
		viewer.setInput(createInput(scenario));
		viewer.expandAll();
		viewer.refresh();

	}

	/**
	 * Re-applies labels and the filter to the current input without rebuilding it.
	 */
	public void refreshViewer() {
		viewer.refresh();
		viewer.expandAll();
	}

	/**
	 * Time step length, executed flag and time unit come from the controller's current scenario,
	 * while the steps themselves come from the argument. Returns null when there is no current
	 * scenario, it has not been executed, or the work-task list is null or empty. Returns an empty
	 * root when there are no time steps.
	 */
	private CallTraceTreeNode createInput(Scenario scenario) {
		CallTraceTreeNode root = null;

		Scenario s = ScenarioEditorController.getInstance().getCurrentScenario();
		if (s == null) {
			return null;
		}
		int unitTime = s.getTimeStep();
		if (s.isExecuted()) {

			List<TimeStepElement> traces = scenario.getTimeSteps();

			List<?> work = ScenarioEditorController.getInstance().getWorkTaskList();

			if (work == null || work.isEmpty()) {
				return root;
			}
			root = new CallTraceTreeNode();

			if (traces == null || traces.size() <= 0) {
				return root;
			}
			CallTraceTreeNode parent = null;
			for (TimeStepElement traceElement : traces) {
				// Skips elements that are not time steps and the end-of-scenario marker.
				if (!(traceElement instanceof TimeStep) || traceElement instanceof TimeStepEOS) {
					continue;
				}
				TimeStep trace = (TimeStep) traceElement;

				CallTraceTreeNode timeStepNode = new CallTraceTreeNode(root);
				timeStepNode.setAsTimeStep();
				// Step number -1 is labelled INIT. Otherwise the label is number times step length
				// plus unit, e.g. step 3 with length 10 and unit ms gives "30 ms".
				if (trace.getNumber() == -1) {
					timeStepNode.setUserObject("INIT");
				} else {
					timeStepNode.setUserObject(new StringBuilder().append(
							trace.getNumber() * unitTime).append(' ').append(
									s.getTimeUnit()).toString());

				}
				List<ScenarioCalltraceFunction> calls = trace.getCallTrace();

				// A step without calls keeps its node; the filter leaves such childless steps
				// visible.
				if (calls == null || calls.size() <= 0) {
					continue;
				}
				// The anchor is reset for each step, so calls never nest across time steps.
				parent = null;
				CallTraceTreeNode node;
				for (ScenarioCalltraceFunction traceCall : flatten(calls, new ArrayList<ScenarioCalltraceFunction>())) {
					Function call = traceCall.getFunction();

					node = new CallTraceTreeNode(timeStepNode);
					node.setUserObject(call);

					// Each node starts under the time step and may then be re-parented. Called
					// functions, and calls not started by this step, go under the current anchor.
					// Any other call, or any call before an anchor exists, becomes the new anchor.
					// Example: A started by the step, X external, B started by the step gives A
					// with X beneath it, then B.
					if ((call.isCalledFunction()) && (parent != null)) {

						node.setParent(parent);

					} else if (!isInitiatedByTimeStep(call, trace, scenario)
							&& (parent != null)) {
						node.setParent(parent);

					} else {
						parent = node;

					}

					// This flag drives the work-task icon and the empty-step filter.
					if (ScenarioEditorController.getInstance().isWorkTask(call)) {
						node.setAsWorkTask();
					}

				}

			}
		}

		return root;
	}

	/** The calls of a step's trace in their order: the scenario API nests a step's later calls under its first. */
	private static List<ScenarioCalltraceFunction> flatten(List<ScenarioCalltraceFunction> calls, List<ScenarioCalltraceFunction> result) {
		// Depth-first and pre-order: each call comes before its nested calls, e.g. [A[B,C],D]
		// gives A,B,C,D.
		for (ScenarioCalltraceFunction call : calls) {
			result.add(call);
			if (call.getCalltrace() != null) {
				flatten(call.getCalltrace(), result);
			}
		}
		return result;
	}

	private boolean isInitiatedByTimeStep(Function search, TimeStep step,
			Scenario scenario) {
		// A call counts as started by the step when the scenario's step with the same number has a
		// Function child with the same id. Returns false when no such step exists.
		TimeStep realTimeStep = scenario.getTimeStepByNumber(step.getNumber());
		if (realTimeStep != null) {

			for (TimeStepChildElement fct : realTimeStep.getChildren()) {
				if (fct instanceof Function) {
					if (((Function) fct).getId() == search.getId()) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Dient dazu den Focus auf den TreeViewer zu setzen
	 */
	public void setFocus() {
		if (viewer != null && viewer.getTree() != null
				&& !viewer.getTree().isDisposed()) {
			viewer.getTree().setFocus();
		}
	}

	class MyLabelProvider extends LabelProvider {
		public String getText(Object element) {
			// Time step nodes hold their label string; call nodes hold a Function shown by name.
			Object userObject = ((CallTraceTreeNode) element).getUserObject();
			if (userObject instanceof Function) {

				return ((Function) ((CallTraceTreeNode) element)
						.getUserObject()).getName();
			} else {
				return userObject.toString();

			}
		}

		public Image getImage(Object element) {
			Object userObject = ((CallTraceTreeNode) element).getUserObject();

			// The work-task check comes first, so the work-task icon wins over the called-function
			// icon.
			if (((CallTraceTreeNode) element).isWorkTask()) {
				return GEAR_WORK_TASK_IMG;
			} else if (userObject instanceof Function) {
				if (((Function) ((CallTraceTreeNode) element).getUserObject())
						.isCalledFunction()) {
					return GEAR_EXTERN_IMG;

				} else {
					return GEAR_IMG;
				}
			} else if (((CallTraceTreeNode) element).isTimeStep()) {
				return TIMESTEP_IMG;

			} else {
				return null;
			}
		}

	}

	public void dispose() {
		GEAR_IMG.dispose();
		GEAR_WORK_TASK_IMG.dispose();
		GEAR_EXTERN_IMG.dispose();
		TIMESTEP_IMG.dispose();

	}

	public void createEmptyTimestepFilter() {
		if (filter == null) {
			filter = new ViewerFilter() {

				@Override
				public boolean select(Viewer viewer, Object parentElement,
						Object element) {

					// With the toggle unchecked, every element passes.
					if ((ect.isChecked())) {
						if (element instanceof CallTraceTreeNode) {

							CallTraceTreeNode treeNode = (CallTraceTreeNode) element;

							if (treeNode.isTimeStep()) {

								List<SCETreeNode> childs = treeNode
										.getChildren();
								if (childs != null && !childs.isEmpty()) {
									CallTraceTreeNode child;
									// The step stays visible as soon as one child is not a work
									// task or has children of its own.
									for (int i = 0; i < childs.size(); i++) {
										child = (CallTraceTreeNode) childs.get(i);
										if (!child.isWorkTask()) {
											return true;
										}

										if (child.getChildren().size() > 0) {

											return true;
										}
									}
									// Every child is a childless work task, so the step is hidden.
									return false;
								}
							}

						}
					}

					return true;
				}
			};

		}
	}

	public void clear() {
		// Clears the tree, e.g. when no scenario is open.
		viewer.setInput((Object) null);
		viewer.refresh();
	}

}
