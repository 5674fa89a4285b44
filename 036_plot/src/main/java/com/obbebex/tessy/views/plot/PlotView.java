package com.obbebex.tessy.views.plot;

import com.obbebex.event.api.EventBatch;
import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventService;
import com.obbebex.event.api.EventType;
import com.obbebex.event.util.EventFilterBuilder;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.ui.commons.service.TessySaveException;
import com.obbebex.tessy.ui.commons.service.TessySaveRequestListener;
import com.obbebex.tessy.ui.commons.service.TessySaveService;
import com.obbebex.tessy.views.plot.dnd.internal.PlotDropTargetAdapter;
import com.obbebex.tessy.views.plot.dnd.internal.VariablesDragSourceAdapter;
import com.obbebex.tessy.views.plot.dnd.internal.VariablesDropTargetAdapter;
import com.obbebex.tessy.views.plot.dnd.internal.ViewDropTargetAdapter;
import com.obbebex.tessy.views.plot.helper.internal.SaveHelper;
import com.obbebex.tessy.views.plot.helper.internal.SelectionHelper;
import com.obbebex.tessy.views.plot.model.PlotObject;
import com.obbebex.tessy.views.plot.viewer.SelectionInterface;
import com.obbebex.tessy.views.plot.viewer.ViewModelInputProvider;
import com.obbebex.tessy.views.plot.viewer.api.IRefreshable;
import com.obbebex.tessy.views.plot.viewer.api.IViewHandler;
import com.obbebex.tessy.views.plot.viewer.api.IViewModelInputProvider;
import com.obbebex.tessy.views.plot.viewer.api.IViewProvider;
import com.obbebex.tessy.views.plot.viewer.plot.PlotViewer;
import com.obbebex.tessy.views.plot.viewer.signal.SignalViewer;
import com.obbebex.tessy.views.plot.viewer.variables.VariablesViewer;
import com.obbebex.ui.commons.EventHandler;
import com.obbebex.ui.commons.UI;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ICheckable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * This view represents the main part for the plots.<br>
 */
public class PlotView extends ViewPart implements IViewProvider, IViewHandler, ITabbedPropertySheetPageContributor, ISelectionListener {
	
	/** The parent container to build the gui controls */
	protected Composite parent;
	
	/** The viewer that displays all available plots */
	protected PlotViewer plotViewer;
	
	
	/** The viewer that displays all available variables */
	protected VariablesViewer variablesViewer;
	
	/** The viewer that displays the selected variables in editable table */
	protected SignalViewer signalViewer;

	/** The inputProvider creates and handles the ViewModel before it will be handled to the outside */
	protected ViewModelInputProvider viewModelInputProvider;
	
	/** The SelectionProvider and part listener which observes the document selection */
	protected SelectionInterface documentSelectionInterface;
	
	/** The SelectionProvider and part listener which observes the testitem selection */
	protected SelectionInterface testItemSelectionInterface;
	
	/** The static background color */
	protected Color white;
	
	/** The {@link TabbedPropertySheetPage} representing the Property sheet */
	protected TabbedPropertySheetPage sheetPage;
	
	/**
	 * {@inheritDoc}  
	 */
	@Override
	public void createPartControl(Composite parent) {
		// Save the parent container
		this.parent = parent;
		
		//create the white background color
		white = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
		// The background is set before any child is created so the whole view appears white.
		parent.setBackground(white);
		
		//change the name of the view
		setPartName("Plots");
		
		//initialize the layout of the view
		setLayout();
		//initialize the viewers to show all ui elements
		createViewers();
		
		// listen for all selections within the Tessy document tree view.
		documentSelectionInterface = new SelectionInterface("com.obbebex.tessy.views.DocumentTreeView", this);
		
		//Listen for all selections within the test item view
		testItemSelectionInterface = new SelectionInterface("com.obbebex.tessy.views.TestItemView", this);
		
		// register necessary listeners on the viewmodel
		registerListeners(this);
		
		// add the drag and drop support
		createDragDropSupport();
		
		// the views needs also an saveService
		createSaveService();
		
		// Set the plotview within the SaveHelper
		if(!(this instanceof PlotPrintView))
			SaveHelper.getInstance().setView(this);
		
		//set the SelectionProvider of this part
		if (plotViewer != null)
			getSite().setSelectionProvider(plotViewer.getViewer());
		
		// init all ui elements
		init();
		// reload the ui elements
		parent.getDisplay().asyncExec(new Runnable() {
			
			// Deferred to the UI thread's queue so reload runs after createPartControl has
			// finished and the viewers hold their input; reload must run on the UI thread.
			@Override
			public void run() {
				reload();
			}
		});
	}
	
	/**
	 * Reloads the the currently selected plot<br>
	 * Invalidates the current plot, by setting the valid flag to false. Sets the selection again, to active the older selection. This action will load the plot data from the data source.<br>
	 * 
	 * <br><b>Note: </b>Method MUST be called from the UI thread.
	 */
	public void reload() {
		
		// Returns null when nothing is selected, in which case there is nothing to reload.
		PlotObject selectedPlot = SelectionHelper.getSelectedPlot(plotViewer);
		
		if(selectedPlot == null)
			return;
		
		// The flag is cleared first so that selecting the same plot again loads its data from the
		// data source instead of reusing the cached data.
		selectedPlot.setDataValid(false);
		
		plotViewer.setSelection(new StructuredSelection(selectedPlot));
	}
	
	/**
	 * Sets the layout of the PlotView
	 */
	protected void setLayout() {
		// Five equal columns: the list viewers take one column and the signal viewer the other
		// four.
		GridLayout gridLayout = new GridLayout(5, true);
		parent.setLayout(gridLayout);
	}
	
	/**
	 * Creates the viewers in this part
	 */
	protected void createViewers()
    {
		// Order matters: the signal viewer is added to the grid after the lists column, and the
		// input provider must exist before registerListeners and createDragDropSupport use it.
		createListViewers();
    	createSignalViewer();
    	createViewModelInputProvider();
	}

	/**
	 * Creates the list viewer for this views
	 * <ul>
	 * <li> {@link #plotViewer}</li>
	 * <li> {@link #variablesViewer}</li>
	 * </ul><br>
	 */
    protected void createListViewers() 
	{
		Composite listsComposite = new Composite(parent, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		listsComposite.setLayoutData(gridData);
		
		// Plot list on top and variables list below, splitting the column height evenly.
		listsComposite.setLayout(new FillLayout(SWT.VERTICAL));
		listsComposite.setBackground(white);
		
		plotViewer = new PlotViewer(listsComposite, SWT.NONE);
		plotViewer.setLayout(new GridLayout());
		plotViewer.setBackground(white);
		
		variablesViewer = new VariablesViewer(listsComposite, SWT.NONE);
		variablesViewer.setLayout(new GridLayout());
		variablesViewer.setBackground(white);
		
		//create tooltips in variablesViewer
		ColumnViewerToolTipSupport.enableFor(variablesViewer.getViewer());
	}

	/**
     * Creates the {@link SignalViewer}
     */
    protected void createSignalViewer()
    {
	    signalViewer = new SignalViewer(parent, SWT.NONE);
	    GridData gridData = new GridData(GridData.FILL_BOTH);
	    // Four of the five grid columns, next to the single lists column.
	    gridData.horizontalSpan = 4;
	    signalViewer.setLayoutData(gridData);
	    
	    signalViewer.setBackground(white);
    }

	/**
	 * Creates the {@link ViewModelInputProvider}
	 */
	protected void createViewModelInputProvider() 
    {
	    viewModelInputProvider = new ViewModelInputProvider();
    }
	
	/**
	 * Distribution of the necessary listeners to the others
	 */
	@Override
	public void registerListeners(IViewProvider source) {
		// Keeps selectedObject in sync with the document tree selection, starting with the one it
		// has when the view opens; it is read by the save listener and the lock listener.
		UI.addPostSelectionListener("com.obbebex.tessy.views.DocumentTreeView", this, this);
		selectionChanged(null, UI.getSelection("com.obbebex.tessy.views.DocumentTreeView"));
		
		// Only lock events on tree items are delivered to the lock listener.
		EventFilter filter = new EventFilterBuilder()
		.types(TessyEvent.LOCK)
		.classes(TessyTreeItem.class)
		.build();
		eventService.addBatchListener(lockEventListener, filter);
		
		//adds the viewModel-listeners to the ui elements
		plotViewer.registerListeners(source);
		variablesViewer.registerListeners(source);
		signalViewer.registerListeners(source);
		viewModelInputProvider.registerListeners(source);
	}
	
	/**
	 * Call init on every ui element
	 */
	@Override
	public void init() {
		//init the viewers (clears the viewers or sets an input)
		plotViewer.init();
		variablesViewer.init();
		signalViewer.init();
		viewModelInputProvider.init();
	}
	
	@Override
	public void setFocus() {
		// do nothing here...
	}
	
	@Override
	public void dispose()
	{
		// The listener is removed first so no lock event reaches viewers that are being disposed.
		eventService.removeBatchListener(lockEventListener);
		
		super.dispose();
		
		//disposes the viewers
		if(plotViewer != null)
		{
			plotViewer.dispose();
		}
		if(variablesViewer != null)
		{
			variablesViewer.dispose();
		}
		if(signalViewer != null)
		{
			signalViewer.dispose();
		}
	}

	/**
	 * {@inheritDoc}  
	 */
	@Override
	public ISelectionProvider getPlotSelectionProvider() {
		return plotViewer;
	}
	
	/**
	* {@inheritDoc}  
	*/
	@Override
	public ICheckable getVariablesCheckProvider() {
		return variablesViewer;
	}

	/**
	 * {@inheritDoc}  
	 */	
	@Override
	public ISelectionProvider getVariablesSelectionProvider() {
		return variablesViewer;
	}

	/**
	* {@inheritDoc}  
	*/
	@Override
	public ISelectionProvider getDocumentSelectionProvider() {
		return documentSelectionInterface;
	}
	
	/**
	* {@inheritDoc}  
	*/
	@Override
	public ISelectionProvider getTestItemSelectionProvider() {
		return testItemSelectionInterface;
	}
	
	/**
	 * Finds and returns the view part for the given view id within the active window and active page. 
	 * @param viewId the id of the wanted view part
	 * @return the {@link IViewPart} or null if no active {@link IWorkbenchWindow} or no active {@link IWorkbenchPage} is available or a view with the given id doesn't exist.
	 */
	protected IViewPart getViewPart(String viewId) 
	{
		// Each lookup step may return null; the method then returns null instead of failing.
		IWorkbenchWindow activeWindow = getSite().getWorkbenchWindow();
		if(activeWindow == null)
			return null;
		
		IWorkbenchPage activePage = activeWindow.getActivePage();
		if(activePage == null)
			return null;
		
		return activePage.findView(viewId);

	}

	/**
	 * Returns the {@link ISelectionProvider} of a view via the view id.<br>
	 * Searches the {@link IViewPart} and returns the corresponding {@link ISelectionProvider}
	 * @param viewId the id of the given view
	 * @return the {@link ISelectionProvider} of the view or null if the view wasn't found
	 */
	protected ISelectionProvider getSelectionProvider(String viewId) 
	{
		IViewPart view = getViewPart(viewId);
		
		if(view == null)
			return null;
		
		IWorkbenchPartSite site = view.getSite();
		if(site == null)
			return null;
		
		return site.getSelectionProvider();
	}

	/**
	 * {@inheritDoc}  
	 */
	@Override
	public IViewModelInputProvider getViewModelInputProvider() {
		return viewModelInputProvider;
	}

	/**
	 * {@inheritDoc}  
	 */
	@Override
	public IRefreshable getSignalViewer() {
		return signalViewer;
	}

	/**
	 * {@inheritDoc}  
	 */
	@Override
	public IRefreshable getPlotViewer() {
		return plotViewer;
	}

	/**
	 * {@inheritDoc}  
	 */
	@Override
	public IRefreshable getVariablesViewer() {
		return variablesViewer;
	}
	
	/**
	 * Creates the drag drop support for the {@link PlotView}.
	 */
	protected void createDragDropSupport() 
	{
		// Only move operations with plain text are supported, for the variable lists, the plot
		// list and the view area.
		int operations = DND.DROP_MOVE;
		Transfer[] transferTypes = new Transfer[] { TextTransfer.getInstance() };
		
		variablesViewer.getViewer().addDragSupport(operations, transferTypes, new VariablesDragSourceAdapter());
				
		variablesViewer.getViewer().addDropSupport(operations, transferTypes, new VariablesDropTargetAdapter(viewModelInputProvider, getPlotSelectionProvider(), plotViewer));
		
		plotViewer.getViewer().addDropSupport(operations, transferTypes , new PlotDropTargetAdapter(viewModelInputProvider, getPlotSelectionProvider(), plotViewer));
		
		// Catches drops on the view background outside the two list viewers.
		DropTarget dropTarget = new DropTarget(parent, operations);
		dropTarget.setTransfer(transferTypes );
		dropTarget.addDropListener(new ViewDropTargetAdapter(viewModelInputProvider, getPlotSelectionProvider(), plotViewer)); 
	}
	
	TessySaveService saveService;
	TessySaveRequestListener saveListener;
	
	public void setModified(boolean dirty)
	{
		// The save service is told first; the title then shows a leading star while there are
		// unsaved changes.
		saveService.setDirty(saveListener, dirty);
		
		if(dirty)
		{
			setPartName("*Plots");
		}
		else
		{
			setPartName("Plots");
		}
	}
	
	protected void createSaveService()
	{
		// Fails if the save service is not registered, since require is used instead of an
		// optional lookup.
		saveService = Services.require(TessySaveService.class);
		
		saveListener = new TessySaveRequestListener() {
			
			@Override
			public String getName() {
				return "Plots";
			}
			
			@Override
			public List<String> getTags() {
				// Tags the listener with the document tree view id, linking the save request to
				// that view.
				return Arrays.asList("com.obbebex.tessy.views.DocumentTreeView");
			}
			
			@Override
			public void saveRequested() throws TessySaveException {
				// Stays null unless the document tree selection is a test object, so the save
				// helper gets a name only in that case.
				String testObjectname = null;
				
				if(selectedObject instanceof TestObject)
				{
					testObjectname = selectedObject.getName();
				}
				
				SaveHelper.getInstance().saveChanges(testObjectname);
			}
		};
		saveService.registerSaveListener(saveListener, this);
	}
	
	/** The object selected in the document tree view; its name is used when saving the changes */
	private TessyObject<?> selectedObject;
	
	private final EventService eventService = Services.require(EventService.class);
	private final EventHandler lockEventListener = new LockEventListener();
	
	/**
	 * Re-initializes the plot viewer when the object selected in the document tree gets a lock
	 * event, so the plots reflect its new lock state.
	 */
	private class LockEventListener extends EventHandler {
		@Override
		protected void handleInUIThread(EventBatch batch) {
			if (batch.hasEvents(selectedObject, TessyEvent.LOCK)) {
				plotViewer.init();
			}
		}
	}
	
	@Override
	public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter) {
		if(adapter == IPropertySheetPage.class) {
			// Created lazily on the first request and reused afterwards, so the view has one
			// property sheet page.
			if(sheetPage == null)
				sheetPage = new TabbedPropertySheetPage(this);
			return sheetPage;
		}
		return super.getAdapter(adapter);
	}

	@Override
	public String getContributorId() {
		// The tabbed property contributions are looked up under this view's id.
		return getSite().getId();
	}
	
	/**
	 * {@inheritDoc}  
	 */
	@Override
    public void selectionChanged(IWorkbenchPart part, ISelection selection) 
	{
		// Stays null when the selection holds no TessyObject.
		selectedObject = UI.getSelectedElement(selection, TessyObject.class);		
    }
	
	/**
	 * Refreshes the given plot object in the plot viewer.
	 * @param plotObject the plot object to refresh
	 */
	public void refresh(PlotObject plotObject)
	{
		// A null plot is ignored; otherwise it is refreshed and then selected again so the
		// selection listeners react to the updated object.
		if (plotObject == null)
		{
			return;
		}
		plotViewer.getViewer().refresh(plotObject);
		plotViewer.setSelection(new StructuredSelection(plotObject));
	}
}
