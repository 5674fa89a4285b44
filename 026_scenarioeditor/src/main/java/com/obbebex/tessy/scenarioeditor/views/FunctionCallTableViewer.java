package com.obbebex.tessy.scenarioeditor.views;

import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.Parameter;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;
import com.obbebex.tessy.scenarioeditor.helper.PluginImages;
import com.obbebex.tessy.scenarioeditor.tree.FunctionComparator;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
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

/**
 * Stellt alle Funktionsaufrufe in einer Tabelle dar.
 *
 */
public class FunctionCallTableViewer implements ISelectionProvider, ISelectionChangedListener 
{

    /**
     * Images are created per instance and disposed in dispose().
     */
    public Image GEAR_IMG = PluginImages.getImageDescriptorMap("gear").get("obj16")
            .createImage();

    public Image GEAR_EXTERN_IMG = PluginImages.getImageDescriptorMap("gearExtern")
            .get("obj16").createImage();
    private Image GEAR_WORK_TASK_IMG = PluginImages.getImageDescriptorMap("workingTask")
            .get("obj16").createImage();

    // The column headings
    protected String[] columnNames = new String[] { "Function", "Description" };

    // The table
    protected Table table;

    // The viewer
    protected TableViewer tableViewer;

    // List of all table entries
    protected List<Function> allTableEntries;
    /**
     * Array form of the sorted list; the content provider returns it as the table elements.
     */
    protected Function[] data;

    protected LabelProvider labelProvider;

    // List of all registered models contribute to selection event
    protected Set<ISelectionChangedListener> selectionChangedListener;
    protected ExampleContentProvider contentProvider;

    // input data for this tableviever
    protected List<Function> getInputData()
    {
        List<Function> functionCallList = ScenarioEditorController.getInstance().getFunctionCalls();
        if (functionCallList != null) 
        {
        	sortFunctionList(functionCallList);
            data = new Function[functionCallList.size()];
            functionCallList.toArray(data);
        }
        return functionCallList;
    }
    
    protected void sortFunctionList(List<Function> flist)
    {
        if ( flist!=null ) 
        {
            Collections.sort(flist, new FunctionComparator());
         }         
    }
    
    public FunctionCallTableViewer(Composite parent) {
        super();

        addChildControls(parent);
        // Created after addChildControls, so listeners can only be added once construction has
        // finished.
        selectionChangedListener = new HashSet<ISelectionChangedListener>();
    }

    /**
     * Creats a new {@link LabelProvider}. Override to create own LabelProvider.
     */
    protected void initLabelProvider() {
        this.labelProvider = new MyLabelProvider();
    }

    /**
     * Create the SWT widgets making up the body of the Table editor UI
     * 
     * @param parent
     *            the parent composite
     */
    protected void addChildControls(Composite parent) {

        parent.setLayoutData(new GridData(GridData.FILL_BOTH));

        GridLayout layout = new GridLayout(3, false);
        layout.marginWidth = 4;
        parent.setLayout(layout);

        // Load the data
        this.allTableEntries = getInputData();

        // Init LabelProvider
        initLabelProvider();

        // Ask subclasses to create a table
        createTable(parent);

        // Ask subclasses to create a table viewer
        createTableViewer();

        this.contentProvider = new MyContentProvider(this.tableViewer.getControl().getDisplay());

        // Bind up the content provider and label provider
        this.tableViewer.setContentProvider(this.contentProvider);
        this.tableViewer.setLabelProvider(this.labelProvider);

        // Pass the values to the table viewer
        if (this.allTableEntries != null && !allTableEntries.isEmpty()) {
            this.tableViewer.setInput(this.allTableEntries);
        }

        ((MyLabelProvider) this.labelProvider).setDisplay(this.tableViewer.getControl().getDisplay());
    }

    // image for function entries
    protected Image getFunctionImage() {
        return this.GEAR_IMG;
    }

    // builds the comma-separated parameter list "type name,type name"
    private String getParamString(List<Parameter> list) 
    {
        StringBuffer buf = new StringBuffer();
       
        if ( list == null ) return buf.toString();
        
        for (Iterator<Parameter> iter = list.iterator(); iter.hasNext();) {
        	Parameter para = iter.next();
            String type = para.getType();
            String name = para.getName();
            buf.append(type + " " + name + ",");
        }
        
        if ( buf.length() > 0 )
        	buf.deleteCharAt(buf.length() - 1);
        
        return buf.toString();
    }

    /**
     * Create the table
     * 
     * @param parent
     *            the parent composite
     */
    protected void createTable(Composite parent) {
        this.table = new Table(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.HIDE_SELECTION | SWT.BORDER);

        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalSpan = 1;

        table.setLayoutData(gridData);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);

        // don't know if you really neeed this ?
        TableColumn column = new TableColumn(table, SWT.LEFT, 0);
        column.setText("File");
        // Only this one column is actually created; the header is hidden below.
        column.setWidth(600);      
                
        this.table.setHeaderVisible(false);
        this.table.setLinesVisible(false);
    }
    
    protected void createTableViewer() {
        this.tableViewer = new TableViewer(this.table);
        this.tableViewer.setUseHashlookup(true);
        // not needed you did not change columns or label provider
        this.tableViewer.setColumnProperties(this.columnNames);

        // Create the cell editors
        CellEditor[] editors = new CellEditor[this.columnNames.length];

        // Column 1 : not for us need now
        TextCellEditor textEditor = new TextCellEditor(this.table);
        ((Text) textEditor.getControl()).setTextLimit(1);
        editors[0] = textEditor;

        // Column 2 : not for us need now
        textEditor = new TextCellEditor(this.table);
        ((Text) textEditor.getControl()).setTextLimit(200);
        editors[1] = textEditor;

        this.tableViewer.setCellEditors(editors);

        hookListeners();
    }

    protected void hookListeners() {
        // Override for adding functionality, not needed for current
        // project
    }

    /**
     * Disposes the label provider and the gear images created by this class.
     */
    public void dispose() {
        tableViewer.getLabelProvider().dispose();
        GEAR_IMG.dispose();
        GEAR_EXTERN_IMG.dispose();
        GEAR_WORK_TASK_IMG.dispose();
    }

    public class MyLabelProvider extends LabelProvider implements ITableLabelProvider {
        public void setDisplay(Display display) {

        }

        public Image getColumnImage(Object element, int columnIndex) {

            Image retVal = null;

            switch (columnIndex) {
            // A work task function gets its own icon, but only while a scenario is current.
            // Otherwise every row shows the plain gear.
            case 0:
                if ((getScenario() != null) && ((element instanceof Function))) 
                {
                	Function function = (Function) element;
                	if ( ScenarioEditorController.getInstance().isWorkTask(function))
                	{
                		retVal = GEAR_WORK_TASK_IMG;
                	}
                	else
                	{
                    	retVal = getFunctionImage();
                	}
                } 
                else
                {
                	retVal = getFunctionImage();
                }
                break;
            }
            return retVal;
        }

        /**
         * Returns the text for the label of the given element.
         * 
         * @param element
         *            the element for which to provide the label text
         * @param columnIndex
         *            the zero-based index of the column in which the label
         *            appears
         * @return the text string used to label the element, or an empty
         *         string for other columns
         */
        public String getColumnText(Object element, int columnIndex) {

            String retVal = "";

            switch (columnIndex) {

            case 0:  

                Function function = (Function)element;
                List<Parameter> list = function.getParameters();
                String params = getParamString(list);
                String open  = "";
                String close = "";
       
                // A null parameter list shows as "name(" followed by ")". An empty list shows as
                // "name()".
                if ( ( list != null ) && ( list.isEmpty() ) )
                {
                        open    = "()" ;
                }
                else
                {
                        open    = "(" ;
                        close   = ")";
                }
 
                String functionName = ((Function) element).getName() ;
                retVal = functionName + open;
                retVal += params;
                retVal += close;
                
                break;  
            default:
            	retVal = "";
            }
            return retVal;
        }
    }

    /**
     * Base content provider. The display argument is not kept.
     */
    public abstract class ExampleContentProvider implements IStructuredContentProvider
    {
		public ExampleContentProvider(Display display)
		{

		}
		
		public abstract void inputChanged(Viewer viewer, Object oldInput, Object newInput);
		public abstract void handleDoubleClick(Function function,IStructuredSelection selection);
		public abstract void dispose();
		public abstract Object [] getElements(Object obj);			
    }
    
    public class MyContentProvider extends ExampleContentProvider
    {
		public MyContentProvider(Display display)
		{
			super(display);
		}
		
		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{

		}

		@Override
		public  void handleDoubleClick(Function function,IStructuredSelection selection)
		{

		}

		@Override
		public void dispose()
		{

		}
		
		@Override
		public Object [] getElements(Object obj)
		{
			return data;
		}			
    }

    /**
     * Returns the control from the TableViewer
     * 
     * @return Control returned from the TableViewer
     */
    public Control getTableViewerControl() {
        return this.tableViewer.getControl();
    }

    /**
     * Returns the configured tableViewer
     * 
     * @return TableViewer as initialized in this class
     */
    public TableViewer getTableViewer() {
        return this.tableViewer;
    }

    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        this.selectionChangedListener.add(listener);
    }

    public ISelection getSelection() {
        return this.tableViewer.getSelection();
    }

    /**
     * The contains check is redundant with Set.remove, but harmless.
     */
    public void removeSelectionChangedListener(ISelectionChangedListener listener) {
        if (this.selectionChangedListener.contains(listener)) {
            this.selectionChangedListener.remove(listener);
        }
    }

    public void setSelection(ISelection selection) {
        this.tableViewer.setSelection(selection);
    }
    
    private void fireSelectionChangedEvent(final SelectionChangedEvent event) 
    {
        for (ISelectionChangedListener l : selectionChangedListener) 
        {
            l.selectionChanged(event);
        }
    }

    /**
     * Re-fires the viewer's selection to this object's listeners, with this object as the source.
     */
    public void selectionChanged(SelectionChangedEvent event) 
    {
        fireSelectionChangedEvent(new SelectionChangedEvent(this, tableViewer.getSelection()));
    }
    
    public IStructuredSelection getCurrentSelection() 
    {
        return (IStructuredSelection) this.tableViewer.getSelection();
    }

    // aufgerufen, wenn sich die Daten ändern
    public void refresh() 
    {
        allTableEntries = getInputData();
        tableViewer.setInput(allTableEntries);
        tableViewer.refresh();
    }
   
    public Table getTable() 
    {
        return table;
    }

    public void setTable(Table table) 
    {
        this.table = table;
    }
    
    public void setTableViewer(TableViewer tableViewer) 
    {
        this.tableViewer = tableViewer;
    }

    public Scenario getScenario()
    {
         return ScenarioEditorController.getInstance().getCurrentScenario();
    }
    
    public void setGEAR_IMG(Image gEAR_IMG)
    {
        GEAR_IMG = gEAR_IMG;
    }

    public Image getGEAR_IMG()
    {
        return GEAR_IMG;
    }
}
