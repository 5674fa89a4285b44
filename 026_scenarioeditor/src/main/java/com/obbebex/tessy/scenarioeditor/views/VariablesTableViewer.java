/*
 * Wraps a one-column SWT table in a JFace TableViewer that lists the global variables of the open
 * scenario document, sorted by name without regard to case. getInputData fetches the list from the
 * ScenarioEditorController, sorts it in place and copies it into the data array. The content
 * provider returns that array as the table's elements, whatever the viewer input is. Each row
 * shows a variable's name and an image chosen from its IN and OUT flags. The class also acts as a
 * selection provider: selectionChanged re-fires the viewer's current selection, with itself as the
 * source, to its own listener set.
 */
package com.obbebex.tessy.scenarioeditor.views;

import com.obbebex.tessy.sce.api.Parameter;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.api.Variable;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;
import com.obbebex.tessy.scenarioeditor.helper.PluginImages;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class VariablesTableViewer implements ISelectionProvider, ISelectionChangedListener {

	/**
	 * Each instance creates these three images when it is constructed. dispose releases them, so
	 * each instance needs dispose called once.
	 */
	public Image VARIABLES_IMG = PluginImages.getImageDescriptorMap("var_in_out").get("elcl16").createImage();
	public Image VARIABLES_IN_IMG = PluginImages.getImageDescriptorMap("var_in").get("elcl16").createImage();
	public Image VARIABLES_OUT_IMG = PluginImages.getImageDescriptorMap("var_out").get("elcl16").createImage();

	/**
	 * Column properties of the table viewer.
	 */
	protected String[] columnNames = { "Function", "Description" };

	protected Table table;
	protected TableViewer tableViewer;
	/**
	 * The list returned by the first load; refresh does not update it.
	 */
	protected List<Variable> allTableEntries;
	/**
	 * Sorted array that getElements returns. getInputData replaces it on every call, and it is
	 * empty when no document is open.
	 */
	protected Variable[] data; 
	protected LabelProvider labelProvider;
	/**
	 * Listeners notified by fireSelectionChangedEvent. Because this is a HashSet, adding the same
	 * listener twice keeps one entry, and notification order is unspecified.
	 */
	protected Set<ISelectionChangedListener> selectionChangedListener;
	protected ExampleContentProvider contentProvider;
	private Scenario scenario;

	// ==============================================================================================

	protected List<Variable> getInputData()
	{
		// Records the current scenario as a side effect of every load.
		setScenario(ScenarioEditorController.getInstance().getCurrentScenario());	
		List<Variable> res = ScenarioEditorController.getInstance().getScenarioDocumentController().getGlobalVariables();
		// With no global variables list, data becomes an empty array and null is returned, so the
		// table shows no rows.
		if (res == null) {
			data = new Variable[0];
			return res; // no module opened yet
		}
		//sort variables by name
		Collections.sort(res, new Comparator<Variable>() {
			public int compare(Variable v1, Variable v2) {
				// Case-insensitive comparison, so "alpha" sorts before "Beta".
				return v1.getName().compareToIgnoreCase(v2.getName());
			}//compare		
		});				
		data = new Variable[res.size()];
		res.toArray(data);
		return res;
	}

	// ==============================================================================================
	public class MyLabelProvider extends LabelProvider implements ITableLabelProvider 
	{
		public void setDisplay(Display display) 
		{
		}

		/**
		 * Gets the associated column image at column #.
		 * 
		 * @param element
		 *            Object
		 * @param columnIndex
		 *            int
		 * @return Image
		 */
		public Image getColumnImage(Object element, int columnIndex) 
		{
			switch (columnIndex) 
			{				
			//show only the variable image in the first column			
			case 0: 
				if (element instanceof Variable) 
				{
					// Both flags, or neither, give the combined image via getFunctionImage, which
					// subclasses may override. Only IN or only OUT gets its own image.
					if (((Variable)element).isIN() && ((Variable)element).isOUT()){
						return getFunctionImage();					
					}
					else if (((Variable)element).isIN()){
						return VARIABLES_IN_IMG;				
					}
					else if (((Variable)element).isOUT()){
						return VARIABLES_OUT_IMG;										
					}
					else{
						return getFunctionImage();
					}
				}
				else
					return null;
			}
			return null;
		}

		/**
		 * Get the column text.
		 * 
		 * @param element
		 *            Object
		 * @param columnIndex
		 *            int
		 * @return String
		 */
		public String getColumnText(Object element, int columnIndex) 
		{
			switch (columnIndex)
			{
			case 0:  //name column
				// The cast has no type check, so every element must be a Variable.
				return ((Variable)element).getName();
			}			
			return ""; // else
		}
	}

	// ==============================================================================================
	public abstract class ExampleContentProvider implements IStructuredContentProvider {
		/**
		 * The display argument is accepted and ignored.
		 */
		public ExampleContentProvider(Display display) {
		}

		public abstract void inputChanged(Viewer viewer, Object oldInput, Object newInput);

		public abstract void handleDoubleClick(Variable variable, IStructuredSelection selection);

		public abstract void dispose();

		public abstract Object[] getElements(Object inputElement);
	}

	public class MyContentProvider extends ExampleContentProvider {
		public MyContentProvider(Display display) {
			super(display);
		}

		public void handleDoubleClick(Variable variable, IStructuredSelection selection) {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}

		public Object[] getElements(Object inputElement) {			
			// Ignores inputElement and returns data, so the viewer input only acts as a trigger
			// for fetching elements.
			return data;
		}
	}

	// ==============================================================================================
	/**
	 * Constructor.
	 * 
	 * @param parent
	 *            Composite
	 */
	public VariablesTableViewer(Composite parent) {
		// Runs before the listener set exists, so nothing during construction may add or remove
		// selection listeners.
		addChildControls(parent);	    // add controls composite and other children 
		selectionChangedListener = new HashSet<ISelectionChangedListener>(); //selection listener by ourself
	}
	
	protected void initLabelProvider()
	{
		labelProvider = new MyLabelProvider();
	}

	/**
	 * Create the controls specific to this composite.
	 * 
	 * @param parent
	 *            Composite
	 */
	protected void addChildControls(Composite parent) {
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));
		// A three-column grid with 4-pixel side margins; the table spans one of the columns.
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginWidth = 4;
		parent.setLayout(gridLayout);

		// Loaded before the table exists; the data array filled here is what the content provider
		// returns later.
		allTableEntries = getInputData();
		initLabelProvider();

		// create the table
		createTable(parent);
		// create and setup the TableViewer
		createTableViewer();

		contentProvider = new MyContentProvider(tableViewer.getControl().getDisplay());
		tableViewer.setContentProvider(contentProvider);
		tableViewer.setLabelProvider(labelProvider);
		// setInput makes the viewer fetch its elements, so the rows reflect the data array loaded
		// above.
		tableViewer.setInput(allTableEntries);
		((MyLabelProvider)labelProvider).setDisplay(tableViewer.getControl().getDisplay());
	}
	
	protected Image getFunctionImage() 
	{
		return VARIABLES_IMG;
	}

	/**
	 * Joins the parameters as "type name" with commas and no spaces, then drops the trailing
	 * comma; int a and char b give "int a,char b". A null or empty list gives "".
	 */
	private String getParamString(List<Parameter> paramList) 
	{								
		StringBuffer var = new StringBuffer();
						
		if (paramList == null)
			return var.toString();
		
		for (Parameter param : paramList) {
			String type = param.getType();
			String name = param.getName();
			var.append(type+" "+name+",");
		}
		
		if (var.length() > 0)
			var.deleteCharAt(var.length()-1);
		
		return var.toString();
	}

	/**
	 * Create the Table
	 */
	protected void createTable(Composite parent) 
	{		
		// Single selection with full-row selection; the selection highlight is hidden.
		table = new Table(parent, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.HIDE_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		
		GridData data = new GridData(GridData.FILL_BOTH);
		data.grabExcessVerticalSpace = true;
		data.horizontalSpan = 1;
		table.setLayoutData(data);

		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		TableColumn col;
		// create the columns
		col = new TableColumn(table, SWT.LEFT, 0);
		col.setText("File");
		// One fixed 600-pixel column. The header and grid lines are switched on above and off
		// again below, so neither shows.
		col.setWidth(600);
		
		// make header & lines invisible
		table.setHeaderVisible(false);
		table.setLinesVisible(false);
	}

	/**
	 * Create and setup the TableViewer
	 */
	protected void createTableViewer() 
	{
		tableViewer = new TableViewer(table);
		// enable the hashlookup to check the table's setData() value
		tableViewer.setUseHashlookup(true);
		tableViewer.setColumnProperties(columnNames);
		// define the cell editors
		CellEditor[] editors = new CellEditor[columnNames.length];

		// The first editor accepts at most one character, and the second at most 200.
		CellEditor textEditor = new TextCellEditor(table);
		((Text) textEditor.getControl()).setTextLimit(1);
		//Column 1 and 2 : a short text editor
		editors[0] = textEditor;
		textEditor = new TextCellEditor(table);
		((Text) textEditor.getControl()).setTextLimit(200);
		editors[1] = textEditor;

		// Assign the cell editors to the viewer
		tableViewer.setCellEditors(editors);
		// Hook for subclasses. It is empty here, so no listeners are added by default.
		hookListeners();
	}

	/**
	 * hookListeners
	 */
	protected void hookListeners() 
	{
	}

	/**
	 * dispose
	 */
	public void dispose() {
		// The label provider and the three images created in the field initializers are disposed.
		tableViewer.getLabelProvider().dispose();
		// The table itself is not disposed here; SWT disposes it with its parent composite.
		VARIABLES_IMG.dispose();
		VARIABLES_IN_IMG.dispose();
		VARIABLES_OUT_IMG.dispose();
	}

	/**
	 * getTableViewerControl
	 * 
	 * @return Control
	 */
	public Control getTableViewerControl() {
		return tableViewer.getControl();
	}

	/**
	 * Return the Table Viewer
	 * 
	 * @return TableViewer
	 */
	public TableViewer getTableViewer() {
		return tableViewer;
	}

	// ==============================================================================================
	/*
	 * Methods necessary to implement the <code>ISelectionProvider</code>
	 * interface
	 */

	/**
	 * Add a listener to this selection change.
	 * 
	 * @param listener
	 *            ISelectionChangedListener
	 */
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		// A listener that is already present is not added again.
		selectionChangedListener.add(listener);
	}

	public ISelection getSelection() {
		return tableViewer.getSelection();
	}

	/**
	 * Remove a listener from this selection change.
	 * 
	 * @param listener
	 *            ISelectionChangedListener
	 */
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		// HashSet.remove ignores absent elements, so the contains check only skips that call.
		if (selectionChangedListener.contains(listener))
			selectionChangedListener.remove(listener);
	}

	/**
	 * Set the selection.
	 * 
	 * @param selection
	 *            ISelection
	 */
	public void setSelection(ISelection selection) {
		tableViewer.setSelection(selection);
	}

	/**
	 * Let all selectionChangedListeners know
	 * 
	 * @param event
	 *            SelectionChangedEvent
	 */
	private void fireSelectionChangedEvent(SelectionChangedEvent event) {
		for (Object obj : selectionChangedListener) {
			ISelectionChangedListener listener = (ISelectionChangedListener) obj;
			// Every registered listener receives the same event instance.
			listener.selectionChanged(event);
		}
	}

	/**
	 * selectionChanged: Override from interface ISelectionChangedListener
	 * 
	 * @param event
	 *            SelectionChangedEvent
	 */
	public void selectionChanged(SelectionChangedEvent event) 
	{
		// The event is rewrapped with this object as source and the viewer's current selection,
		// not the incoming event's selection.
		fireSelectionChangedEvent(new SelectionChangedEvent(this,
				tableViewer.getSelection()));
	}

	public IStructuredSelection getCurrentSelection() {
		// The cast relies on a TableViewer returning a structured selection.
		return (IStructuredSelection) tableViewer.getSelection();
	}

	public void refresh() {
		// Reloads data; getElements returns the new array, and refresh redraws the rows. If no
		// document is open, the table becomes empty.
		getInputData();
		tableViewer.setInput(data);
		tableViewer.refresh();
	}

	public Table getTable() {
		return table;
	}


	/**
	 * Only the reference is replaced; the viewer wiring made in the constructor is not rebuilt.
	 */
	public void setTable(Table table) {
		this.table = table;
	}

	/**
	 * Only the reference is replaced; the content and label providers are not set on the new
	 * viewer.
	 */
	public void setTableViewer(TableViewer tableViewer) {
		this.tableViewer = tableViewer;
	}

	public void setScenario(Scenario scenario) {
		this.scenario = scenario;
	}

	public Scenario getScenario() {
		return scenario;
	}

	public void setGEAR_IMG(Image gEAR_IMG) {
		// Replaces the combined IN/OUT image used by getFunctionImage. The label provider picks it
		// up the next time rows are redrawn.
		VARIABLES_IMG = gEAR_IMG;
	}

	public Image getGEAR_IMG() {
		return VARIABLES_IMG;
	}
	
}
