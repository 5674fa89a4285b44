/*
 * Shows the scenario's variables in a table, lets a row be dragged out as text, and keeps the
 * table in step with scenario changes. createPartControl lays out the parent, builds the
 * VariablesTableViewer, makes its table viewer the site's selection provider, then adds drag
 * support and a listener on the ScenarioEditorController singleton. During a drag, the dragged
 * Variable is also put in GlobalDragDropStorage, and cleared when the drag finishes. dispose
 * undoes the controller registration before disposing the viewer.
 */
package com.obbebex.tessy.scenarioeditor.views;

import com.obbebex.tessy.sce.api.Variable;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;
import com.obbebex.tessy.scenarioeditor.helper.GlobalDragDropStorage;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;

public class VariablesView extends AbstractSCEView {

	private VariablesTableViewer viewer;
	
	protected ScenarioControllerAdapter scListener;

	/**
	 * createTables must run first because it assigns the viewer, which the selection provider,
	 * drag support and controller listener all read; calling them earlier would throw a
	 * NullPointerException.
	 */
	public void createPartControl(Composite parent) {		
 
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.verticalSpacing = 2;
		layout.marginWidth = 0;
		layout.marginHeight = 2;
		parent.setLayout(layout);

		GridLayout layoutV = new GridLayout();
		layoutV.horizontalSpacing = 0;
		layoutV.verticalSpacing = 0;
		layout.numColumns = 1;
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		parent.setLayout(layoutV);
		parent.setLayoutData(gridData);

		createTables(parent);
		getSite().setSelectionProvider(viewer.getTableViewer());		
		
		addDragSupport();
		
		addControllerAdapter();
	}

	protected void createTables(Composite parent) {
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.verticalSpacing = 0;
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;

		// Storing the viewer through setViewer is what makes it reachable by getViewer, the drag
		// listener and setFocus.
		setViewer(new VariablesTableViewer(parent));
	}
	
	/*  
	 * (non-Javadoc)
	* @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	*/
	public void setFocus() {
		// Guards against calls before createPartControl has built the table or after the table has
		// been disposed.
		if(viewer!=null && viewer.getTable()!=null && !viewer.getTable().isDisposed())
			viewer.getTable().setFocus();
	}

	public void setViewer(VariablesTableViewer viewer) {
		this.viewer = viewer;
	}

	public VariablesTableViewer getViewer() {
		return viewer;
	}
	
	/**
	 * Registers a drag source on the table.
	 */
	protected void addDragSupport() {
		Transfer[] transfers = new Transfer[] { TextTransfer.getInstance() };
		DragSource source = new DragSource(viewer.getTableViewer().getTable(), DND.DROP_COPY | DND.DROP_MOVE);
		source.setTransfer(transfers);
		// A one-element array lets the anonymous listener record the item chosen in dragStart and
		// read it back in dragSetData, since a captured local must be final.
		final TableItem[] dragSourceItem = new TableItem[1];	
        addDragListener(source, dragSourceItem);		

	}
	
	/**
	 * Adds the drag source listener.
	 * 
	 * @param source
	 *            the drag source
	 * @param dragSourceItem
	 *            the drag source item
	 */
	protected void addDragListener(DragSource source,
			final TableItem[] dragSourceItem) {
		source.addDragListener(new DragSourceListener() {

			public void dragStart(DragSourceEvent event) {
				final TableItem[] selection = viewer.getTableViewer().getTable().getSelection();
				// Only the first selected row is dragged; with no selection the drag is refused.
				if (selection.length > 0) {
					Object ob = selection[0].getData();
					if (ob instanceof Variable) {
						event.doit = true;
						dragSourceItem[0] = selection[0];
						// Drop targets in the same application can read the Variable itself from
						// the shared storage instead of parsing the text.
						GlobalDragDropStorage.setData(selection[0].getData());
					}
				} else {
					event.doit = false;
				}
			}

			public void dragSetData(DragSourceEvent event) {
				System.out.println("dragSetData()");
				String data="";
				Object data2 = dragSourceItem[0].getData();
				if (data2 instanceof Variable) {
					Variable td = (Variable) dragSourceItem[0]
							.getData();

					// The text payload is the prefix followed by the variable id, so a variable
					// with id 7 is sent as "NV_ADD_VARIABLE:7".
					data = ("NV_ADD_VARIABLE:" + td.getId());
				}
				event.data=data;
			}

			public void dragFinished(DragSourceEvent event) {
				// Cleared whether or not the drop succeeded, so a stale Variable is not seen by a
				// later drop.
				GlobalDragDropStorage.setData(null);
			}
		});
	}

	/**
	 * Refreshes the viewer whenever the scenario changes.
	 */
	protected void addControllerAdapter() {
		// Kept in a field so dispose can unregister the same instance.
		scListener = new ScenarioControllerAdapter() {
			@Override
			public void scenarioChanged() {
				getViewer().refresh();
			}
		};
		ScenarioEditorController.getInstance().addScenarioChangeListener(
				scListener);

	}

	@Override
	public void dispose() {
		// Unregistering stops the controller from calling refresh on a disposed viewer; nulling
		// the field makes a repeated dispose skip this step.
		if (scListener != null) {
			ScenarioEditorController.getInstance().removeScenarioChangeListener(
					scListener);
			scListener = null;
		}
		if (viewer != null)
			viewer.dispose();
		super.dispose();
	}
	
	

}
