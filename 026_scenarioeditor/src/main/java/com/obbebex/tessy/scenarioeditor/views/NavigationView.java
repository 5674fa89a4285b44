/*
 * Shows one scenario as a tree of time steps and their child elements in an Eclipse view, and lets
 * the user edit it through toolbar actions, a popup menu, keyboard shortcuts, clipboard copy and
 * paste, and drag and drop. createPartControl builds the TreeViewer and hooks the toolbar, drag
 * source, drop target, key listener, tooltips and listeners, so it must run before any method that
 * touches viewer. Each edit goes to the Scenario model or the controller's document controller;
 * the view then refreshes the affected nodes, marks the controller dirty through setDirty and
 * usually calls notifyScenarioChanged. The singleton ScenarioEditorController supplies the current
 * scenario, the last selection and change notifications. GlobalDragDropStorage carries the dragged
 * object alongside a text transfer string built from the NV, MOVE and COPY prefixes.
 */
package com.obbebex.tessy.scenarioeditor.views;

import com.obbebex.tessy.sce.api.CalledFunction;
import com.obbebex.tessy.sce.api.CheckVariable;
import com.obbebex.tessy.sce.api.EmptyTimeStepContainer;
import com.obbebex.tessy.sce.api.EvalMacro;
import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.FunctionCall;
import com.obbebex.tessy.sce.api.HexCheck;
import com.obbebex.tessy.sce.api.HexSet;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.api.ScenarioCalltraceFunction;
import com.obbebex.tessy.sce.api.ScenarioElement;
import com.obbebex.tessy.sce.api.ScenarioProject;
import com.obbebex.tessy.sce.api.SetVariable;
import com.obbebex.tessy.sce.api.TimeStep;
import com.obbebex.tessy.sce.api.TimeStepChildElement;
import com.obbebex.tessy.sce.api.TimeStepEOS;
import com.obbebex.tessy.sce.api.TimeStepElement;
import com.obbebex.tessy.sce.api.UserCode;
import com.obbebex.tessy.sce.api.Variable;
import com.obbebex.tessy.sce.impl.UserCodeImpl;
import com.obbebex.tessy.scenarioeditor.actions.AddTimestepAction;
import com.obbebex.tessy.scenarioeditor.actions.EmptyTimestepFilterAction;
import com.obbebex.tessy.scenarioeditor.actions.SCEViewAction;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;
import com.obbebex.tessy.scenarioeditor.helper.GlobalDragDropStorage;
import com.obbebex.tessy.scenarioeditor.helper.GlobalSCEPluginIds;
import com.obbebex.tessy.scenarioeditor.helper.Helper;
import com.obbebex.tessy.scenarioeditor.helper.IteApiHelper;
import com.obbebex.tessy.scenarioeditor.helper.UserMessageFactory;
import com.obbebex.tessy.scenarioeditor.helper.tooltip.ITooltipHandler;
import com.obbebex.tessy.scenarioeditor.helper.tooltip.TooltipSupport;
import com.obbebex.tessy.scenarioeditor.tree.NavigationViewTreeContentProvider;
import com.obbebex.tessy.scenarioeditor.tree.NavigationViewTreeLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * @category documentation
 * <p>
 * <br><b>name:</b> NavigationView
 * <br><b>description:</b> Provides the structure view of a scenario
 */
public class NavigationView extends AbstractSCEView implements  IAdaptable, IPartListener {

		/**
		 * Tree that displays the scenario; it is created in createPartControl, and the filter,
		 * selection, editing and drag-and-drop methods all dereference it, so they need the part
		 * control to exist first.
		 */
		protected TreeViewer                  viewer;
		/** Stores all Actions the Navigation View handles <br>/see performAction(int actionID)*/
		protected   Map<Integer, Action>  actions         = new HashMap<Integer, Action>();
		/**
		 * Drop target on the tree control, created and given its listener in hookDragAndDrop.
		 */
		private DropTarget dropTarget;
		private DropTargetAdapter dropListener;
		/**
		 * Created lazily by getClipboard on the first copy or paste and then reused for the life
		 * of the view.
		 */
		private Clipboard clipboard;
		/**
		 * Elements remembered by the last copy, held by reference rather than as clones; paste
		 * clones them anew each time, so one copy can be pasted repeatedly. The list is cleared
		 * only when a later copy passes canCopy.
		 */
		private List<ScenarioElement> clonedElements = new ArrayList<ScenarioElement>();
		/**
		 * Set by createModel from the controller's current scenario, or directly by setScenario;
		 * it is null until a scenario exists, which getScenarioName handles.
		 */
		protected Scenario scenario;
		/**
		 * Popup menu built by the last menu-detect event; it is disposed before the next one is
		 * built.
		 */
		private Menu treeMenu;
		/**
		 * Filters currently active on the viewer; applyFilters copies this list into the viewer
		 * whenever it changes.
		 */
		private List<ViewerFilter> viewerFilters = new ArrayList<ViewerFilter>();
		/**
		 * Built once on the first call to createEmptyTimestepFilter and reused, so the contains
		 * and remove checks on viewerFilters compare against the same instance.
		 */
		private ViewerFilter emptyTimestepFilter;
		/**
		 * Its checked state decides whether the empty time step filter hides anything; the time
		 * step creation and insertion methods uncheck it so newly created empty steps stay
		 * visible.
		 */
		private EmptyTimestepFilterAction filterAction;
		private ScenarioControllerListener scenarioChangeListener;
		private ISelectionChangedListener selectionChangedListener;
		private static final String ELEMENT_NOT_DROPPABLE_HERE = "Element is not allowed to be dropped here.";
		/** the Eclipse View ID */
		public final  static String ID = "com.obbebex.tessy.scenarioeditor.navigationView";//$NON-NLS-1$
		/**
		 * Prefix of every drag text this view produces; drop handles only texts that start with it
		 * and strips it before dispatching.
		 */
		protected final static String NV = "NV_";
		/**
		 * Prefix for drags of functions, variables and user code. MOVE_TIMESTEP also begins with
		 * it, so startsWith(MOVE) is true for dragged time steps too.
		 */
		protected final static String MOVE = "MOVE_";
		/**
		 * Clipboard prefix for copied child elements, followed by the element ID, a colon and the
		 * parent ID; paste uses only the prefix to choose its branch.
		 */
		protected final static String COPY_TIMESTEPCHILD = "COPY_TIMESTEPCHILD_";
		/**
		 * Clipboard prefix for copied time steps, followed by the step ID; it is not a prefix of
		 * COPY_TIMESTEPCHILD, so paste's two tests cannot both match.
		 */
		protected final static String COPY_TIMESTEP = "COPY_TIMESTEP_";
		/** moving TimeStep identifier */
		protected final static String MOVE_TIMESTEP = MOVE + "TIMESTEP";//$NON-NLS-1$
		/**
		 * MOVE prefix combined with HEXELEM.
		 */
		protected final static String MOVE_HEXELEM = MOVE + "HEXELEM";//$NON-NLS-1$

		/**
		 * Fills the view toolbar with the add-time-step action, three SCEViewAction buttons and
		 * the filter toggle. Every button except the filter toggle is registered in actions, so
		 * performAction, the selection listener and the popup menu can find them by ID.
		 */
		protected void createToolbar() {
			IToolBarManager manager = getViewSite().getActionBars().getToolBarManager();
			//Add Action			
			AddTimestepAction addtimestepAction = new AddTimestepAction(this);
			manager.add(addtimestepAction);
			actions.put(Integer.valueOf(GlobalSCEPluginIds.ADD_CHILD_ACTION_ID), addtimestepAction);
			manager.add(createAction(GlobalSCEPluginIds.DELETE_ACTION_ID,"Delete","Delete","delete"));//$NON-NLS-1$//$NON-NLS-2$
			manager.add(createAction(GlobalSCEPluginIds.ADD_C_CODE_ACTION_ID,"Add User Code","Add C-Code Fragment","c_file_obj"));//$NON-NLS-1$//$NON-NLS-2$
			manager.add(createAction(GlobalSCEPluginIds.ADD_HEX_VAR_ACTION_ID,"Add Binary Data","Add Binary Data","binary"));//$NON-NLS-1$//$NON-NLS-2$
			// The filter toggle starts checked; the filter's select method reads isChecked each
			// time it runs, so toggling the check alone changes the result of the next refresh.
			filterAction       = new EmptyTimestepFilterAction(this);
			filterAction.setChecked(true);
			manager.add(filterAction);

		}
		
	
		/**
		 * Installs the empty timestep filter
		 */
		public void createEmptyTimestepFilter()
		{
			// Each call toggles the filter: it is added when absent and removed when present, then
			// the list is reapplied. For example, the first call adds it and hides empty steps,
			// and the second call removes it again.
			if (emptyTimestepFilter == null)
			{
				emptyTimestepFilter = new ViewerFilter() {
					
					@Override
					public boolean select(Viewer viewer, Object parentElement, Object element) {
						// Rejects a TimeStep only while the toggle is checked and its children
						// list is null or empty; every other element passes, so child elements are
						// never hidden by this filter.
						if (filterAction.isChecked() && element instanceof TimeStep)
						{
							TimeStep timestep = (TimeStep) element;
							List<TimeStepChildElement> children = timestep.getChildren();
							if (children != null && !children.isEmpty())
							{
								return true;
							}
							
							return false; 
						}
						return true;
					}
				}; 
			}
			
			if (!viewerFilters.contains(emptyTimestepFilter))
			{
				viewerFilters.add(emptyTimestepFilter);
			} else {
				viewerFilters.remove(emptyTimestepFilter);
			}
			 applyFilters();
			
		}
		
		private void applyFilters()
		{
			
			 // The array is sized to the list so toArray fills it in place; an empty list yields
			 // an empty array, which removes every filter from the viewer.
			 ViewerFilter[] newFilterArray = new ViewerFilter[viewerFilters.size()];
			 viewer.setFilters(viewerFilters.toArray(newFilterArray));
		}
		
		/**
		 * Create Action for the IDs used.
		 * 
		 * @param actionID
		 *            ActionID
		 * @param text
		 *            Label text
		 * @param tooltiptext
		 *            Tooltiptext
		 * @param imageName
		 *            e.g. "help_view"
		 */
		protected Action createAction(int actionID, String text, String tooltiptext, String imageName) {
			/** Action for the given ID */
			Action action = null;
			// Builds an SCEViewAction for the ID and, for the six known IDs, stores it in actions
			// and sets its initial enablement. ID 0 and add-child start enabled; delete, save, add
			// user code and add binary data start disabled, and of these the selection listener in
			// createPartControl later re-enables delete, add user code and add binary data. Any
			// other ID returns null and nothing is stored.
			action = new SCEViewAction(this, actionID, text, tooltiptext, imageName);
			
			switch (actionID) {
			case 0: {
				actions.put(Integer.valueOf(actionID), action);
				action.setEnabled(true);

				return action;
			}
			case GlobalSCEPluginIds.ADD_CHILD_ACTION_ID: { // add timestep
				actions.put(Integer.valueOf(actionID), action);
				action.setEnabled(true);

				return action;
			}
			case GlobalSCEPluginIds.DELETE_ACTION_ID: { // delete
				actions.put(Integer.valueOf(actionID), action);
				action.setEnabled(false);

				return action;
			}
			case GlobalSCEPluginIds.SAVE_ACTION_ID: {
				actions.put(Integer.valueOf(actionID), action);
				action.setEnabled(false);

				return action;
			}
			
			case GlobalSCEPluginIds.ADD_C_CODE_ACTION_ID: { // add user code
				actions.put(Integer.valueOf(actionID), action);
				action.setEnabled(false);

				return action;
			}
			case GlobalSCEPluginIds.ADD_HEX_VAR_ACTION_ID: { // add binary data
				actions.put(Integer.valueOf(actionID), action);
				action.setEnabled(false);

				return action;
			}
			}
			return null;
		}

		/**
		 * Sets the scenario to display its tree elements
		 */
		public void setScenario(Scenario scenario) {
			// Replaces the viewer input, refreshes and expands the whole tree, then asks the
			// controller to refresh the call trace view for the same scenario so both views show
			// the same model.
			this.scenario = scenario; 
			viewer.setInput(scenario);
			viewer.refresh();
			viewer.expandAll();
			ScenarioEditorController.getInstance().refreshCallTraceView(scenario);
		}
		
		/**
		 * Copies the controller's current scenario into the field and returns it; it serves as the
		 * viewer input at creation and again after a time step is moved.
		 */
		public Scenario createModel() {
			scenario = ScenarioEditorController.getInstance().getCurrentScenario();
			return this.scenario;
		}
		
		public Scenario getScenario() {
			return scenario;
		}
	
		/**
		 * This is a callback that will allow us to create the viewer and
		 * initialize it.
		 */
		public void createPartControl(Composite parent) {
			// SWT.MULTI allows multiple selection, which delete, copy and moveTimeSteps all
			// iterate over.
			viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL
					| SWT.V_SCROLL | SWT.BORDER | SWT.NO_FOCUS);
			viewer.setContentProvider(new NavigationViewTreeContentProvider());
			viewer.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
			// The input comes from createModel, which also fills the scenario field that
			// setPartName reads a few lines below.
			viewer.setInput(createModel());
			viewer.setLabelProvider(new NavigationViewTreeLabelProvider(this));
			// A left click on empty space clears both the controller's selection and the viewer's
			// selection, so the enablement of the selection-driven actions is recomputed.
			viewer.getTree().addMouseListener(new MouseAdapter() {
				
				@Override
				public void mouseDown(MouseEvent e) {
					if (e.button == 1)
					{
						Point p = new Point(e.x, e.y);
						if (p != null)
						{
							// Tree.getItem returns null when the point lies below or beside every
							// item.
							if (viewer.getTree().getItem(p) == null)
							{
								ScenarioEditorController.getInstance().clearSelection();
								viewer.setSelection(null);
								viewer.refresh();
							}
							
						}
						
					}
				}
			});
			viewer.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
			// The toolbar must exist before the listeners below run, because they look actions up
			// in the map that createToolbar and createAction fill.
			createToolbar();
			// Register viewer with the site. This makes the viewer the
			// workbench's current selection provider.
			getSite().setSelectionProvider(viewer);
			// Titles the view from the scenario just loaded; getScenarioName falls back to a
			// default when no scenario is open.
			setPartName(getScenarioName());
			
			hookDragAndDrop();
			addDragSupport();
			addKeyListerSupport();
			// Makes the controller listen to the site's selection provider, which is the viewer
			// registered just above.
			getSite().getSelectionProvider().addSelectionChangedListener(ScenarioEditorController.getInstance());
			hookTooltipSupport(viewer);
			// Recomputes button enablement on every structured selection change; add user code and
			// add binary data share canAddCode, so they are always enabled together.
			selectionChangedListener = new ISelectionChangedListener() {
				
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					if (event.getSelection() instanceof StructuredSelection)
					{
						Action action = actions.get(Integer.valueOf(GlobalSCEPluginIds.DELETE_ACTION_ID));
						if (action != null)
						{
							action.setEnabled(canDelete());
						}
						action = actions.get(Integer.valueOf(GlobalSCEPluginIds.ADD_C_CODE_ACTION_ID));
						if (action != null)
						{
							action.setEnabled(canAddCode());
						}
						action = actions.get(Integer.valueOf(GlobalSCEPluginIds.ADD_HEX_VAR_ACTION_ID));
						if (action != null)
						{
							action.setEnabled(canAddCode());
						}
					}
				}
			};
			viewer.addSelectionChangedListener(selectionChangedListener);
			// Disposes the previous popup before creating a new one, so at most one popup menu
			// from this view exists at a time; each menu is positioned at the event's coordinates.
			viewer.getTree().addMenuDetectListener(new MenuDetectListener() {
				
				@Override
				public void menuDetected(MenuDetectEvent e) {
					if (treeMenu != null)
					{
						treeMenu.dispose();
					}
					treeMenu = createTreePopupMenu(e.x, e.y);
					treeMenu.setVisible(true);
				}
			});
			
			// Add time step is disabled for DEFAULT projects and enabled otherwise, then the title
			// and tree are updated. actions.get receives the int ID autoboxed to an Integer, which
			// matches the Integer.valueOf keys used when the actions were stored.
			scenarioChangeListener = new ScenarioControllerAdapter() {
				@Override
				public void scenarioChanged() {
					if (ScenarioEditorController.getInstance().getProjectType() == ScenarioEditorController.ProjectType.DEFAULT)
					{
						actions.get(GlobalSCEPluginIds.ADD_CHILD_ACTION_ID).setEnabled(false);
					} else {
						actions.get(GlobalSCEPluginIds.ADD_CHILD_ACTION_ID).setEnabled(true);
					}
					
					scenarioChangeInvoked();
				}
			};
			
			// Registers this view as a part listener on the active page, so activating, raising or
			// opening it makes its scenario the controller's current one; this needs an active
			// workbench window at creation time.
			ScenarioEditorController.getInstance().addScenarioChangeListener(scenarioChangeListener);
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
	        .addPartListener(this);
			
		}
		
		
		
		
		/**
		 * Combines the scenario name with its testcase number from IteApiHelper. For example, name
		 * "Init" with number 3 gives "3 Init", and name "Init" with number 0 gives "0 Init". An
		 * empty name with number 3 gives "3", an empty name with number 0 gives "Scenario", and no
		 * scenario at all also gives "Scenario".
		 */
		private String getScenarioName() {
			if (getScenario() == null)
				return "Scenario"; // restored before a module is opened
			String testcaseName = getScenario().getName();
			int testcaseNumber = IteApiHelper.getInstance().getTestcaseNumber(getScenario().getId());
			String partName = "";
			
			if (testcaseName == null || (testcaseName != null && testcaseName.equals("") == true)) {
				if (testcaseNumber > 0) {
					partName = Integer.toString(testcaseNumber);
				}
				else {
					partName = "Scenario";
				}
			}
			else {
				partName = testcaseNumber + " " + testcaseName;
			}
			return partName;
		}
		
		/**
		 * Installs the tooltip support for the tree viewer
		 * @param treeViewer
		 */
		private void hookTooltipSupport(final TreeViewer treeViewer)
		{
			// The handler keeps the tree item found by prepareTooltip in its item field, and
			// getTooltipText reads that field, so the text always belongs to the item under the
			// last prepared position.
			TooltipSupport support = new TooltipSupport(treeViewer.getControl(), new ITooltipHandler() {
				
				TreeItem item = null;
				
				@Override
				public String getTooltipText() {
					// Each branch formats one element type. UserCode is cast to UserCodeImpl to
					// read its eval macros and uses the code text as the reference for
					// buildEvalMacroList. CheckVariable uses its expected value, FunctionCall uses
					// its return value, and CalledFunction shows its call counts.
					ScenarioElement element = (ScenarioElement) item.getData();
					if (element instanceof UserCode)
					{
						UserCode code = (UserCode) element;
						List<EvalMacro> evalMacroList = ((UserCodeImpl) code).getEvalMacroList();
						return buildEvalMacroList(evalMacroList, code.getCode());
					} else if (element instanceof CheckVariable)
					{
						CheckVariable chk = (CheckVariable) element;
						List<EvalMacro> evalMacroList = chk.getEvalMacroList();
						return buildEvalMacroList(evalMacroList, chk.getExpectedValue());
					} else if (element instanceof TimeStep )
					{
						TimeStep ts = (TimeStep) element;
						// A step with call trace [init, run] yields "    Call Trace:", "      -
						// init() " and "      - run() " on separate lines; a null call trace falls
						// through to the final return null.
						List<ScenarioCalltraceFunction> callTrace = ts.getCallTrace();
						StringBuilder sbCallTrace = new StringBuilder("    Call Trace:\n");
						if (callTrace != null)
						{
							for (int i=0; i<callTrace.size(); i++)
							{
								ScenarioCalltraceFunction f = callTrace.get(i);
								sbCallTrace.append("      - ");
								sbCallTrace.append(f.getName());
								sbCallTrace.append("() ");
								sbCallTrace.append("\n");
							}
							return sbCallTrace.toString();
						}
					} else if (element instanceof FunctionCall) {
						FunctionCall f = (FunctionCall) element;
						List<EvalMacro> evalMacroList = f.getEvalMacroList();
						return buildEvalMacroList(evalMacroList, f.getReturnValue().getValue());
					} else if (element instanceof CalledFunction)
					{
						CalledFunction f = (CalledFunction) element;
						// For example, 2 actual calls against 1 expected yield "    Actual Call
						// Count: 2, Expected: 1".
						StringBuilder call = new StringBuilder("    Actual Call Count: ");
						call.append(f.getActualCallCount());
						call.append(", Expected: ");
						call.append(f.getCallCount());
						return call.toString();
					}
					return null;
				}
				
				@Override
				public boolean prepareTooltip(int x, int y) {
					
					// Returns true only over a TimeStep with a call trace, a CheckVariable, a
					// FunctionCall with an eval macro list, a UserCode or a Function, never over a
					// TimeStepEOS. In every case the controller's current scenario must also be
					// marked executed, so tooltips disappear once an edit sets the executed flag
					// to false.
					Point point = new Point(x, y);
					item = treeViewer.getTree().getItem(point);
					
					if (item != null)
					{
						ScenarioElement element = (ScenarioElement) item.getData();
						if (!(element instanceof TimeStepEOS))
						{
							if (element instanceof TimeStep || 
									element instanceof CheckVariable ||
									element instanceof FunctionCall	|| 
									element instanceof UserCode ||
									element instanceof Function)
							{	
								if ( ( element instanceof TimeStep) && ( ((TimeStep)element).getCallTrace() == null) )
								{
									return false;
								} 
								
								if ((element instanceof FunctionCall) && (((FunctionCall)element).getEvalMacroList() == null))
								{
									return false;
								}
								
								
								if (ScenarioEditorController.getInstance().getCurrentScenario().isExecuted())
								{
									return true;
								}
								}
							}
							
					}
					return false;
				}
			});
		}
		
		/**
		 * Writes one line per macro. The line starts with the macro name and a tab when the list
		 * holds more than one macro, or with four spaces otherwise, and reads "Actual: a,
		 * Expected: e". Both values pass through Helper.adaptHexDecValues with retValActual as the
		 * reference value. A null list returns null, so no text is shown, while an empty list
		 * returns an empty string.
		 */
		private String buildEvalMacroList(List<EvalMacro> list, String retValActual)
		{
			StringBuilder tooltipText = new StringBuilder();
			if (list != null)
			{
				
				for (int i=0; i<list.size(); i++)
				{
					EvalMacro macro = list.get(i); 
					String actualString = Helper.adaptHexDecValues(retValActual, macro.getActual()); 
					String expectedString = Helper.adaptHexDecValues(retValActual, macro.getExpected());
					tooltipText.append(list.size() > 1 ? macro.getName()+"\t" : "    ");
					tooltipText.append("Actual: ");
					tooltipText.append(actualString);
					tooltipText.append(", Expected: ");
					tooltipText.append(expectedString);
					tooltipText.append("\n");
				}
				return tooltipText.toString();
			}
			
			return null;
		}
		
		/**
		 * Updates the displayed Navigation Tree and its Title
		 */
		private void scenarioChangeInvoked() {
			
			// Runs on every scenario change: it retitles the view, sets the scenario's external
			// list appearance to the opposite of the filter toggle, and refreshes the tree only
			// while the tree widget still exists, because the listener can fire after the widget
			// has been disposed.
			setPartName(getScenarioName());
			if (getScenario() != null)
			{
				getScenario().setExternalListAppearence(!filterAction.isChecked()); 
			}
			
			if (!viewer.getTree().isDisposed())
			{
				viewer.refresh();	
			}
	
		}
		
		/**
		 * Detaches this view's scenario listener while the controller's dirty flag is set and
		 * reattaches it afterwards, so a scenario-change notification raised from setDirty does
		 * not run this view's scenarioChanged.
		 */
		private void setDirty(boolean dirty)
		{
			ScenarioEditorController controller = ScenarioEditorController.getInstance();
			controller.removeScenarioChangeListener(scenarioChangeListener);
			controller.setDirty(dirty);
			controller.addScenarioChangeListener(scenarioChangeListener);
		}
		
		private void addKeyListerSupport()
		{
			// keyReleased compares stateMask for equality with SWT.CTRL and the key code with raw
			// values, so a combination that also holds Shift or Alt matches none of the Ctrl
			// branches.
			viewer.getTree().addKeyListener( new KeyListener() {
				
				@Override
				public void keyReleased(KeyEvent e) {
					// mask for the ctrl modifier
					int testMask = SWT.CTRL;
					int keyCode = e.keyCode;
					if (e.stateMask == testMask && keyCode == 99) {
						copy();
						
					} else if (e.stateMask == testMask && keyCode == 118) {
						paste();
						
					} else if (e.stateMask == testMask && keyCode == 115) {
						// ctrl + s is not handled here
					} else if (e.stateMask == testMask && keyCode == 120 && canDelete()) {
						// Cut runs only when canDelete allows it, because it removes the selection
						// right after copying it.
						cut();
						
					}else if (e.stateMask == testMask && keyCode == 116 || e.keyCode == SWT.INSERT) {

						// Because && binds tighter than ||, the Insert key creates a time step
						// whatever modifiers are held, while the other key code in this test needs
						// Ctrl alone.
						createTimeStep();
					}else if (e.stateMask == testMask && keyCode == SWT.DEL && canDelete()) {

						delete();
					}
				}
				
				@Override
				public void keyPressed(KeyEvent e) {
					// The Delete key is handled on press without a modifier check, as long as
					// canDelete agrees.
					if (e.keyCode == SWT.DEL && canDelete()) {

						delete();
					}
					if (e.stateMask == SWT.CTRL && e.keyCode == SWT.ARROW_UP) {

						moveTimeSteps(true);
						// Setting doit to false stops the tree's default Ctrl+arrow handling, so
						// the keystroke only reorders the selected time steps.
						e.doit = false;
					}
					if (e.stateMask == SWT.CTRL && e.keyCode == SWT.ARROW_DOWN) {
						e.doit = false;
						moveTimeSteps(false);
					}
					
				}
			});
		}
		
		
		private void moveTimeSteps(boolean moveUp)
		{
			// Moves only when every selected element is a TimeStep; one non-step element cancels
			// the whole move. An empty selection passes the check with a zero-length array, so the
			// model call still runs and the scenario is still marked dirty.
			ISelection selection = viewer.getSelection();
			if (selection instanceof StructuredSelection)
			{
				Object[] selectedElements = ((StructuredSelection)selection).toArray();
				TimeStep[] timeSteps = new TimeStep[selectedElements.length];
				boolean doMove = true;
				
				for (int i=0; i<selectedElements.length; i++)
				{
					 if (selectedElements[i] instanceof TimeStep)
					 {
						 timeSteps[i] = (TimeStep)selectedElements[i];
					 } else {
						 doMove = false;
						 break;
					 }
				}
				
				if (doMove )
				{
					if (moveUp)
					{
						getScenario().moveUp(timeSteps);
					} else {
						getScenario().moveDown(timeSteps);
					}
					setDirty(true);
					viewer.refresh();
				}
				
			}
				 
			
		}
		/**
		 * Passing the focus request to the viewer's control.
		 */
		public void setFocus() {
			// Any exception raised while focusing or refreshing is printed instead of being passed
			// to the workbench; the tree is refreshed on every focus gain.
			try {
				if (viewer != null && viewer.getTree() != null
						&& !viewer.getTree().isDisposed()) {
					viewer.getTree().setFocus();
					viewer.refresh();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Ignores actionID, pushes the controller's current dirty state back through setDirty and
		 * always returns false.
		 */
		public boolean updateAction(int actionID) {
			setDirty(ScenarioEditorController.getInstance().isDirty());
			return false;
		}

		/* (non-Javadoc)
		 * <br><b>description:</b> 
		 * @see com.obbebex.tessy.scenarioeditor.views.AbstractSCEView#performAction(int)
		 */
		public void performAction(int actionID)
		{
		    // Handles only add time step, delete, add user code and add binary data; ID 0, save
		    // and any other ID fall through without effect.
		    switch (actionID) {
		    case GlobalSCEPluginIds.ADD_CHILD_ACTION_ID: {
		    	createTimeStep();
		        break;
		    }

		    case GlobalSCEPluginIds.DELETE_ACTION_ID: {

		        delete();
		        break;
		    }
		    case GlobalSCEPluginIds.ADD_C_CODE_ACTION_ID: {
		    	addCCode();
		    	break;
		    }
		    case GlobalSCEPluginIds.ADD_HEX_VAR_ACTION_ID: {
		    	addHexVar();
		    	break;
		    }
		  
		    }
		}
		
		/**
		 * With a TimeStep selected, the hex set is created in that step with a null sibling. With
		 * a child element of a TimeStep selected, it is created in the parent step relative to
		 * that element. Any other first element, or a null result from the controller, changes
		 * nothing.
		 */
		private void addHexVar() {
			if (getViewerSelection().size() > 0)
			{
				Object element = getViewerSelectionFirstElement();
				HexSet set = null;
				ScenarioElement timeStep = null;
				if (element instanceof TimeStep)
				{
					timeStep = (ScenarioElement)element;
				    set = ScenarioEditorController.getInstance().getScenarioDocumentController().createHexSetElement((ScenarioElement)element, null);
				} else if (element instanceof TimeStepChildElement)
				{
					timeStep = ((TimeStepChildElement)element).getParent();
					if (timeStep instanceof TimeStep)
					{
						set = ScenarioEditorController.getInstance().getScenarioDocumentController().createHexSetElement(timeStep, (TimeStepChildElement) element);
					}
				}
				
				if (set != null)
				{
					setDirty(true);
					// Refreshes just the affected step, selects the new hex set so it is the
					// element being worked on, then notifies the other views.
					viewer.refresh(timeStep, true);
					viewer.setSelection(new StructuredSelection(set));
					ScenarioEditorController.getInstance().notifyScenarioChanged();
				}
			}
			
		}

		/**
		 * With a TimeStep selected, the new user code is refreshed into view, selected, handed to
		 * the controller and shown in the comments view. With a FunctionCall selected, the code is
		 * created in the call's parent relative to the call, and only a refresh and a notification
		 * follow, with no selection or view change. The scenario is marked dirty in both branches.
		 */
		private void addCCode() {
			UserCode cCode = null;
			if (getViewerSelection().size() > 0)
			{
				Object element = getViewerSelectionFirstElement();
				if (element instanceof TimeStep)
				{
				     cCode = ScenarioEditorController.getInstance().getScenarioDocumentController().createUserCodeChildElement((ScenarioElement)element, null);
				     if (element != null && cCode != null)
					{
						setDirty(true);
						viewer.refresh(element, true);
						viewer.setSelection(new StructuredSelection(cCode));
						ScenarioEditorController.getInstance().setUserCode(cCode);
						ScenarioEditorController.getInstance().notifyScenarioChanged();
						IWorkbench workbench = PlatformUI.getWorkbench();
				        IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
				        IWorkbenchPage page = window.getActivePage(); 
				        
				        try {
							// Opens the comments view by its ID; a PartInitException is printed,
							// and the user code has already been created by then.
							page.showView("com.obbebex.tessy.scenarioeditor.views.CommentsView");
						} catch (PartInitException e) {
							e.printStackTrace();
						}
					}

				} else  if (element instanceof FunctionCall)
				{
					UserCode code = ScenarioEditorController.getInstance().getScenarioDocumentController().createUserCodeChildElement(((FunctionCall)element).getParent(), (TimeStepChildElement) element);
					setDirty(true);
					viewer.refresh(((FunctionCall)element).getParent(), true);
					ScenarioEditorController.getInstance().notifyScenarioChanged();
				}
			}
			
			
			 
		}
		
		/**
		 * Creates an empty timestep based on the last selected Timestep
		 * @return The last Created Timestep
		 */
		public TimeStep  createTimeStep() {
			// Delegates with a count of 1.
			return createTimeStep(1);

		}
		
		/**
		 * Creates a number of empty timesteps based on the last selected Timestep
		 * @param cycles counts of timestep to create
		 * @return The last Created Timestep
		 */
		public TimeStep  createTimeStep(int cycles) {
			//nothing to create
			if (cycles <= 0)
			{
				return null;
			}
			// Unchecking the toggle makes the filter pass every time step at the refresh below, so
			// the new empty steps are visible.
			filterAction.setChecked(false);
			Scenario scenario = getScenario();
			TimeStep timeStep = null;
			// The reference is the controller's last selection, not the viewer's; when it is not a
			// TimeStep the first step is created from a null reference. Each later step receives
			// the one created before it, so with cycles 3 and a selected step T the calls get T,
			// then A, then B, and the method returns the third step created.
			Object element = ScenarioEditorController.getInstance().getLastSelection();
			
			if (element != null && element instanceof TimeStep)
			{
					timeStep = (TimeStep) element;
			} 
			
			for (int i=0; i< cycles; i++)
			{
				System.out.println("create: "+i);
				timeStep = getScenario().createTimeStep(timeStep);
				
			}
			// Clears the executed flag because the structure has changed, which also turns off
			// result tooltips in prepareTooltip.
			scenario.setExecuted(false);
			viewer.refresh();
			setDirty(true);
			ScenarioEditorController.getInstance().notifyScenarioChanged();
			
			return timeStep;
		}
		
		
		/**
		 * Inserts an empty timestep at the last selected TimeStep element
		 */
		public void insertTimeStep() {
			
			// A TimeStepElement other than a TimeStepEOS becomes the insertion point, and anything
			// else passes null to the model. The view updates only when the model returns a step,
			// although the filter toggle has already been unchecked in either case.
			filterAction.setChecked(false);
			TimeStep step            = null;
			Object element = ScenarioEditorController.getInstance().getLastSelection();
			Scenario scenario = getScenario();						
			if (element instanceof TimeStepElement && !(element instanceof TimeStepEOS))
			{
				TimeStepElement timeStepElement = (TimeStepElement) element;
				step = scenario.insertTimeStepAtElement(timeStepElement);
			} else {
				step = scenario.insertTimeStepAtElement(null);
			}
		
			if (step != null)
	        {
	        	scenario.setExecuted(false);
				viewer.refresh();
				setDirty(true);
				ScenarioEditorController.getInstance().notifyScenarioChanged();
	        }
			
		}
		
		/**
		 * Inserts an empty timestep at the given time
		 */
		public void insertTimeStepAtTime(int time) {
			// Negative times are ignored, although the filter toggle is still unchecked; for any
			// time of 0 or more the model inserts the step and the scenario loses its executed
			// flag.
			filterAction.setChecked(false);
			
			Scenario scenario = getScenario();
			if (time >= 0)
			{
				scenario.insertTimeStepAtTime(time);
				scenario.setExecuted(false);
				viewer.refresh();
				setDirty(true);
				ScenarioEditorController.getInstance().notifyScenarioChanged();
			}
			
			
		}

		/**
		 * Deletes the selected tree elements
		 */
		private void delete() {
			// TimeSteps and EmptyTimeStepContainers are removed through their own model calls.
			// Child elements are removed only when their parent is a TimeStep, so elements nested
			// under a FunctionCall are skipped. The refresh, dirty flag and notification run even
			// when nothing was removed.
			for (Object element : getViewerSelection())
			{
				if (element != null && element instanceof TimeStep)
				{
					getScenario().deleteTimeStep((TimeStep) element);
				}
				else if(element instanceof EmptyTimeStepContainer)
				{
					getScenario().deleteTimeStepContainer((EmptyTimeStepContainer) element);
				}else if (element != null && element instanceof TimeStepChildElement)
				{
					TimeStepChildElement childElem = (TimeStepChildElement) element;
					if (childElem.getParent() instanceof TimeStep)
					{
						getScenario().deleteChildElement(childElem);
						if (element instanceof UserCode)
						{
							// Hides the comments view after a user code is deleted.
							ScenarioEditorController controller = ScenarioEditorController.getInstance();
							controller.hideView("com.obbebex.tessy.scenarioeditor.views.CommentsView");
						}
					}
				}
			}
			
			viewer.refresh();
			setDirty(true);
			ScenarioEditorController.getInstance().notifyScenarioChanged();

		}
		
		 /**
		  * A NumberFormatException raised during the lookup is printed and turned into null, which
		  * the drop handlers treat as an unknown function.
		  */
		 private Function getFunction(String functionID) {
		       try {
		    	   
		    	   return  ScenarioEditorController.getInstance().findFunction(functionID);
		       } catch (NumberFormatException e) {
		          e.printStackTrace();
		          return null;
		       }
		    }
		
		protected void addDragSupport()
		{
			// The drag source offers plain text only; the dragged object itself travels through
			// GlobalDragDropStorage.
			Transfer[] transfers;
			TextTransfer textTransfer = TextTransfer.getInstance();
			transfers = new Transfer[] {textTransfer};
			DragSource dragSource = new DragSource(viewer.getTree(), DND.DROP_COPY | DND.DROP_MOVE);
			dragSource.setTransfer(transfers);
			// A one-element array lets the anonymous listener's dragStart hand the chosen tree
			// item to dragSetData, since a local variable captured by an inner class cannot be
			// reassigned.
			final TreeItem[] dragSourceItem = new TreeItem[1];
			addDragListener(dragSource, dragSourceItem);
			
		}
		
		public Clipboard getClipboard() {
			// One clipboard per view, bound to the display of the view's shell.
			if (clipboard == null) {
				clipboard = new Clipboard(getSite().getShell().getDisplay());
			}
			return clipboard;
		}
		
		private void cut()
		{
			// Copying first keeps references to the elements in clonedElements before delete
			// removes them, so a cut can be pasted afterwards.
			copy();
			delete();
		}
		private void copy()
		{
			
			// canCopy requires the selection to be all time steps or all child elements, and not
			// entirely TimeStepEOS.
			if (!canCopy())
			{
				return;
			}
			// Each accepted copy replaces the previous remembered elements.
			clonedElements.clear();
			List<Object> selection = getViewerSelection();
			if (selection != null && !selection.isEmpty())
			{
				Iterator<Object> iterator = selection.iterator();
				while (iterator.hasNext())
				{
					Object element = iterator.next();
					if (element instanceof TimeStepChildElement)
					{
						final TimeStepChildElement timeStep = (TimeStepChildElement) element;
						clonedElements.add(timeStep);
						/* create a text transfer instance and copy data */
						TextTransfer transfer = TextTransfer.getInstance();
						StringBuilder transferData = new StringBuilder();
						transferData.append(COPY_TIMESTEPCHILD);
						transferData.append(timeStep.getId());
						transferData.append(":");
						transferData.append(timeStep.getParent().getId());
						// setContents runs once per element and replaces the contents each time,
						// so the clipboard keeps only the last element's text while clonedElements
						// keeps them all. For example, children 4 and 5 of parent 2 leave
						// "COPY_TIMESTEPCHILD_5:2" on the clipboard.
						getClipboard().setContents(
								new Object[] { transferData.toString() },
								new Transfer[] { transfer });
					} 
					else if (element instanceof TimeStep)
					{
						TimeStep timeStep = (TimeStep) element;
						clonedElements.add(timeStep);
						/* create a text transfer instance and copy data */
						TextTransfer transfer = TextTransfer.getInstance();
						StringBuilder transferData = new StringBuilder();
						transferData.append(COPY_TIMESTEP);
						transferData.append(timeStep.getId());
						getClipboard().setContents(
								new Object[] { transferData.toString() },
								new Transfer[] { transfer });
					}
				}
			}
			
			
		}
		
		private Object getViewerSelectionFirstElement()
		{
			ISelection sel = viewer.getSelection();
			if (sel instanceof IStructuredSelection ) {
				IStructuredSelection selection = (IStructuredSelection) sel;
				return selection.getFirstElement();
				
			}
			return null;
		}
		
		/**
		 * Returns true only for a non-empty selection in which every element is an instance of
		 * clazz; a null clazz or an empty selection returns false.
		 */
		private boolean isViewerSelectionInstanceOf(Class<? extends ScenarioElement> clazz)
		{
			List<Object> selection = getViewerSelection();
			if (clazz != null && selection != null && (selection != null && !selection.isEmpty()))
			{
				Iterator<Object> iterator = selection.iterator();
				while (iterator.hasNext())
				{
					Object element = iterator.next();
					if (!clazz.isInstance(element))
					{
						return false;
					}
					
				}
				return true;
			}
			return false;
		}
		
		private List<Object> getViewerSelection()
		{
			ISelection sel = viewer.getSelection();
			if (sel instanceof IStructuredSelection ) {
				IStructuredSelection selection = (IStructuredSelection) sel;
				return selection.toList();
				
			}
			// The raw, immutable empty list is returned for non-structured selections; callers
			// only read from it.
			return Collections.EMPTY_LIST;
		}
		
		private void paste()
		{
			
			
			// canPaste ensures exactly one non-EOS TimeStep is selected and something was copied,
			// so the size test below always passes.
			if (!canPaste())
			{
				return;
			}
			
			TextTransfer transfer = TextTransfer.getInstance();
			// Another application may have replaced the clipboard contents since the copy, in
			// which case no text is available and nothing is pasted.
			String transferData = (String) getClipboard().getContents(transfer);
			// the clipboard holds no text
			if (transferData == null)
			{
				return;
			}
			TimeStep timeStep = null;
			List<Object> selection = getViewerSelection();
			List<ScenarioElement> newSelection = new ArrayList<ScenarioElement>();
			if (selection != null && selection.size() == 1)
			{
				Iterator<Object> iterator = selection.iterator();
				while (iterator.hasNext())
				{
					Object element = iterator.next();
					
					if (element instanceof TimeStep) {
						timeStep = (TimeStep) element;
						// Only the prefix chooses the branch; the IDs after it are never read, and
						// the pasted data comes from clonedElements.
						if (transferData.startsWith(COPY_TIMESTEPCHILD))
						{
							if (timeStep != null)
							{
								Iterator<ScenarioElement> cloned = clonedElements.iterator();
								while (cloned.hasNext())
								{
									ScenarioElement scenarioElement = cloned.next();
									// Only stored child elements are cloned and added here.
									if (scenarioElement instanceof TimeStepChildElement)
									{
										TimeStepChildElement clone = (TimeStepChildElement) scenarioElement.clone() ;
										// Each clone is appended to the selected step with a null
										// sibling and collected for the new selection.
										getScenario().add(clone, timeStep, null);
										newSelection.add(clone);
									}
								}
								viewer.refresh(timeStep, true);
								setDirty(true);
								
							}
						} else if (transferData.contains(COPY_TIMESTEP))
						{
							Iterator<ScenarioElement> cloned = clonedElements.iterator();
							while (cloned.hasNext())
							{
								ScenarioElement scenarioElement = cloned.next();
								if (scenarioElement instanceof TimeStep)
								{
									TimeStep clone = (TimeStep) scenarioElement.clone() ;
									if (timeStep != null)
									{
										// Each remembered TimeStep is cloned and handed to
										// copyTimeStep with the selected step as the reference;
										// remembered child elements are skipped in this branch.
										getScenario().copyTimeStep(clone, timeStep);
										newSelection.add(clone);
									} 
								}
								// This refresh and the dirty flag run once per remembered element,
								// whatever its type.
								viewer.refresh(true);
								setDirty(true);
							}
						}
					}
					
				}
				
				// Expands and then selects the pasted elements; when the clipboard text matched
				// neither prefix, the viewer selection becomes empty.
				Iterator<ScenarioElement> elements = newSelection.iterator();
				while (elements.hasNext())
				{
					ScenarioElement scenarioElement = elements.next();
					viewer.expandToLevel(scenarioElement, TreeViewer.ALL_LEVELS);
				}
				
				ISelection sel = new StructuredSelection(newSelection);
				viewer.setSelection(sel);
			}

		}
		/**
		 * Moves only the first selected element. When isMove is true, target becomes the new
		 * parent with no sibling; otherwise target's parent is the new parent and target is the
		 * sibling. The drop handlers set isMove to true when the drop detail is DROP_COPY. For
		 * example, a CalledFunction dropped on FunctionCall F with DROP_COPY is moved into F.
		 */
		private void move(ISelection selection, Object target, boolean isMove)
		{
			if (selection instanceof IStructuredSelection)
			{
				IStructuredSelection s = (IStructuredSelection) selection;
				Object first = s.getFirstElement();
				
				if (first instanceof TimeStepChildElement)
				{
					TimeStepChildElement t = (TimeStepChildElement) first;
					
					// With isMove set, only a CalledFunction may be placed, and any other child
					// element is rejected with the drop error message.
					if (isMove && !(t instanceof CalledFunction))
					{
						UserMessageFactory.openErrorMessage(viewer.getTree().getShell(), "Drop", ELEMENT_NOT_DROPPABLE_HERE);
					} else {
						ScenarioElement parent = t.getParent();
						
						ScenarioElement newParent = (ScenarioElement) (isMove ? target : ((TimeStepChildElement) target).getParent());
						
						// A FunctionCall parent accepts only CalledFunction children, which also
						// covers the sibling case.
						if (newParent instanceof FunctionCall && !(t instanceof CalledFunction))
						{
							UserMessageFactory.openErrorMessage(viewer.getTree().getShell(), "Drop", ELEMENT_NOT_DROPPABLE_HERE);
						} else {
							ScenarioElement modelTarget = isMove ? null : (TimeStepChildElement) target;
							
							getScenario().move(t, newParent, (TimeStepChildElement) modelTarget);
							// Both the new and the old parent are refreshed and expanded, because
							// the element left one subtree and entered another.
							viewer.refresh(newParent, true);
							viewer.refresh(parent, true);
							viewer.expandToLevel(newParent, TreeViewer.ALL_LEVELS);
							viewer.expandToLevel(parent, TreeViewer.ALL_LEVELS);
							ScenarioEditorController.getInstance().notifyScenarioChanged();
							setDirty(true);
						}
					}
					
				}
			} 
		}
		
		/**
		 * Moves the first selected element. dropItem is the drop item and decides the target
		 * timestep and the insertion point. A null childElement means the element is placed with
		 * no reference sibling. A FunctionCall drop target yields no insertion sibling.
		 */
		private void move(ISelection selection, TimeStep target,
				Object dropItem) {
			
			if (selection instanceof IStructuredSelection)
			{
				IStructuredSelection s = (IStructuredSelection) selection;
				Object firstElement = s.getFirstElement();
				
				if (firstElement instanceof TimeStepChildElement && dropItem != null)
				{
					// The branches map the drop item to a target step and an insertion sibling.
					// For example, a UserCode U in step S gives step S and sibling U. A
					// FunctionCall gives its parent step and no sibling, and a plain TimeStep
					// gives that step and no sibling. A Variable of another subtype keeps the
					// passed target step but still becomes the sibling.
					TimeStep targetTimeStep = target;
					TimeStepChildElement childElement = null;  
					if (dropItem instanceof TimeStep)
					{
						targetTimeStep = (TimeStep) dropItem;
					} else if (dropItem instanceof FunctionCall)
					{
						targetTimeStep = (TimeStep) ((FunctionCall) dropItem).getParent();
					} else if (dropItem instanceof CalledFunction)
					{
						targetTimeStep = (TimeStep) ((CalledFunction) dropItem).getParent();
						childElement = (TimeStepChildElement) dropItem;
					} else if (dropItem instanceof UserCode)
					{
						targetTimeStep = (TimeStep) ((UserCode) dropItem).getParent();
						childElement = (TimeStepChildElement) dropItem;
					} else if (dropItem instanceof Variable)
					{
						
						if (dropItem instanceof SetVariable)
						{
							targetTimeStep = (TimeStep) ((SetVariable) dropItem).getParent();
						} else if (dropItem instanceof CheckVariable)
						{
							targetTimeStep = (TimeStep)((CheckVariable) dropItem).getParent();
						}  
						childElement = (TimeStepChildElement) dropItem;
					}
					
					
					TimeStepChildElement element = (TimeStepChildElement) firstElement;
					ScenarioElement parent = element.getParent();
					
					getScenario().move(element, targetTimeStep, childElement);
					viewer.refresh(parent, true);
					viewer.refresh(targetTimeStep, true);
					// Only the first level below the target step is expanded after the move.
					viewer.expandToLevel(targetTimeStep, 1);
					ScenarioEditorController.getInstance().notifyScenarioChanged();
					setDirty(true);
				} else if (firstElement instanceof TimeStep)
				{
					// When a TimeStep is dragged, dropItem is cast straight to TimeStep. This path
					// is reached only from insertToTimeStep, where the drop item is a TimeStep.
					TimeStep newPosition = (TimeStep) dropItem;
					TimeStep element = (TimeStep) firstElement;
					getScenario().move(element, newPosition);
					// Reordering time steps replaces the input with the controller's current
					// scenario and expands everything, instead of refreshing one node.
					viewer.setInput(createModel());
					viewer.expandAll(); 
					setDirty(true);
				} else if (firstElement instanceof TimeStepChildElement)
				{
					TimeStepChildElement element = (TimeStepChildElement) firstElement;
					// Reached when a child element is dragged and no drop item is given; the model
					// receives null for both the parent and the sibling.
					getScenario().move(element, null, null);
					viewer.setInput(createModel());
					viewer.expandAll();
					setDirty(true);
				} 
			} 
			
		}
		
		/**
		 * Installs the drag listener of the navigation tree
		 */
		protected void addDragListener(DragSource dragSource,
				final TreeItem[] dragSourceItem) {
			dragSource.addDragListener(new DragSourceListener() {

				// Starts a drag only for a Function, Variable, UserCode or TimeStep under the
				// first selected tree item. It records that item and publishes its data to
				// GlobalDragDropStorage, where dragOver and the drop handlers read it. An empty
				// tree selection cancels the drag.
				public void dragStart(DragSourceEvent event) {
					TreeItem[] temp = viewer.getTree().getSelection();
					if (temp.length > 0) {
						Object item = temp[0].getData();
						if (item instanceof Function) {
							event.doit = true;
							dragSourceItem[0] = temp[0]; 
							GlobalDragDropStorage.setData(temp[0].getData());
						} else if (item instanceof Variable) {
							event.doit = true;
							dragSourceItem[0] = temp[0];
							GlobalDragDropStorage.setData(temp[0].getData());
						} else if (item instanceof UserCode) {
							event.doit = true;
							dragSourceItem[0] = temp[0];
							GlobalDragDropStorage.setData(temp[0].getData());
						} else if (item instanceof TimeStep) {
							event.doit = true;
							dragSourceItem[0] = temp[0];
							GlobalDragDropStorage.setData(temp[0].getData());
						}
					} else
						event.doit = false; // Nothing draggable
				}

				// Builds the transfer text from the recorded item. Functions, variables and user
				// code give NV + MOVE + id, and a time step with id 12 gives "NV_MOVE_TIMESTEP12";
				// any other type sends an empty string. The scenario is marked dirty as soon as
				// the data is requested.
				public void dragSetData(DragSourceEvent event) {
					System.out.println("dragSetData()");
					String transferText = "";
					if (dragSourceItem[0].getData() instanceof Function) {
						Function f = (Function) dragSourceItem[0].getData();
						transferText = NV + MOVE + f.getId();
					} else if (dragSourceItem[0].getData() instanceof Variable) {
						Variable f = (Variable) dragSourceItem[0]
								.getData();
						transferText = NV + MOVE + f.getId();

					} else if (dragSourceItem[0].getData() instanceof UserCode) {
						UserCode f = (UserCode) dragSourceItem[0]
								.getData();
						transferText = NV + MOVE + f.getId();

					} else if (dragSourceItem[0].getData() instanceof TimeStep) {
						final TimeStep timeStep = (TimeStep) dragSourceItem[0]
								.getData();
						transferText = NV + MOVE_TIMESTEP + timeStep.getId();

					}
					setDirty(true);
					event.data = transferText;
				}

				// Clears the shared storage so a later dragOver, including one from another
				// source, does not see this drag's object.
				public void dragFinished(DragSourceEvent event) {
					GlobalDragDropStorage.setData(null);
				}
			});
		}
		
		/**
		 * Add DragDrop Support for Navigation View.
		 */
		protected void hookDragAndDrop() {
			// Accepts plain text only, matching the drag source, so drags between views of this
			// editor use the same text encoding.
			Transfer[] transfers = new Transfer[]{TextTransfer.getInstance()};
			// Create the DropTarget, allow it to receive copy or move operations
			dropTarget = new DropTarget(viewer.getControl(), DND.DROP_COPY | DND.DROP_MOVE);
			
			dropTarget.setTransfer(transfers);
	
			dropListener = new DropTargetAdapter()
			{
				// Drags are accepted only when the shared storage holds a ScenarioElement,
				// Function or Variable, with move as the default operation. With no item under the
				// cursor, the move is left allowed and the drop is handled as a drop on empty
				// space. An item whose data is not a ScenarioElement refuses the drop.
				public void dragOver(DropTargetEvent event) {
					TreeItem item = (TreeItem) event.item;
					Object data = GlobalDragDropStorage.getData();
					if (data instanceof ScenarioElement || data instanceof Function || data instanceof Variable) {

						event.detail = DND.DROP_MOVE;
						event.feedback = DND.FEEDBACK_INSERT_BEFORE | DND.FEEDBACK_INSERT_AFTER | DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND;

						if (item == null || !(item.getData() instanceof ScenarioElement)) 
						{
							if (item == null)
							{
								return;
							}
							event.detail = DND.DROP_NONE;
							event.feedback = DND.FEEDBACK_NONE;
						} else if (event.item != null)
						{
							ScenarioElement element = (ScenarioElement) event.item.getData();
							if (element instanceof ScenarioElement)
							{
								// Finds the time step that the hovered item belongs to, either the
								// item itself or the TimeStep parent of a child element, so the
								// INIT rules below apply to its children as well.
								TimeStep timeStep = null;
								if (element instanceof TimeStep)
								{
									timeStep = (TimeStep) element;
								} else if (element instanceof TimeStepChildElement)
								{
									 ScenarioElement parent = ((TimeStepChildElement)element).getParent();
									 if (parent instanceof TimeStep)
									 {
										 timeStep = (TimeStep) parent;
									 }
									 
								}
								
								// An INIT step refuses every Variable, and refuses any Function
								// that the controller does not classify as a function call; all
								// other data may be dropped there.
								if (timeStep != null && timeStep.getType() == TimeStep.TimeStepType.INIT)
								{
									boolean insert = true;
									if (data instanceof Variable)
									{
										insert = false;
									} else if (data instanceof Function)
									{
										Function function = (Function) data;
										if (!ScenarioEditorController.getInstance().isFunctionCall(function))
										{
											insert = false;
										}
									}
									
									
									if (!insert)
									{
										event.detail = DND.DROP_NONE;
										event.feedback = DND.FEEDBACK_NONE;
										return;
									} 
								} 
							}
							
							// Time step targets add selection feedback so the whole step
							// highlights, while other elements show only insert-before and
							// insert-after marks.
							if (element instanceof TimeStep)
							{
	                            event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_INSERT_BEFORE | DND.FEEDBACK_INSERT_AFTER | DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND;
							} else if (event.detail == DND.DROP_COPY )
							{
								if (element instanceof FunctionCall )
								{
									event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_INSERT_BEFORE | DND.FEEDBACK_INSERT_AFTER | DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND;
								}
								else {
									event.feedback = DND.FEEDBACK_INSERT_BEFORE | DND.FEEDBACK_INSERT_AFTER | DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND;
                                }
							} 
							else {
		                            event.feedback = DND.FEEDBACK_INSERT_BEFORE | DND.FEEDBACK_INSERT_AFTER | DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND;
	                        }
							
						}
					} else {
						event.detail = DND.DROP_NONE;
						event.feedback = DND.FEEDBACK_NONE;
					}
				}
				
				public void drop(DropTargetEvent event) {
					
					// Only text whose prefix is NV_ is handled; replace removes every occurrence
					// of that prefix. For example, "NV_MOVE_7" becomes "MOVE_7", and a variable
					// text must arrive as "NV_ADD_VARIABLE:id" to reach the ADD_VARIABLE branches.
					if (event.data == null) {
						event.detail = DND.DROP_NONE;
						return;
					}
					String info = (String) event.data;
				
					if (info.startsWith(NV)) {
						info = info.replace(NV, "");
						copyDataLambda(info,event);
					}
				}
				
				/**
				 * Applies the dropped transfer data to the tree item under the cursor
				 * 
				 * @param info
				 *            transfer data without the navigation view prefix
				 * @param event
				 *            the drop event
				 */
				private void copyDataLambda(final String info, final DropTargetEvent event) {
					// Runs under a busy cursor and dispatches on the data of the tree item under
					// the drop point, testing FunctionCall before CalledFunction. Each insertTo
					// method then reads info to choose between a move, adding a variable by ID, or
					// adding a function by ID. Item data of any other type is ignored.
					BusyIndicator.showWhile(getSite().getShell().getDisplay(),
							new Runnable() {
								public void run() {
									final Widget widget = event.item;
									if (widget != null
											&& widget instanceof TreeItem) {
										TreeItem item = (TreeItem) widget;
										Object data = item
												.getData();
										
										if (data instanceof TimeStep) {
											TimeStep timeStep = null;
											// Dropping on the end-of-scenario marker first creates
											// a new time step, from the controller's last
											// selection, and drops onto that step instead.
											if (data instanceof TimeStepEOS)
											{
												timeStep = createTimeStep();
												data = timeStep;
											}
											insertToTimeStep(data, event);
										} else if (data instanceof FunctionCall) {
											insertToFunctionCall(data, event);
										} else if (data instanceof CalledFunction) {
											insertToCalledFunction(data, event);
										} else if (data instanceof Variable) {
											insertToVariable(data, event);
										} else if (data instanceof UserCode) {
											insertToUserCode(data, event);
										} 

									} else {
										// Drops on empty space add a Function or Variable that is
										// not already a child element, creating a first time step
										// when the scenario has none. A Variable receives that new
										// step, or null when steps already exist; a Function is
										// created with no parent and no sibling.
										Object data = GlobalDragDropStorage.getData();
										if (!(data instanceof TimeStepChildElement)
												&& (data instanceof Function || data instanceof Variable))
										{
												TimeStep timeStep = null;
												if (getScenario().getTimeSteps().isEmpty()) {
													timeStep = getScenario().createTimeStep(null);
												}
												
												TimeStepChildElement newTarget = null;
												if (data instanceof Function) {
													Function f = (Function) data;
													newTarget = ScenarioEditorController.getInstance().getScenarioDocumentController().createTimeStepChildElement(f, null, null) ;
												} else {
													addVariable((Variable)data, timeStep);
												} 
												
												viewer.refresh();
												ScenarioEditorController.getInstance().notifyScenarioChanged();
												
												// When no step was created, only the new function
												// element is expanded; after creating a step, the
												// whole tree is expanded.
												if (timeStep == null)
												{
													viewer.expandToLevel(newTarget, TreeViewer.ALL_LEVELS);
												} else {
													viewer.expandAll();
												}
										} else { 
											// Any other dragged data moves the first selected
											// element with neither a target step nor a drop item.
											move(viewer.getSelection(), (TimeStep) null, null);
										}
										
									}

								}


								// A MOVE text moves the selection next to the user code inside its
								// parent step, and a parent that is not a step shows the drop
								// error. "ADD_VARIABLE:id" adds the global variable with that ID
								// relative to the user code. Any other text is taken as a function
								// ID, and a missing function or a null element from the controller
								// shows the drop error.
								private void insertToUserCode(Object data,
										DropTargetEvent event) {
									UserCode userCode =  (UserCode) data;
									
									if (info.startsWith(MOVE))
									{
										TimeStep timeStep    = null;
										ScenarioElement parent = userCode.getParent();
										ISelection selection = viewer.getSelection();
										if (parent instanceof TimeStep)
										{
											timeStep = (TimeStep) parent;
											move(selection, timeStep, userCode);
										} else {
											showDropErrorMsg();
										}
										
									} else if (info.startsWith("ADD_VARIABLE"))
									{
										// For example, "ADD_VARIABLE:42" splits into
										// "ADD_VARIABLE" and "42", and the second part is the
										// variable ID.
										String[] var = info.split(":");
										Variable origin = getVariable(var[1]);
										if (origin != null)
	                                     {
	                                        TimeStep parent = (TimeStep) userCode.getParent();
	                                        Variable target = addVariable(origin, userCode);
	                                        if (target != null)
	                                        {
	                                           viewer.refresh(parent, true);
	                                        }
	                                     }
									} else if (!info.startsWith("ADD_VARIABLE")) {
										Function function = getFunction(info);
										if (function != null)
										{
											UserCode code = (UserCode) data;
											TimeStep parent = (TimeStep) code.getParent();
											TimeStepChildElement newChild = ScenarioEditorController.getInstance().getScenarioDocumentController().createTimeStepChildElement(function, parent, code);
											setDirty(true);
											if (newChild == null)
											{
												showDropErrorMsg();
											}
											viewer.refresh(parent, true);
										} else 
										{
											showDropErrorMsg();
										}
									}
									
								}

								private void insertToTimeStep(Object data,
										DropTargetEvent event) {
									TimeStep timeStep = null;
									// Both prefixes lead to the same move; timeStep stays null, so
									// move takes the target step from data, the step under the
									// cursor.
									if (info.startsWith(MOVE) || info.startsWith(MOVE_TIMESTEP))
									{
										ISelection selection = viewer.getSelection();
										move(selection, timeStep, data);
										
										
									
									} else if (info.startsWith("ADD_VARIABLE"))
									{
										String[] var = info.split(":");
										Variable origin = getVariable(var[1]);
										if (origin != null )
										{
											// New variables and functions are appended to the step
											// with a null sibling; an unknown function ID in the
											// last branch changes nothing and shows no message.
											Variable target = addVariable(origin, (TimeStep) data);
											if (target != null)
											{
												viewer.refresh(data, true);
												viewer.expandToLevel(data, TreeViewer.ALL_LEVELS);
												setDirty(true);
											}
										}
										
									} else 
									{
										Function function = getFunction(info);
										if (function != null)
										{
											TimeStep step = (TimeStep) data;
											ScenarioEditorController.getInstance().getScenarioDocumentController().createTimeStepChildElement(function, step, null);
											setDirty(true);
											viewer.refresh(step, true);
											viewer.expandToLevel(step, TreeViewer.ALL_LEVELS);
										} 
										
									}
									
								}

								// IN variables become set-variable elements and OUT variables
								// become check-variable elements, placed relative to target inside
								// its parent step. isIN is tested first, so a variable that is
								// both becomes a set element. A parent that is not a TimeStep, or
								// a variable that is neither IN nor OUT, gives null.
								private Variable addVariable(Variable variable, TimeStepChildElement target) {
									ScenarioElement parent = target.getParent();
									if (parent instanceof TimeStep) {
										TimeStep timeStep = (TimeStep) parent;
										
										Variable v = null;
										if (variable.isIN())
										{
											v = ScenarioEditorController.getInstance().getScenarioDocumentController().createSetVariableChildElement(variable, timeStep, target);
										} else if (variable.isOUT())
										{
											v = ScenarioEditorController.getInstance().getScenarioDocumentController().createCheckVariableChildElement(variable,
													timeStep, target);
										}
										return v;
									}
									return null;
								}
								// Same rule as the overload above, but the new element is appended
								// to the given step with no sibling; the step is passed through as
								// is, and the drop on empty space passes null here.
								private Variable addVariable(Variable variable, TimeStep target) {
										Variable v = null;
										if (variable.isIN())
										{
											v = ScenarioEditorController.getInstance().getScenarioDocumentController().createSetVariableChildElement(variable, target, null);
										} else if (variable.isOUT())
										{
											v = ScenarioEditorController.getInstance().getScenarioDocumentController().createCheckVariableChildElement(variable,
													target, null);
										}
										return v;
								}

								// Parses the ID as a decimal int, so "42" matches the global
								// variable whose getId is 42, and returns the first match or null
								// when none matches. A non-numeric ID throws NumberFormatException
								// to the caller, since it is not caught here.
								private Variable getVariable(String varID) {
									List<Variable> vars = ScenarioEditorController.getInstance().getGlobalVariables();
									Variable result = null;
									int id = Integer.parseInt(varID);
									
									Iterator< Variable> iterator = vars.iterator();
									while (iterator.hasNext())
									{
										Variable variable = iterator.next();
										if (variable.getId() == id)
										{
											result = variable;
											break;
										}
										
									}
									
									return result;
								}

								private void insertToVariable(Object data, DropTargetEvent event) {
									
									Variable target = (Variable) data;
									
									if (info.startsWith(MOVE))
									{
										// The parent is looked up only for SetVariable,
										// CheckVariable, HexSet and HexCheck targets; any other
										// Variable keeps a null parent, and a move onto it shows
										// the drop error.
										ScenarioElement parent = null;;
										if (target instanceof SetVariable)
										{
											parent = ((SetVariable)target).getParent();
										} else if (target instanceof CheckVariable)
										{
											parent = ((CheckVariable)target).getParent();
										} else if (target instanceof HexSet)
										{
											parent = ((HexSet)target).getParent();
										}else if (target instanceof HexCheck)
										{
											parent = ((HexCheck)target).getParent();
										}
										
										ISelection selection = viewer.getSelection();
										if (parent instanceof TimeStep)
										{
											move(selection, (TimeStep) parent, target);
										} else {
											showDropErrorMsg();
										}
									} else if (info.startsWith("ADD_VARIABLE"))
									{
										String[] var = info.split(":");
										Variable origin = getVariable(var[1]);
										if (origin != null)
										{
											
											
											// The new variable is placed relative to the
											// dropped-on variable, and the parent step is
											// refreshed and expanded only when creation succeeded.
											Variable newVariable = addVariable(origin, (TimeStepChildElement) data);
											if (newVariable != null)
											{
												viewer.refresh(((TimeStepChildElement)data).getParent(), true);
												viewer.expandToLevel(((TimeStepChildElement)data).getParent(), TreeViewer.ALL_LEVELS);
												setDirty(true);
											}
										}
										
									} else if (!info.startsWith("ADD_VARIABLE")){
										Function function = getFunction(info);
										if (function != null)
										{
											// A function is inserted relative to the target only
											// when the target sits directly in a TimeStep; the
											// parent is refreshed and expanded in any case.
											ScenarioElement parent = ((TimeStepChildElement)data).getParent();
											if (parent instanceof TimeStep)
											{
												TimeStepChildElement newChild = ScenarioEditorController.getInstance().getScenarioDocumentController().createTimeStepChildElement(function, parent, (TimeStepChildElement)data);
												setDirty(true);
												if (newChild == null)
												{
													showDropErrorMsg();
												}
												
											}
											viewer.refresh(parent, true);
											viewer.expandToLevel(parent, TreeViewer.ALL_LEVELS);
										}
									}
									
								}

								private void insertToCalledFunction(Object data,
										DropTargetEvent event) {
									CalledFunction target =  (CalledFunction) data;
									
									// A CalledFunction directly in a step is handled by the
									// sibling move. Inside a FunctionCall it uses the isMove
									// overload, with isMove true for DROP_COPY. Other parents
									// leave the selection where it is.
									if (info.startsWith(MOVE))
									{
										ScenarioElement parent = target.getParent();
										ISelection selection = viewer.getSelection();
										if (parent instanceof TimeStep)
										{
											TimeStep timeStep = (TimeStep) parent;
											
											move(selection, timeStep, target);
											
										} else if (parent instanceof FunctionCall)
										{
											boolean isMove = (event.detail == DND.DROP_COPY); 
											move(selection, data, isMove);
										}
										
										
									} else if (info.startsWith("ADD_VARIABLE"))
									{
										String[] var = info.split(":");
										Variable origin = getVariable(var[1]);
										if (origin != null)
										{
										   Variable newVariable = addVariable(origin, (CalledFunction) data);
										   if (newVariable != null)
										   {
	                                          viewer.refresh(((CalledFunction)data).getParent(), true);
	                                          viewer.expandToLevel(((CalledFunction)data).getParent(), TreeViewer.ALL_LEVELS);
	
	                                          setDirty(true);
										   }
										}
									} else {
										// The function is created relative to the target inside
										// whichever parent holds it, a TimeStep or a FunctionCall,
										// and that parent is refreshed.
										Function f = getFunction(info);
										if (target.getParent() instanceof TimeStep)
										{
											TimeStep parent = (TimeStep) target.getParent();
											ScenarioEditorController.getInstance().getScenarioDocumentController().createTimeStepChildElement(f, parent, target);
											setDirty(true);
											viewer.refresh(parent, true);
											viewer.expandToLevel(parent, TreeViewer.ALL_LEVELS);
										} else if (target.getParent() instanceof FunctionCall)
										{
											FunctionCall parent = (FunctionCall) target.getParent();
											ScenarioEditorController.getInstance().getScenarioDocumentController().createTimeStepChildElement(f, parent, target);
											setDirty(true);
											viewer.refresh(parent, true);
											viewer.expandToLevel(parent, TreeViewer.ALL_LEVELS);
										}
									}
									
								}	
								
								private void insertToFunctionCall(Object data, DropTargetEvent event) {
								
									// Moves always use the isMove overload with the FunctionCall
									// as target; DROP_COPY makes the moved element a child of the
									// call, otherwise it becomes a sibling of the call.
									if (info.startsWith(MOVE))
									{
										ISelection selection = viewer.getSelection();
										boolean isMove = (event.detail == DND.DROP_COPY); 
										move(selection, data, isMove);
									}  else if (info.startsWith("ADD_VARIABLE"))
									{
										// Variables cannot go inside a FunctionCall, so a copy
										// drop is refused; otherwise the variable is added next to
										// the call in its parent step.
										if (event.detail == DND.DROP_COPY)
										{
											showDropErrorMsg();
										} else {
											String[] var = info.split(":");
											Variable origin = getVariable(var[1]);
											if (origin != null)
											{
												
												Variable newVariable = addVariable(origin, (FunctionCall) data);
												if (newVariable != null )
												{
													viewer.refresh(((FunctionCall)data).getParent(), true);
													viewer.expandToLevel(((FunctionCall)data).getParent(), TreeViewer.ALL_LEVELS);
													setDirty(true);
												}
											}
										}
										
									} else if (!info.startsWith("ADD_VARIABLE")){
										Function function = getFunction(info);
										if (function != null)
										{
											FunctionCall child = (FunctionCall) data;
											TimeStep parent = (TimeStep) (child).getParent();
											
											// A copy drop creates the function as a child of the
											// call itself, and the controller returns null when
											// the function cannot be placed there. Any other drop
											// creates it as a sibling of the call in its step.
											if (event.detail == DND.DROP_COPY)
											{
												 /* Create A CalledFunction */
												TimeStepChildElement varElem = ScenarioEditorController.getInstance().getScenarioDocumentController().createTimeStepChildElement(function, child, null);
												setDirty(true);
												if (varElem == null)
												{
                                                   UserMessageFactory.openErrorMessage(viewer.getTree().getShell(), "Drop", "Only Called Functions can be dropped to a Function Call");
                                                   System.out.println("Wrong type");
												}
											} else {
												/* Sibling */
											   TimeStepChildElement varElem = ScenarioEditorController.getInstance().getScenarioDocumentController().createTimeStepChildElement(function, parent, child);
											   setDirty(true);
											   if (varElem == null)
											   {
												 showDropErrorMsg();  
											   }
											}
											
											viewer.refresh(parent, true);
										} else {
											showDropErrorMsg();
										}
									}
									
								}

								
								
								
								// Shared error dialog for drops that cannot be applied.
								private void showDropErrorMsg() {
									UserMessageFactory.openErrorMessage(viewer.getTree().getShell(), "Drop", "Element is not allowed to be dropped here.");
								}
							
							});

						}
					};
					dropTarget.addDropListener(dropListener);
		}
		
		
		public TreeViewer getTreeViewer() {
			return this.viewer;
		}
		
		
		/**
		 * Creates a popup menu shown in the navigation view tree
		 * @param x horizontal menu location
		 * @param y vertical menu location
		 * @return popup menu
		 */
		private Menu createTreePopupMenu(int x, int y) {
			// Built anew for each menu request, so the copy and paste items reflect canCopy and
			// canPaste at the moment the menu opens. The three actions come from the actions map,
			// so their enablement follows the selection listener. The popup is parented to the
			// display's active shell.
			Menu popup = new Menu(Display.getDefault().getActiveShell(), SWT.POP_UP);
			
			Helper.addActionToMenu(popup, actions.get(GlobalSCEPluginIds.ADD_CHILD_ACTION_ID));
			Helper.addActionToMenu(popup, actions.get(GlobalSCEPluginIds.ADD_C_CODE_ACTION_ID));
			Helper.addActionToMenu(popup, actions.get(GlobalSCEPluginIds.DELETE_ACTION_ID));
			MenuItem seperator = new MenuItem(popup, SWT.SEPARATOR);
			
	
			MenuItem copyItem = Helper.createMenuItem(popup, "Copy", null, new Listener() {
				
				@Override
				public void handleEvent(Event event) {
					copy();
					
				}
			});
			MenuItem pasteItem = Helper.createMenuItem(popup, "Paste", null, new Listener() {
				
				@Override
				public void handleEvent(Event event) {
					paste();
					
				}
			});
			copyItem.setEnabled(canCopy());
			pasteItem.setEnabled(canPaste());
			seperator = new MenuItem(popup, SWT.SEPARATOR);
			Helper.addActionToMenu(popup, filterAction);
			Helper.createMenuItem(popup, "Expand Tree", null, new Listener() {
				
				@Override
				public void handleEvent(Event event) {
					viewer.expandAll();
					
				}
			});
			Helper.createMenuItem(popup, "Collapse Tree", null, new Listener() {
				
				@Override
				public void handleEvent(Event event) {
					viewer.collapseAll();
					
				}
			});
			
			popup.setLocation(x, y);
			return popup;
		}
		
		public boolean canCopy()
		{
			// For example, a selection that mixes time steps with elements of another kind is
			// false unless one of the two types covers them all; a selection made up only of
			// TimeStepEOS items is also false.
			boolean result = false; 
			if (isViewerSelectionInstanceOf(TimeStep.class) || isViewerSelectionInstanceOf(TimeStepChildElement.class)) 
			{
				if (!isViewerSelectionInstanceOf(TimeStepEOS.class) )
				{
					result = true;
				}
			}
			return result;
		}
		public boolean canPaste()
		{
			// True only for a single selected TimeStep that is not a TimeStepEOS, and only while
			// clonedElements holds something from an earlier copy.
			boolean result = false; 
			if (getViewerSelection().size() == 1) {
				if (isViewerSelectionInstanceOf(TimeStep.class))
				{
					if (!isViewerSelectionInstanceOf(TimeStepEOS.class))
					{
						if (!clonedElements.isEmpty())
						{
							result = true;
						}
					}
				}
			}
			
			return result;
		}
		
		private boolean canDelete()
		{
			// False for an empty selection, or when any element is a TimeStepEOS or an INIT time
			// step; child elements of an INIT step may still be deleted.
			List<Object> list = getViewerSelection();
			
			if (list.size() == 0)
			{
				return false;
			}
			
			Iterator<Object> iterator = list.iterator();
			while (iterator.hasNext())
			{
				Object element = iterator.next();
				if (element instanceof TimeStepEOS)
				{
					return false;
				} else if (element instanceof TimeStep)
				{
					if  (((TimeStep) element).getType() == TimeStep.TimeStepType.INIT)
					{
						return false;
					}
				}
				
			} 
			
			return true;
		}
		
		private boolean canAddCode()
		{
			// True only for exactly one selected element that is neither a TimeStepEOS nor an
			// EmptyTimeStepContainer; it drives both add user code and add binary data.
			List<Object> list = getViewerSelection();
			
			if (list.size() != 1)
			{
				return false;
			}
			
			Iterator<Object> iterator = list.iterator();
			while (iterator.hasNext())
			{
				Object element = iterator.next();
				if (element instanceof TimeStepEOS || element instanceof EmptyTimeStepContainer)
				{
					return false;
				} 
				
			} 
			
			return true;
		}
		
		
		/**
		 * Unregisters the scenario listener so the singleton controller stops calling into this
		 * view after it is disposed.
		 */
		@Override
		public void dispose() {
			ScenarioEditorController.getInstance().removeScenarioChangeListener(scenarioChangeListener);
			super.dispose();
		}
		
		/**
		 * The page sends events for every part, so each handler acts only when the part is this
		 * view; activating, raising or opening it makes its scenario the controller's current
		 * scenario.
		 */
		@Override
		public void partActivated(IWorkbenchPart part) {
			if (part == this)
			{
				ScenarioEditorController.getInstance().setCurrentScenario(getScenario());
			}
			
		}

		@Override
		public void partBroughtToTop(IWorkbenchPart part) {
			if (part == this)
			{
				ScenarioEditorController.getInstance().setCurrentScenario(getScenario());
			}
			
		}

		@Override
		public void partClosed(IWorkbenchPart part) {
			
		}

		@Override
		public void partDeactivated(IWorkbenchPart part) {
			
		}

		@Override
		public void partOpened(IWorkbenchPart part) {
			if (part == this)
			{
				ScenarioEditorController.getInstance().setCurrentScenario(getScenario());
			}
			
		}

}
