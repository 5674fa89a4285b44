/*
 * Shows the plots of the current test object in a single-selection table with a context menu for
 * creating and deleting plots, and starts loading plot data when a plot is selected. The
 * constructor builds the widgets and menu; registerListeners must run before init, because it
 * stores the input provider, the selection providers and the signal and variables viewers that
 * loadInput, selectionChanged and dispose use. Document selection changes and interface or
 * evaluation events reload the table input, while selecting a plot cancels any running load job
 * and schedules a new one.
 */
package com.obbebex.tessy.views.plot.viewer.plot;

import com.obbebex.event.api.EventBatch;
import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventService;
import com.obbebex.event.api.EventType;
import com.obbebex.event.util.EventFilterBuilder;
import com.obbebex.tessy.idb.api.plots.Plot;
import com.obbebex.tessy.idb.api.plots.PlotMode;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.views.plot.dialogs.NewPlotDialog;
import com.obbebex.tessy.views.plot.helper.internal.LoadJobHelper;
import com.obbebex.tessy.views.plot.helper.internal.PlotFactory;
import com.obbebex.tessy.views.plot.helper.internal.SaveHelper;
import com.obbebex.tessy.views.plot.helper.internal.SelectionHelper;
import com.obbebex.tessy.views.plot.model.PlotObject;
import com.obbebex.tessy.views.plot.model.TreeObject;
import com.obbebex.tessy.views.plot.model.TreeRoot;
import com.obbebex.tessy.views.plot.viewer.api.IRefreshable;
import com.obbebex.tessy.views.plot.viewer.api.IViewHandler;
import com.obbebex.tessy.views.plot.viewer.api.IViewModelInputProvider;
import com.obbebex.tessy.views.plot.viewer.api.IViewProvider;
import com.obbebex.ui.commons.EventHandler;
import com.obbebex.ui.icons.common.Icon;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class PlotViewer extends Composite implements IViewHandler,ISelectionProvider, 
																		ISelectionChangedListener,KeyListener, MouseListener,IRefreshable
																		{

	
	protected TableViewer viewer;
	protected Composite parent;
	protected TreeRoot input;

	protected Menu menu;
	protected IViewModelInputProvider viewModelInputProvider;
	protected ISelectionProvider documentSelectionProvider;
	protected ISelectionProvider testItemSelectionProvider;
	protected IRefreshable signalViewer;
	protected IRefreshable variablesViewer;
	
	/**
	 * create must run before createMenu, because createMenu attaches the popup menu to the table
	 * that create builds.
	 */
	public PlotViewer(Composite parent, int style) {
		super(parent, style);
		this.parent = parent;
		
		create();
		createMenu();
	}

	/**
	 * A bold header label sits above a table that fills the rest of the composite; the table's own
	 * selection changes come back to selectionChanged here, which drives data loading.
	 */
	protected void create(){
		setLayout(new GridLayout());

		Label headerLabel = new Label(this, SWT.NONE);
		headerLabel.setText("Plots");
		headerLabel.setFont(JFaceResources.getFontRegistry().getBold(headerLabel.getFont().toString()));
		headerLabel.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));

		viewer = new TableViewer(this, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		viewer.getTable().setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));
		viewer.setContentProvider(new PlotContentProvider());
		viewer.setLabelProvider(new PlotLabelProvider());
		viewer.addSelectionChangedListener(this);
		
		viewer.getTable().addKeyListener(this);
		viewer.getTable().addMouseListener(this);
	}
	
	@Override
	public void init() {
		loadInput(true);
	}
	
	/**
	 * A failing input provider is logged and treated as a null input.
	 */
	protected void loadInput(boolean forceLoad){
		TreeRoot root;
		try{
			root = viewModelInputProvider.getInput(forceLoad);	
		}catch(Exception e){
			e.printStackTrace();
			root = null;
		}
		// "New Plot" is disabled only if the input has no test object
		menu.getItem(0).setEnabled(root == null || root.getTestObject() != null);
		// The "New Plot" state is updated on every call, but the table input is replaced only when
		// the root differs by identity, so a cached root returned for forceLoad false leaves the
		// table and its selection untouched.
		if(root == input){
			return;
		}
		
		viewer.setInput(root);
		input = root;
	}

	/**
	 * The selection provider methods delegate to the table viewer, so outside listeners receive
	 * the table's own events and selections.
	 */
	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		viewer.addSelectionChangedListener(listener);
	}

	@Override
	public ISelection getSelection() {
		return viewer.getSelection();
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		viewer.removeSelectionChangedListener(listener);
	}

	@Override
	public void setSelection(ISelection selection) {
		viewer.setSelection(selection);
	}

	/**
	 * Document selection changes reload the input, test item selections may reselect the current
	 * plot, and the event filter passes only INTERFACE and EVALUATED events on TessyTreeItem
	 * objects. The providers are stored because dispose detaches from these same objects.
	 */
	@Override
	public void registerListeners(IViewProvider sel) {
		documentSelectionProvider = sel.getDocumentSelectionProvider();
		documentSelectionProvider.addSelectionChangedListener(documentSelectionListener);
		
		testItemSelectionProvider = sel.getTestItemSelectionProvider();
		testItemSelectionProvider.addSelectionChangedListener(testItemSelectionListener);
		EventFilter filter = new EventFilterBuilder()
		.types(TessyEvent.INTERFACE, TessyEvent.EVALUATED)
		.classes(TessyTreeItem.class)
		.build();
		eventService.addBatchListener(tessyEventListener, filter);
		
		viewModelInputProvider = sel.getViewModelInputProvider();
		
		signalViewer = sel.getSignalViewer();
		variablesViewer = sel.getVariablesViewer();
	}
	
	
	/**
	 * Cancels any running load first, so data for the previous document is not loaded, then
	 * reloads without forcing and lets the provider's cache decide whether the table changes.
	 */
	protected void handleDocumentSelection(){
		LoadJobHelper.getInstance().cancelLoadJob();
		loadInput(false);
	}
	
	/**
	 * Sets the current plot selection again so that selection listeners, selectionChanged among
	 * them, load it for the newly selected test item; nothing happens when no plot is selected,
	 * the plot has no Plot, or its mode is TC_PLOT.
	 */
	protected void handleTestItemSelection(){
		PlotObject obj = SelectionHelper.getSelectedPlot(this);
		if(obj == null){
			return;
		}
		Plot plot = obj.getPlot();
		if(plot == null){
			return;
		}
		PlotMode mode = plot.getMode();
		if(mode == PlotMode.TC_PLOT){
			return;
		}
		setSelection(new StructuredSelection(obj));
	}

	/**
	 * Order matters: the running job is cancelled and the table refreshed before the selection is
	 * checked, so even deselecting clears the old data. The load job receives the plot, the
	 * currently selected test item, both data viewers, this viewer and the test item provider.
	 */
	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		LoadJobHelper.getInstance().cancelLoadJob();
		
		PlotObject plotObject = SelectionHelper.getSelectedPlot(event.getSelectionProvider());
		// discard data view immediately
		refresh();
		if(plotObject == null){
			return;
		}

		TestItem<?> testItem = SelectionHelper.getSelectedTestItem(testItemSelectionProvider);
		
		LoadJobHelper.getInstance().executeLoadJob(plotObject, testItem, signalViewer, variablesViewer,this, testItemSelectionProvider);
		
	}

	/**
	 * The menu items are addressed by position, 0 for "New Plot" and 1 for "Delete", in loadInput
	 * and menuShown, so reordering them breaks their enabling. Both items start disabled, and
	 * menuShown recomputes them from the factory's read-only flag and the current selection each
	 * time the menu opens, which overrides what loadInput set for item 0.
	 */
	protected void createMenu() {
		menu = new Menu(parent.getShell(), SWT.POP_UP);
		viewer.getTable().setMenu(menu);

		MenuItem item;
		item = new MenuItem(menu, SWT.NONE);
		item.setText("New Plot");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleNewPlot();
			}
		});
		item.setImage(Icon.PLOT_CURVES_ADD.getImage());
		item.setEnabled(false);

		item = new MenuItem(menu, SWT.NONE);
		item.setText("Delete");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleDeletePlot();
			}
		});
		item.setImage(Icon.DELETE.getImage());
		item.setEnabled(false);
		PlotViewer plotViewer = this;
		menu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {				
				boolean canEdit = !PlotFactory.getInstance().isReadOnly();
				PlotObject PlotObject = SelectionHelper.getSelectedPlot(plotViewer);
				menu.getItem(0).setEnabled(canEdit);
				menu.getItem(1).setEnabled(canEdit && PlotObject != null);
			}
		});
	}

	/**
	 * The dialog works on the current input; on OK the table is refreshed to show the new plot,
	 * and selecting it starts loading its data through selectionChanged.
	 */
	protected void handleNewPlot() {
		NewPlotDialog dialog = new NewPlotDialog(parent.getShell(), input);
		// open dialog
		if (dialog.open() == dialog.OK) {
			viewer.refresh();
			viewer.setSelection(new StructuredSelection(dialog.getPlotObject()));
		}
	}

	/**
	 * The plot is removed from the database first, then from the model; the input is then marked
	 * modified and the table refreshed before a new selection is made.
	 */
	protected void handleDeletePlot() {
		PlotObject plotObject = SelectionHelper.getSelectedPlot(this);
		if (plotObject == null) {
			return;
		}

		// open dialog
		if (MessageDialog.openConfirm(getShell(), "Delete plot", "Do you really want to delete the selected plot?")) {
			// remove currently selected plot from database
			PlotFactory.getInstance().deletePlot(plotObject);
			// remove currently selected plot from model
			input.removeChild(plotObject);

			SaveHelper.getInstance().setModified(input);
			refresh();
			// select first plot if there any
			TreeObject[] plotObjects = input.getPlotObjects();
			if (input.getPlotObjects().length > 0) {
				// Deleting the only plot leaves zero plot objects, so no selection is set and the
				// table stays empty.
				setSelection(new StructuredSelection(plotObjects[0]));
			}
		}
	}

	public TableViewer getViewer() {
		return viewer;
	}

	@Override
	public void refresh() {
		viewer.refresh();
	}
	
	public void refresh(Object o) {
		viewer.refresh(o);
	}

	/**
	 * The Delete key takes the same confirmation path as the menu item, but every key is ignored
	 * while the factory reports read-only.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		if(PlotFactory.getInstance().isReadOnly()){
			return;
		}
		switch (e.keyCode ) {
		case SWT.DEL: {
			handleDeletePlot();
		}
			break;
			
		default: {
		}
			break;
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {}
	
	
	/**
	 * Detaches from the providers and the event service stored by registerListeners before the
	 * composite itself is disposed.
	 */
	@Override
	public void dispose() {
		documentSelectionProvider.removeSelectionChangedListener(documentSelectionListener);
		testItemSelectionProvider.removeSelectionChangedListener(testItemSelectionListener);
		eventService.removeBatchListener(tessyEventListener);
		
		super.dispose();
	}

	/**
	 * The anonymous listeners are held in fields so that dispose can remove these exact instances.
	 */
	protected ISelectionChangedListener documentSelectionListener = new ISelectionChangedListener() {
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			handleDocumentSelection();
		}
	};
	
	protected ISelectionChangedListener testItemSelectionListener = new ISelectionChangedListener() {
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			handleTestItemSelection();
		}
	};
	
	
	/**
	 * Resolved once per viewer, when its fields are initialised during construction.
	 */
	private final EventService eventService = Services.require(EventService.class);
	/**
	 * Reloads, forced, only when the batch has INTERFACE events for the current root's module or
	 * EVALUATED events for its test object; with no root both are null. The selection taken before
	 * the reload is set again afterwards.
	 */
	private final EventHandler tessyEventListener = new EventHandler() {
		@Override
		public void handleInUIThread(EventBatch batch)
		{
			TreeRoot root = viewModelInputProvider.getInput(false);
			Module mod = (root==null) ? null: root.getModule();
			TestObject tObj = (root==null) ? null: root.getTestObject();

			if (batch.hasEvents(mod,TessyEvent.INTERFACE)
					|| batch.hasEvents(tObj,TessyEvent.EVALUATED)) {
				ISelection oldSelection = getSelection();
				loadInput(true);
				setSelection(oldSelection);
			}
		}
	};
	
	/**
	 * Only button 1 counts; a click on an empty table area clears the selection, which through
	 * selectionChanged cancels loading and refreshes.
	 */
	@Override
	public void mouseDown(MouseEvent e) {
		if (e.button!=1) return;
		// if mouse-click without a table item below, deselect all
		if (viewer.getTable().getItem(new Point(e.x, e.y)) == null)
			setSelection(new StructuredSelection());
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
	}

	@Override
	public void mouseUp(MouseEvent arg0) {
	}

	
	/**
	 * The root last set by loadInput, which may be null.
	 */
	public TreeRoot getInput(){
		return input;
	}
}
