/*
 * Lists functions in a FunctionCallTableViewer, lets the user toggle the selected function as a
 * work task with one toolbar action, and lets functions that are not work tasks be dragged out as
 * text. createPartControl builds the table, publishes its TableViewer as the site's selection
 * provider, then adds drag support, the toolbar and a scenario-change listener, in that order.
 * performAction toggles the work task through the ScenarioEditorController singleton, marks the
 * scenario dirty and refreshes the table. The action is enabled or disabled both when the table
 * selection changes (canBeWorkTask) and when the scenario changes (project type). A drag puts the
 * function into GlobalDragDropStorage, and dragFinished clears it.
 */
package com.obbebex.tessy.scenarioeditor.views;

import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.api.ScenarioProject;
import com.obbebex.tessy.scenarioeditor.actions.SCEViewAction;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;
import com.obbebex.tessy.scenarioeditor.helper.GlobalDragDropStorage;
import com.obbebex.tessy.scenarioeditor.helper.GlobalSCEPluginIds;
import com.obbebex.tessy.scenarioeditor.helper.tooltip.ITooltipHandler;
import com.obbebex.tessy.scenarioeditor.helper.tooltip.TooltipSupport;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;

public class FunctionsView extends AbstractSCEView {

	
	/**
	 * Built once in createTables. The tooltip, the drag listener and setWorkTask all read the
	 * table through it.
	 */
	private FunctionCallTableViewer viewer;
	/**
	 * Maps an action id to its Action. Only createAction adds entries, and only for
	 * SET_WORK_TASK_ACTION_ID.
	 */
	protected Map<Integer,Action> actions = new HashMap<Integer, Action>();
	/**
	 * Kept so dispose can unregister the same listener instance from the controller.
	 */
	protected ScenarioControllerListener scListener;
	//------------------------------------------------------------------

	
	/**
	 * The constructor.
	 */
	public FunctionsView() {
	}

	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns=1;
		gridLayout.verticalSpacing=2;
		gridLayout.marginWidth=0;
		gridLayout.marginHeight=2;
		parent.setLayout(gridLayout);

		gridLayout = new GridLayout();
		gridLayout.horizontalSpacing=0;
		gridLayout.verticalSpacing=0;
		gridLayout.numColumns=1;

		GridData gridData = new GridData();
	    gridData.grabExcessHorizontalSpace = true;
	    gridData.grabExcessVerticalSpace = true;
	    gridData.horizontalAlignment = SWT.FILL;
	    gridData.verticalAlignment = SWT.FILL;

		parent.setLayout(gridLayout);
		parent.setLayoutData(gridData);
		createTables(parent);
		// Other workbench parts see the selected Function through the table viewer's selection.
		getSite().setSelectionProvider(viewer.getTableViewer());
		
		addDragSupport();
		createToolbar();
		
		// The listener reads actions.get(SET_WORK_TASK_ACTION_ID), so it is registered after
		// createToolbar has filled the map.
		addControllerAdapter();
		
	}
	
	
	/**
	 * On every scenario change the table is refreshed. The work-task action is disabled for a
	 * DEFAULT project type and enabled for any other type, overriding whatever the selection
	 * listener set last.
	 */
	protected void addControllerAdapter(){
		scListener = new ScenarioControllerAdapter() {
			@Override
			public void scenarioChanged() {
				getViewer().refresh();
				
				//enable/disable toolbar button
				if (ScenarioEditorController.ProjectType.DEFAULT == ScenarioEditorController.getInstance().getProjectType()){
					actions.get(GlobalSCEPluginIds.SET_WORK_TASK_ACTION_ID).setEnabled(false);
				} else {
					actions.get(GlobalSCEPluginIds.SET_WORK_TASK_ACTION_ID).setEnabled(true);
				}
			}			
		};
		ScenarioEditorController.getInstance().addScenarioChangeListener(scListener);		
	}
	
	
	/**
	 * Adds the one toolbar button. createAction gets the known id here, so it returns a non-null
	 * action.
	 */
	protected void createToolbar(){
		ScenarioEditorController.getInstance().getCurrentScenario();
		
		getViewSite().getActionBars().getToolBarManager().add(
				createAction( GlobalSCEPluginIds.SET_WORK_TASK_ACTION_ID, "Set as Work Task", "Set as Work Task", "workingTask"));				
	}
	
	/**
	 * The same object that is stored in actions. The table selection listener enables or disables
	 * it directly.
	 */
	private Action workTaskAction;
	/**
	 * Create an action for this view's toolbar.
	 * @param id
	 * @param text
	 * @param toolTip
	 * @param imageName
	 * @return the action, or null for an unknown id
	 */
	protected Action createAction(int id, String text, String toolTip, String imageName) {
		workTaskAction = new SCEViewAction(this, id, text, toolTip, imageName);
		switch (id) {
		case GlobalSCEPluginIds.SET_WORK_TASK_ACTION_ID:{
			// Stored so the scenario listener can find it by id. It starts enabled until a
			// selection or scenario change says otherwise.
			this.actions.put(id, workTaskAction);
			workTaskAction.setEnabled(true);
			return workTaskAction;
		}
			default:
			return null;
			
		}
	}
	
	
	////////////////////////////////////////////////////////////////
	
	protected void createTables(Composite parent) {
	       GridLayout gl = new GridLayout();
	       gl.numColumns=1;
	       gl.verticalSpacing=0;
	       
	       GridData gd = new GridData();
	       gd.grabExcessHorizontalSpace = true;
	       gd.grabExcessVerticalSpace = true;
	       gd.horizontalAlignment = SWT.FILL;
	       gd.verticalAlignment = SWT.FILL;
	       
	       
		setViewer(new com.obbebex.tessy.scenarioeditor.views.FunctionCallTableViewer(parent));
		// prepareTooltip must run before getTooltipText, because it computes the state that
		// getTooltipText turns into text. A tooltip is shown only for the currently selected row,
		// and only when that function is not an OK work-task candidate.
		new TooltipSupport(viewer.getTable(), new ITooltipHandler() {
			// Shared between the two callbacks. It keeps the last value computed by
			// prepareTooltip.
			private ScenarioEditorController.WorkTaskCandidateState state = ScenarioEditorController.WorkTaskCandidateState.OK; 
			
			@Override
			public String getTooltipText() {
				String tooltip = null;
				// PARAM and RETURN share one message. OK, and any other state, yield null.
				switch(state){
				case PARAM:
				case RETURN:{
					tooltip = "This function can not be set as Work Task, because\nit has parameters and/or return values!";
				}break;
				case SET:{
					tooltip = "This function can not be set as Work Task, because\nit is already used in a scenario timestep!";
				}break;
				case OK:
				default:
				}
				return tooltip;
			}
			
			@Override
			public boolean prepareTooltip(int x, int y) {
				// Returns the row under the cursor, or null over empty table area.
				TableItem item = viewer.getTable().getItem(new Point(x,y));
				if (null != item){
					Object itemData = item.getData();
					if (itemData instanceof Function){
						Function fun = (Function)itemData;
						final Object selectedElement = getViewerSelection();
						// Identity comparison: hovering any row other than the selected one yields
						// no tooltip.
						if (selectedElement == fun){
							state = ScenarioEditorController.getInstance().getWorkTaskCandidateState(fun);
							if (ScenarioEditorController.WorkTaskCandidateState.OK != state){
								return true;
							}
						}
					}
				}
				return false;
			}
		});
		
		/**
		 * Depending on work task availability, enable/disable the Work Task toolbar action 
		 */
		viewer.getTable().addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A selection that is not a Function leaves the action's enabled state unchanged.
				Object obj = getViewerSelection();
				if (obj instanceof Function){
					ScenarioEditorController controller = ScenarioEditorController.getInstance();
					Function fun = (Function) obj;
					if (false==controller.canBeWorkTask(fun)){
						workTaskAction.setEnabled(false);
					} else {
						workTaskAction.setEnabled(true);
					}					
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
	}
	
	public void setFocus() {
		// Guards calls made before createPartControl or after the table is disposed.
		if ((null!=viewer) && (null!=viewer.getTable()) && (!viewer.getTable().isDisposed())){
			viewer.getTable().setFocus();
		}
	}

	public void setViewer(FunctionCallTableViewer viewer) {
		this.viewer = viewer;
	}
	
	public FunctionCallTableViewer getViewer() {
		return viewer;
	}

	
	//------------------------------------------------------------------------------------
	protected void addDragSupport(){
		
		// The drag offers plain text only, as a copy or a move.
		Transfer[] types = new Transfer[] { TextTransfer.getInstance() };
		int operations = DND.DROP_COPY | DND.DROP_MOVE;
		
	    // One-slot holder shared by the listener callbacks. dragStart fills it, and dragSetData
	    // reads the row back from it.
	    TableItem[] dragSourceItem = new TableItem[1];
	    
		DragSource source = new DragSource(viewer.getTableViewer().getTable(), operations);
		
		source.setTransfer(types);
		addDragListener(source, dragSourceItem);
	}
	
	/**
	 * 
	 * @param source
	 * @param dragSourceItem
	 */
	protected void addDragListener(DragSource source, final TableItem[] dragSourceItem){
	    source.addDragListener(new DragSourceListener() {
			public void dragStart(DragSourceEvent event) {
				// Only the first selected row is considered. An empty selection cancels the drag,
				// and so does a function that is already a work task.
				TableItem[] selection = viewer.getTableViewer().getTable().getSelection();
				if (null != selection && selection.length > 0) {
					
					if (selection[0].getData() instanceof Function) {
						Function fun = (Function) selection[0].getData();
						GlobalDragDropStorage.setData(fun);
						
						// work tasks can not be dragged
						if (ScenarioEditorController.getInstance().isWorkTask(fun)) {
							event.doit = false;
						} else {
							event.doit = true;
							dragSourceItem[0] = selection[0];
						}
					}
					
				} else {
					event.doit = false;
				}
			}

			public void dragSetData(DragSourceEvent event) {

				System.out.println("dragSetData()");
				
				// Provide the data of the requested type.
				Object data = dragSourceItem[0].getData();

				Function fun = null;
				
				// text payload: "NV_" followed by the function id
				String retString = "";
				// For a Function with id 42 the payload is "NV_42". Any other row data yields an
				// empty string.
				if (data instanceof Function){
					fun = (Function)dragSourceItem[0].getData();
					retString = new StringBuilder()
					.append("NV_")
					.append(Long.toString(fun.getId()))
					.toString();
				} 
				event.data = retString;
	        }

			// Runs whether or not the drop succeeded, so the shared storage never keeps a finished
			// drag's function.
			public void dragFinished	(DragSourceEvent event){
				GlobalDragDropStorage.setData(null);
			}
		});
	}
	
	private Scenario getScenario(){
		return ScenarioEditorController.getInstance().getCurrentScenario();
	}
	
	/**
	 * Returns the first element of a structured selection. It returns null for an empty or
	 * non-structured selection.
	 */
	private Object getViewerSelection(){
		ISelection sel = viewer.getSelection();
		if (sel instanceof IStructuredSelection){
			IStructuredSelection sSel = (IStructuredSelection) sel;
			return sSel.getFirstElement();
		}
		return null;
	}
	private void setDirty(boolean dirty){
		ScenarioEditorController.getInstance().setDirty(dirty);		
	}

	/**
	 * Toggles the selected function as work task.
	 */
	private void setWorkTask(){
		// Acts only when a Function is selected and a current scenario exists. Otherwise nothing
		// changes and the dirty flag stays as it was.
		Object obj = getViewerSelection();
		if (obj instanceof Function){
			Function f = (Function)obj;
			
			final Scenario sc = getScenario();
			
			if (null!=sc){
				ScenarioEditorController controller = ScenarioEditorController.getInstance();
				if (!controller.isWorkTask(f)){
					controller.addWorkTask(f);
				} else {
					controller.removeWorkTask(f);
				}

				// Keeps the toggled function selected. refresh(true) also updates the labels of
				// existing rows, so the row can show its new work-task status.
				viewer.getTableViewer().setSelection(new StructuredSelection(obj));
				setDirty(true);
				viewer.getTableViewer().refresh(true);
			}			 
		}
	}
	
	/**
	 * Only SET_WORK_TASK_ACTION_ID has an effect; every other id is ignored.
	 */
	public void performAction(int id) {
		switch (id) {
		case GlobalSCEPluginIds.SET_WORK_TASK_ACTION_ID: {
			setWorkTask();
		}
		default:
			break;
		}		
	}

	/**
	 * Reports false for every id.
	 */
	public boolean updateAction(int id) {
		return false;
	}
	
	@Override
	public void dispose(){
		// Unregisters first, so the controller no longer calls scenarioChanged against a viewer
		// that is being disposed.
		ScenarioEditorController.getInstance().removeScenarioChangeListener(scListener);
		if (viewer != null)
			viewer.dispose();
		super.dispose();
	} 
}
