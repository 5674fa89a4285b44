/*
 * Shows interface-element test data as a tree: a fixed first column names the interface objects,
 * and each further virtual column shows one test step's values. The clicked column header, cell or
 * row becomes the active element, published through ISelectionProvider. doSetTestdataProvider
 * builds the columns and model from a provider object. A batch event listener (ModelUpdater) then
 * keeps the columns in step with created, deleted, changed and copied test items of the same test
 * object. Pointer targets are set either by dragging an interface object onto a pointer cell or
 * through the click mode of PointerTargetSelector, and both paths end in one undoable operation.
 * Highlight marks, listener sets and saved tree state live in fields shared by these paths, and
 * the control's dispose listener releases them.
 */
package com.obbebex.tessy.tde.view.testdata;

import com.obbebex.event.api.EventBatch;
import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventService;
import com.obbebex.event.util.EventFilterBuilder;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.tessy.cte.api.CteTestdataProvider;
import com.obbebex.tessy.cte.api.CteTreeNode;
import com.obbebex.tessy.cte.api.CteTreeNodeTestdataProvider;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFPointerBase;
import com.obbebex.tessy.model.common.api.GeneratorTestStep;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestRun;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.sce.api.TimeStep;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBDynamic;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBObjectFactory;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tde.view.testdata.commands.operations.SetPointerValueOperation;
import com.obbebex.tessy.tde.view.testdata.memento.TestdataMemento;
import com.obbebex.tessy.tde.view.testdata.model.TreeObject;
import com.obbebex.tessy.tde.view.testdata.model.TreeParent;
import com.obbebex.tessy.ui.commons.helper.ImageHelper;
import com.obbebex.tessy.ui.undo.api.TessyOperationService;
import com.obbebex.ui.commons.EventHandler;
import com.obbebex.ui.commons.UI;
import com.obbebex.ui.commons.api.VirtualColunmVisibilityListener;
import com.obbebex.ui.commons.view.ITEFilteredTree;
import com.obbebex.ui.commons.view.ITEFilteredTree.VirtualColumn;
import com.obbebex.ui.commons.view.ITEFilteredTreeCellLabelProvider;
import com.obbebex.ui.icons.common.Decorator;
import com.obbebex.ui.icons.common.Icon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.services.IEvaluationService;

/**
 * Implements ISelectionProvider over its own active element rather than the tree's row selection,
 * so listeners learn of header and cell clicks too; setSelection is a no-op and getSelection
 * reports only fActiveElement.
 */
public class MatrixViewer implements ISelectionProvider {

    /**
     * The object last given to doSetTestdataProvider: a TDBTestobject, CteTestdataProvider, other
     * TDBTestdataProvider or null. ModelUpdater only reacts to events while this is a
     * TDBTestobject.
     */
    Object fProvider;
    ITEFilteredTree fFilteredTree;
    
    /**
     * Set by setModel to the first child of the model root (inputs), with fOutputs as the second
     * child; each is null until a model has been set.
     */
    TreeParent fInputs;
    TreeParent fOutputs;
    /**
     * Children labelled "Dynamics" under the inputs and outputs nodes, or null when a model has
     * none. doSelectTestStep refills them from a test step's dynamic objects.
     */
    TreeParent fDynamicInputs;
    TreeParent fDynamicOutputs;
    
    /**
     * Test step of the most recently clicked virtual column, set by CellSelectionListener. While
     * non-null it takes precedence over fProvider in getTestdataProvider.
     */
    private TDBTestStep fSelectedTestStep;
    /**
     * One instance handles mouse-down, menu-detect and traverse events, and is also the column
     * selection listener of the filtered tree.
     */
    private CellSelectionListener fCellSelectionlistener = new CellSelectionListener();
    /**
     * Guarded by synchronizing on the set itself in add, remove and notify. Listeners are called
     * on the UI thread via asyncExec with a null event.
     */
    private Set<ModifyListener> fModifiyListeners = new HashSet<ModifyListener>();
    /**
     * Receives active-element changes and doubles as the ISelectionProvider listener set; it is
     * also synchronized on itself while iterated.
     */
    private Set<ISelectionChangedListener> fActiveElementListeners = new HashSet<ISelectionChangedListener>();
    /**
     * A TreeColumn after a header click, the focus ViewerCell after a cell click, the data of a
     * single selected row, or null. Written by notifyActiveElementListeners and
     * clearActiveElement.
     */
    private Object fActiveElement;
    
    // ==========================================================================
    // Drag & Drop Pointer mechanism
    PointerTargetSelector fPointerTargetSelector;
    /**
     * Both adapters register themselves on the tree control in their constructors; these fields
     * only keep references to them.
     */
    MyDragSourceAdapter fDragSourceAdapter;
    MyDropTargetAdapter fDropTargetAdapter;
    /**
     * Interface object captured at drag start. Drop and drag-over read this field instead of
     * parsing the transferred text, so the drag only completes meaningfully inside this viewer.
     */
    private TDBInterfaceObject fTDBDragObject;
    // ==========================================================================
    // Highlighting mechanism
    private TreeObject fMarkedTreeObject;
    /**
     * A mark is the pair of this test step and fMarkedTreeObject; isMarked and hasMarkedElement
     * treat it as set only when both are non-null.
     */
    private TDBTestStep fMarkedTestStep;
    // ==========================================================================
    private AbstractTreeViewer fViewer;
    /**
     * Resolved once at construction; the same service gets the ModelUpdater registration here and
     * the removal in the dispose listener.
     */
    private final EventService fEventService = Services.require(EventService.class);
    ModelUpdater fModelUpdater;
    /**
     * Holds saved tree state for test objects; setModel saves before switching input and restores
     * after, and load and save move it to and from a workbench memento.
     */
    private final TestdataMemento fMemento = new TestdataMemento();
    /**
     * The object whose tree state saveState writes; setModel sets it from the document tree
     * selection only after saving the state of the previous one.
     */
    private TessyObject<?> fTessyObject;
    /**
     * Registered in the constructor and detached by ModelUpdater for the length of a batch, so
     * column deletions made there do not clear the active element.
     */
    private final ColumnListener fColumnListener = new ColumnListener();
    // ==========================================================================
    private static final boolean fShowElementIds = Boolean.parseBoolean(System.getProperty("com.obbebex.tessy.viewer.testitem.show_ids", "false"));
    private static final String INITIAL_FILTER_TEXT = "Search for interface elements";
    /**
     * Property tester ids re-evaluated on every active-element change, so command enablement that
     * depends on the active element follows each click.
     */
    private static final String PROPERTY_IDS[] = new String[] {
        "com.obbebex.tessy.tde.canCopy",
        "com.obbebex.tessy.tde.canPaste",
        "com.obbebex.tessy.tde.canDelete",
        "com.obbebex.tessy.tde.showAllElements",
        "com.obbebex.tessy.tde.showElement",
        "com.obbebex.tessy.tde.showDefinedElements",
        "com.obbebex.tessy.tde.createDynamic",
        "com.obbebex.tessy.tde.deleteDynamic",
        "com.obbebex.tessy.tde.ignoreValue",
        "com.obbebex.tessy.tde.setPointerTarget"
    };
    
    /**
     * Setup order matters: the content provider is set before any column exists, and the fixed
     * column is created before dynamic real columns are triggered.
     */
    public MatrixViewer(final Composite parent) {
        
        this.fFilteredTree = new ITEFilteredTree(parent, SWT.FULL_SELECTION|SWT.BORDER|SWT.H_SCROLL|SWT.V_SCROLL, 
                SWT.LEFT, new PatternFilter(), true, 75, SWT.NONE);
        getViewer().setContentProvider(new ViewContentProvider());
        
        this.fFilteredTree.setColumSelectionListener(this.fCellSelectionlistener);
        // Column 0 is the fixed name column 300 pixels wide; virtual test step columns follow it,
        // which is why getTestdataProvider(ViewerCell) subtracts one from the visual index.
        this.fFilteredTree.createFixedColumn("", "", 300, new MatrixViewLabelProvider(), null);
        this.fFilteredTree.setOnlyFillable(true);
        this.fFilteredTree.triggerDynamicRealColumns();
                
        this.fFilteredTree.setColumnStyle(SWT.RIGHT);
        this.fFilteredTree.setRealColumnAlignment(SWT.RIGHT);
        this.fFilteredTree.setInitialText(INITIAL_FILTER_TEXT);
        
        // Enables per-cell tooltips from the label providers of the fixed and virtual columns.
        ColumnViewerToolTipSupport.enableFor(this.fFilteredTree.getViewer());
        
        // Add listener for column selection/desellection
        this.fFilteredTree.getViewer().getControl().addListener(SWT.MouseDown, this.fCellSelectionlistener);
        // All three events go to CellSelectionListener, which reads the tree state in a later UI
        // turn through asyncExec, after the tree has processed the event.
        this.fFilteredTree.getViewer().getTree().addListener(SWT.MenuDetect, this.fCellSelectionlistener);
        this.fFilteredTree.getViewer().getTree().addListener(SWT.Traverse, this.fCellSelectionlistener);
        
        // ==========================================================================
        // Drag & Drop Pointer mechanism
        this.fDragSourceAdapter = new MyDragSourceAdapter(getViewer());
        // The drag source and drop target are both on the same tree control, so dragging is meant
        // from a name row onto a pointer cell of the same viewer.
        this.fDropTargetAdapter = new MyDropTargetAdapter(getViewer());
        this.fPointerTargetSelector = new PointerTargetSelector(this.fFilteredTree.getViewer().getTree());
        // ==========================================================================
        this.fModelUpdater = new ModelUpdater();
        
        // Limits ModelUpdater to TestItem objects and to created, deleted, test data and copy test
        // data events; other events never reach handleInUIThread.
        final EventFilterBuilder builder = new EventFilterBuilder();
        
        final EventFilter filter = builder.types(CommonEvent.CREATED, CommonEvent.DELETED, TessyEvent.TESTDATA, TessyEvent.COPY_TESTDATA)
        .classes(TestItem.class).build();
        this.fEventService.addBatchListener(this.fModelUpdater, filter);
        
        // clear the highlighting marks if the active element changes
        addSelectionChangedListener(new ISelectionChangedListener() {
            
            @Override
            public void selectionChanged(final SelectionChangedEvent event) {
                
                // Runs for every active-element change, because this listener is in
                // fActiveElementListeners and is notified from notifyActiveElementListeners.
                clearMarked();
            }
        });
        
        // dereference old content
        this.fFilteredTree.getViewer().getControl().addDisposeListener(new DisposeListener() {
            
            @Override
            public void widgetDisposed(final DisposeEvent event) {
                
                // Drops every reference once the control is gone. The pointer selector is disposed
                // before being nulled so its cursors and part listener are released, and later
                // async runnables guard against the nulled fFilteredTree.
                MatrixViewer.this.fProvider = null;
                MatrixViewer.this.fFilteredTree = null;
                MatrixViewer.this.fInputs = null;
                MatrixViewer.this.fOutputs = null;
                MatrixViewer.this.fDynamicInputs = null;
                MatrixViewer.this.fDynamicOutputs = null;
                MatrixViewer.this.fSelectedTestStep = null;
                MatrixViewer.this.fCellSelectionlistener = null;
                MatrixViewer.this.fModifiyListeners = null;
                MatrixViewer.this.fActiveElementListeners = null;
                MatrixViewer.this.fActiveElement = null;
                // ==========================================================================
                // Drag & Drop Pointer mechanism
                MatrixViewer.this.fPointerTargetSelector.dispose();
                MatrixViewer.this.fPointerTargetSelector = null;
                MatrixViewer.this.fDragSourceAdapter = null;
                MatrixViewer.this.fDropTargetAdapter = null;
                MatrixViewer.this.fTDBDragObject = null;
                // ==========================================================================
                // Highlighting mechanism
                MatrixViewer.this.fMarkedTreeObject = null;
                MatrixViewer.this.fMarkedTestStep = null;
                // ==========================================================================
                
                MatrixViewer.this.fViewer = null;
                // ModelUpdater also removes itself if a batch still arrives after disposal, so
                // unregistering twice is harmless.
                MatrixViewer.this.fEventService.removeBatchListener(MatrixViewer.this.fModelUpdater);
                MatrixViewer.this.fModelUpdater = null;
            }
        });
        
        // filter keys that could damage the edit
        this.fFilteredTree.getViewer().getControl().addKeyListener(new KeyAdapter() {
            
            @Override
            public void keyPressed(final KeyEvent e) {
                
                // While a cell editor is open, every key press on the tree is vetoed with
                // doit=false, so tree navigation keys cannot move the selection under the editor.
                if(MatrixViewer.this.fFilteredTree.getViewer().isCellEditorActive()) {
                    
                    e.doit = false;
                }
            }
        });
        
        // From here on, scrolling virtual columns out of view clears a cell-type active element
        // through ColumnListener.
        this.fFilteredTree.addVirtualColunmVisibilityListener(this.fColumnListener);
    }
    
    public void setEnabled(final boolean value) {
        
        // Compares first so an unchanged state does not call setEnabled on the control again.
        if(getControl().getEnabled() != value) {
            getControl().setEnabled(value);
        }
    }
    
    public Object getActiveElement() {
        
        return this.fActiveElement;
    }
    
    /**
     * Clear the active Element if exists and fire a selection change event with null selection.
     */
    public void clearActiveElement() {
        
        // Clears fSelectedTestStep as well, so getTestdataProvider falls back to fProvider. The
        // refresh afterwards repaints cells that were drawn as selected.
        this.fActiveElement = null;
        this.fSelectedTestStep = null;
        this.fFilteredTree.getViewer().getTree().deselectAll();
        notifyActiveElementListeners(null);
        this.fFilteredTree.getViewer().refresh();
    }
    
    public void selectColumn(final TDBTestStep testStep) {
        
        // Empties the tree row selection before clearing the active element, leaving neither a
        // row, a column nor a cell selected.
        getViewer().setSelection(StructuredSelection.EMPTY);
        clearActiveElement();
    }
    
    public ITEFilteredTree getFilteredTree() {
        
        return this.fFilteredTree;
    }
    
    public void setPointerTarget(final TDBTestdataProvider tdb_testdata_provider, final TDBPointer tdb_pointer) {
        
        // Puts the viewer into click mode: the next valid left click on an interface object row
        // sets the pointer target.
        this.fPointerTargetSelector.enable(tdb_testdata_provider, tdb_pointer);
    }
    
    public List<TDBTestStep> getVisibleTestSteps() {
        
        // Keeps column order; columns whose label provider yields no TDBTestStep are skipped, and
        // CTE tree node providers are adapted by getTDBTestStep.
        final List<TDBTestStep> result = new ArrayList<TDBTestStep>();
        
        for(final ITEFilteredTree.VirtualColumn column : this.fFilteredTree.getVisibleVirtualColumns()) {
            
            final TDBTestStep tdb_teststep = getTDBTestStep(column);
            
            if(tdb_teststep != null) {
                result.add(tdb_teststep);
            }
        }
        
        return result;
    }
    
    /**
     * Add a modify listener that is called if the view content was modified.
     * 
     * @param listener
     *            to be added
     */
    public void addModifyListener(final ModifyListener listener) {
        
        synchronized(this.fModifiyListeners) {
            this.fModifiyListeners.add(listener);
        }
    }
    
    /**
     * Remove a modify listener that is called if the view content was modified.
     * 
     * @param listener
     *            to be removed
     */
    public void removeModifyListener(final ModifyListener listener) {
        
        synchronized(this.fModifiyListeners) {
            this.fModifiyListeners.remove(listener);
        }
    }
    
    /**
     * Reset columns to no more modified.
     */
    public void clearModified() {
        
        // Rebuilds each header from its test step. getName prefixes '*' only while the TDBTestStep
        // reports isModified, so headers lose the star once the steps report unmodified; this
        // method itself resets no flag.
        for(final ITEFilteredTree.VirtualColumn column : this.fFilteredTree.getVirtualColumns()) {
            
            final TDBTestStep testStep = getTDBTestStep(column);
            this.fFilteredTree.setHeaderText(column, getName(testStep));
            this.fFilteredTree.setHeaderImage(column, getImage(testStep));
        }
    }
    
    /**
     * Mark columns with modified content.<br>
     * This method will notify all subscribers via the ModifyListener interface.<br>
     */
    public void setModified() {

        // Headers are rebuilt synchronously, then the modify listeners are notified in a later UI
        // turn, each with a null event.
        for(final ITEFilteredTree.VirtualColumn column : this.fFilteredTree.getVirtualColumns()) {

            final TDBTestStep testStep = getTDBTestStep(column);
            this.fFilteredTree.setHeaderText(column, getName(testStep));
            this.fFilteredTree.setHeaderImage(column, getImage(testStep));
        }

        UI.asyncExec(this.fFilteredTree.getViewer().getControl(), new Runnable() {
            public void run() {

                synchronized (MatrixViewer.this.fModifiyListeners) {

                    for(ModifyListener listener : MatrixViewer.this.fModifiyListeners) {
                        listener.modifyText(null);
                    }
                }
            }
        });
    }
    
    /**
     * Mark the specified test step as modified.<br>
     * This method will notify all subscribers via the ModifyListener interface.<br>
     * 
     * @param teststep
     */
    private void setModified(final TestStep teststep) {
        
        // Runs later on the UI thread and refreshes only the first header whose TDBTestStep wraps
        // this exact TestStep instance, compared by identity.
        UI.asyncExec(this.fFilteredTree.getViewer().getControl(), new Runnable() {
            
            @Override
            public void run() {
                
                boolean notify_listeners = false;
                
                for(final ITEFilteredTree.VirtualColumn column : MatrixViewer.this.fFilteredTree.getVirtualColumns()) {
                    
                    final TDBTestStep tdb_teststep = getTDBTestStep(column);
                    if(tdb_teststep.getTestStep() == teststep) {
                        MatrixViewer.this.fFilteredTree.setHeaderText(column, getName(tdb_teststep));
                        MatrixViewer.this.fFilteredTree.setHeaderImage(column, getImage(tdb_teststep));
                        break;
                    }
                }
                
                if(notify_listeners) {
                    synchronized(MatrixViewer.this.fModifiyListeners) {
                        
                        for(final ModifyListener listener : MatrixViewer.this.fModifiyListeners) {
                            listener.modifyText(null);
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Scrolls the column header of specified test step to become visible.<br>
     * 
     * @param teststep to scroll visible
     */
    public void ensureVisible(final TestStep teststep) {
        
        // Public entry point; the scroll itself is deferred in doEnsureVisible.
        doEnsureVisible(teststep);
    }

    /**
     * Scroll the column of the given test step into view, unless it is already visible.
     */
    void doEnsureVisible(final TestStep teststep) {
        
        // Deferred because it is called while columns are being rebuilt. The runnable checks
        // fFilteredTree for null, since the viewer may be disposed by the time it runs.
        UI.asyncExec(this.fFilteredTree.getViewer().getControl(), new Runnable() {
            
            /**
             * Display the specified test step
             */
            @Override
            public void run() {
                
                // the viewer may already be disposed
                if(MatrixViewer.this.fFilteredTree == null) {
                    return;
                }
                // an already visible column needs no scrolling
                List<VirtualColumn> columns = MatrixViewer.this.fFilteredTree.getVisibleVirtualColumns();
                // Counts positions among all virtual columns, including hidden ones, so scrollTo
                // receives an absolute column index. For example, a step in the fifth virtual
                // column leads to scrollTo(4).
                int index = 0;
                for(final VirtualColumn column : columns) {
                    if(teststep.equals(getTestStep(column))) {
                        return;
                    }
                }

                //also visit non mapped columns
                columns = MatrixViewer.this.fFilteredTree.getVirtualColumns();
                for(final VirtualColumn column : columns) {
                    if(teststep.equals(getTestStep(column))) {
                        MatrixViewer.this.fFilteredTree.scrollTo(index);
                        return;
                    }
                    ++index;
                }
            }
        });
    }
    
    private void notifyActiveElementListeners(final Object object) {
        
        // Stored before anything else, so the property testers evaluated next, and the
        // getSelection calls they make, already see the new element.
        this.fActiveElement = object;
        
        final IEvaluationService evaluationService = UI.getService(IEvaluationService.class);
        
        for(final String id : PROPERTY_IDS) {
            
            evaluationService.requestEvaluation(id);
        }
        
        if(!this.fActiveElementListeners.isEmpty()) {
            
            // The event is built now with the element of this moment, so listeners run later by
            // asyncExec get this value even if fActiveElement changes again in between. A null
            // element becomes StructuredSelection.EMPTY.
            final SelectionChangedEvent event = new SelectionChangedEvent(this,
                    this.fActiveElement == null ? StructuredSelection.EMPTY : new StructuredSelection(this.fActiveElement));
            
            UI.asyncExec(this.fFilteredTree.getViewer().getControl(), new Runnable() {
                
                @Override
                public void run() {
                    
                    synchronized(MatrixViewer.this.fActiveElementListeners) {
                        
                        for(final ISelectionChangedListener listener : MatrixViewer.this.fActiveElementListeners) {
                            
                            listener.selectionChanged(event);
                        }
                    }
                }
            });
        }
        
        // Synchronizing the test item and test definition views is deferred as well and runs after
        // the listener runnable queued above.
        UI.asyncExec(this.fFilteredTree.getViewer().getControl(), new Runnable() {
            
            @Override
            public void run() {
                
                updateTestItemSelection();
            }
        });
    }
    
    private void updateTestItemSelection() {
        
        final IWorkbenchPage page = UI.getActivePage();
        
        // Acts only when the active page shows the test-data perspective; in any other perspective
        // the other views are left alone.
        if((null == page) || !page.getPerspective().getId().equals("com.obbebex.tessy.perspective.tde")) {
            return;
        }
        final Object testdataProvider = getTestdataProvider();
        
        // Only a column-selected test step or a single-step provider is a TDBTestStep; a whole
        // test object as provider leaves the other views unchanged.
        if(!(testdataProvider instanceof TDBTestStep)) {
            return;
        }
        
        // select the current test step in the test item view and the test definition view
        final String[] partIds = new String[] { "com.obbebex.tessy.views.TestItemView", "com.obbebex.tessy.perspective.tde.TestDefinitionView" };

        for(final String partId : partIds) {

            final ISelectionProvider selectionProvider = UI.getSelectionProvider(partId);

            if(null != selectionProvider) {

                final TestStep testStep = ((TDBTestStep)testdataProvider).getTestStep();
                final ISelection selection = new StructuredSelection(testStep);

                // Sets the selection only when it differs, so no selection event is sent back when
                // the views already show this test step.
                if(!selection.equals(selectionProvider.getSelection())) {

                    selectionProvider.setSelection(selection);
                }
            }
        }
    }
    
    /**
     * Get a matching node from interface description.
     * 
     * <p>
     * If the specified object does not exist in the viewer input, no matching node is returned.
     * 
     * @param tdb_object
     *            is the object to be searched within the viewer input
     * @return The matching node of interface description
     */
    private TreeObject objectToNode(final TDBObject tdb_object) {
        
        // Searches only a TreeParent input; with no input or any other input type the result is
        // null.
        final Object input = getViewer().getInput();
        if(input instanceof TreeParent) {
            return objectToNode((TreeParent)input, tdb_object);
        }
        return null;
    }
    
    /**
     * Get a matching node from interface description.
     * 
     * <p>
     * If the specified object does not exist in the specified root node, no matching node is returned.
     * 
     * @param node
     *            is the root node to be searched
     * @param tdb_object
     *            is the object to be searched within the specified node
     * @return The matching node of interface description
     */
    private TreeObject objectToNode(final TreeObject node, final TDBObject tdb_object) {
        
        // Depth-first search returning the first match in child order. A node matches when its
        // object equals the searched one, or when both are interface objects with the same type id
        // and qualified name, so another instance of the same element is also found.
        final TDBObject object = node.getObject();
        
        if(object != null) {
            
            if(object.equals(tdb_object)) {
                return node;
            }
            
            if(object instanceof TDBInterfaceObject && tdb_object instanceof TDBInterfaceObject) {
                final TDBInterfaceObject _object = (TDBInterfaceObject)object;
                final TDBInterfaceObject _tdb_object = (TDBInterfaceObject)tdb_object;
                if(_object.getTypeId() == _tdb_object.getTypeId() && _object.getQualifiedName().equals(_tdb_object.getQualifiedName())) {
                    return node;
                }
            }
        }
        
        if(node instanceof TreeParent) {
            
            final TreeParent parent = (TreeParent)node;
            
            if(parent.hasChildren()) {
                
                for(final TreeObject child : parent.getChildren()) {
                    
                    final TreeObject result = objectToNode(child, tdb_object);
                    
                    if(result != null) {
                        return result;
                    }
                }
                
                return null;
            }
        }
        
        return null;
    }
    
    public TestStep getTestStep(final ITEFilteredTree.VirtualColumn column) {
        
        // Returns null for columns whose provider is neither a TDBTestStep nor a CTE tree node
        // provider.
        final TDBTestStep tdb_teststep = getTDBTestStep(column);
        
        if(tdb_teststep != null) {
            return tdb_teststep.getTestStep();
        }
        
        return null;
    }
    
    public TDBTestStep getTDBTestStep(final ITEFilteredTree.VirtualColumn column) {
        
        // The column's test step is recovered from its label provider, because each virtual column
        // is created with a MatrixViewLabelProvider around its test data provider.
        final CellLabelProvider label_provider = column.getLabelProvider();
        
        if(label_provider instanceof MatrixViewLabelProvider) {
            
            final TDBTestdataProvider data_provider = ((MatrixViewLabelProvider)label_provider).getTestDataProvider();
            
            if(data_provider instanceof TDBTestStep) {
                return (TDBTestStep)data_provider;
            }else if (data_provider instanceof CteTreeNodeTestdataProvider) {
                return ((CteTreeNodeTestdataProvider)data_provider).adapt();
            }
        }
        
        return null;
    }
    
    public AbstractTreeViewer getViewer() {
        
        // Uses fViewer when set, otherwise the filtered tree's viewer, and returns null once the
        // control has been disposed.
        return this.fViewer == null ? this.fFilteredTree == null ? null : this.fFilteredTree.getViewer() : this.fViewer;
    }
    
    public Control getControl() {
        
        return this.fFilteredTree == null ? null : this.fFilteredTree.getViewer().getControl();
    }
    
    public Object getTestdataProvider() {
        
        // A clicked column's test step wins over the provider set through setTestdataProvider.
        if(this.fSelectedTestStep != null) {
            return this.fSelectedTestStep;
        }
        return this.fProvider;
    }
    
    public void setTestdataProvider(final TDBTestobject provider) {
        
        doSetTestdataProvider(provider);
    }
    
    public void setTestdataProvider(final Object provider) {
        
        doSetTestdataProvider(provider);
    }
    
    @SuppressWarnings("synthetic-access")
    public void doSetTestdataProvider(final Object provider) {
        
        // Traces every provider change on standard output.
        System.out.printf("MatrixViewer.doSetTestdataProvider(%s)\n", provider == null ? "null" : provider.toString());
        
        // Marks, the clicked column and the active element all belong to the previous provider, so
        // they are reset before the columns are cleared.
        clearMarked();
        
        this.fSelectedTestStep = null;
        this.fActiveElement = null;
        
        this.fFilteredTree.clearVirtualColumns();
        this.fProvider = provider;
        
        // The first matching branch wins, so a provider that is of several of these types takes
        // the earlier branch. Only null and TDBTestobject replace the tree model; the other two
        // branches keep the current input and add a single column.
        if(provider == null) {
            
            setModel(null);
            
        }else if(provider instanceof CteTestdataProvider) {
            
            createVirtualColumn((CteTestdataProvider)provider);
            
        }else if(provider instanceof TDBTestobject) {
            
            createVirtualColumns((TDBTestobject)provider);
            setModel(ViewModelBuilder.getModel((TDBTestobject)provider));
            
        }else if(provider instanceof TDBTestdataProvider) {
            
            createVirtualColumn((TDBTestdataProvider)provider);
        }
        
        // Recomputes the real columns after the virtual ones changed; the full label refresh
        // follows in a later UI turn once the new columns exist.
        this.fFilteredTree.triggerDynamicRealColumns();
        
        UI.asyncExec(this.fFilteredTree.getViewer().getControl(), new Runnable() {
            
            @Override
            public void run() {
                
                final TreeViewer viewer = MatrixViewer.this.fFilteredTree.getViewer();
                
                if(viewer != null) {
                    viewer.refresh(true);
                }
            }
        });
    }
    
    public Object getModel() {
        
        return getViewer().getInput();
    }
    
    public void setModel(final Object model) {
        
        // Traces every model change on standard output.
        System.out.printf("MatrixViewer.setModel(%s)\n", model == null ? "null" : model.toString());
        
        this.fInputs = null;
        this.fOutputs = null;
        this.fDynamicInputs = null;
        this.fDynamicOutputs = null;
        
        final TreeParent input;
        
        // A null or non-TreeParent model falls back to the default model, so the tree always gets
        // a root with input and output children.
        if(model == null || !(model instanceof TreeParent)) {
            
            input = ViewModelBuilder.getDefaultModel();
            
        }else {
            
            input = (TreeParent)model;
        }
        
        final TreeObject[] children = input.getChildren();
        
        // The root must have at least two children that are TreeParents, inputs first and outputs
        // second; a root with fewer children fails with an array index exception here.
        this.fInputs = (TreeParent)children[0];
        this.fOutputs = (TreeParent)children[1];
        
        for(final TreeObject child : this.fInputs.getChildren()) {
            
            // The dynamic subtrees are found by label; when there is no child labelled "Dynamics",
            // the field stays null and dynamic handling is skipped.
            if("Dynamics".equals(child.toString())) {
                
                this.fDynamicInputs = (TreeParent)child;
            }
        }

        for(final TreeObject child : this.fOutputs.getChildren()) {

            if("Dynamics".equals(child.toString())) {
                
                this.fDynamicOutputs = (TreeParent)child;
            }
        }

        final TessyObject<?> tessyObject;
        
        // With the default model no test object is tied to the tree, so restoreState below finds
        // nothing to restore.
        if(model instanceof TreeParent) {
            tessyObject = (TessyObject<?>)UI.getSelectedElement("com.obbebex.tessy.views.DocumentTreeView", TessyObject.class);
        }else {
            tessyObject = null;
        }
        
        // The state of the previous object is saved before fTessyObject is replaced; swapping
        // these two steps would store the old tree under the new object.
        saveState();
        
        this.fTessyObject = tessyObject;
        
        // Selection and expansion are cleared, and the input is first set to null, so the viewer
        // discards all old items even when the same root instance is set again.
        this.fFilteredTree.getViewer().setSelection(null);
        this.fFilteredTree.getViewer().collapseAll();
        this.fFilteredTree.getViewer().setInput(null);
        this.fFilteredTree.getViewer().setInput(input);

        // Restores the expansion state previously saved for the new test object, if one exists.
        restoreState();
        

        final TessyOperationService operationService = Services.require(TessyOperationService.class);
        // Undo history of the tde-view context is cleared, so undo cannot reach operations
        // recorded against the previous model.
        operationService.clearHistory(new String[] { "tde-view" });

        MatrixViewerHelper.loadHistory(this.fTessyObject);
    }
    
    public void selectTestStep(final TDBTestStep teststep) {
        
        // A null test step is ignored instead of clearing the dynamic subtrees.
        if(teststep != null) {
            doSelectTestStep(teststep);
        }
    }
    
    private void doSelectTestStep(final TDBTestStep teststep) {
        
        // Only works on a TreeParent input, as set by setModel.
        final Object input = getViewer().getInput();
        
        if(input == null || !(input instanceof TreeParent)) {
            return;
        }
        
        if(this.fDynamicInputs != null) {

            // Both the tree nodes and the children of the underlying TDBObject are cleared, then
            // refilled from the test step's IN dynamic objects, so nodes from the previously shown
            // step are not left behind.
            this.fDynamicInputs.removeAllChildren();

            final TDBObject tdb_object = this.fDynamicInputs.getObject();
            tdb_object.setChildren(null);

            for(final TDBObject i : teststep.getDynamicObjects(IFPass.IN)) {
                tdb_object.addChild(i);
            }
        }
        
        if(this.fDynamicOutputs != null) {
            
            this.fDynamicOutputs.removeAllChildren();
            
            final TDBObject tdb_object = this.fDynamicOutputs.getObject();
            tdb_object.setChildren(null);
            
            for(final TDBObject i : teststep.getDynamicObjects(IFPass.OUT)) {
                tdb_object.addChild(i);
            }
        }
        
        // Expands each Dynamics subtree one level so the step's dynamic objects are shown right
        // away.
        getViewer().expandToLevel(this.fDynamicInputs, 1);
        getViewer().expandToLevel(this.fDynamicOutputs, 1);
    }
    
    private void createVirtualColumns(final TDBTestobject testdata_provider) {
        
        // Five parallel lists with one entry per column at the same index, handed over to
        // createVirtualColumns in a single call.
        final List<String> nameList = new ArrayList<String>();
        final List<Image> imageList = new ArrayList<Image>();
        final List<String> toolTipList = new ArrayList<String>();
        final List<ITEFilteredTreeCellLabelProvider> labelProviderList = new ArrayList<ITEFilteredTreeCellLabelProvider>();
        final List<EditingSupport> editingSupportList = new ArrayList<EditingSupport>();

        final boolean failedTestStepsOnly = MatrixViewerHelper.isFailedTestStepsOnly(testdata_provider.getTestObject());

        final boolean failedTestCasesOnly = MatrixViewerHelper.isFailedTestCasesOnly(testdata_provider.getTestObject());
        
        for(final TestItem<?> i : testdata_provider.getTestObject().getTestCaseList()) {
            
            if(i instanceof TestCase) {
                
                final TestCase testcase = (TestCase)i; 
                
                // When either failed-only flag is set, only failed test cases are taken; with the
                // test-step flag set, passed steps inside a failed case are skipped as well.
                if ((!failedTestStepsOnly && !failedTestCasesOnly) || (MatrixViewerHelper.isFailed(i))) {
                    
                    // A master test case first gets a column for its generator test step, then one
                    // per test step. For example, master case 2 with steps 2.1 and 2.2 yields
                    // headers "2", "2.1" and "2.2".
                    if(testcase.getTestItemType().contains(TestItemType.MASTER)) {
                        
                        final TestStep teststep = testcase.getGeneratorTestStep();
                        
                        // Each column gets its own data provider taken from the test object, which
                        // later identifies the column in getTDBTestStep and getTestStepDescriptor.
                        final TDBTestdataProvider data_provider = testdata_provider.getTestStep(teststep);

                        final ITEFilteredTreeCellLabelProvider provider = new MatrixViewLabelProvider(data_provider);
                        final MatrixViewEditingSupport editing_support = new MatrixViewEditingSupport(this, data_provider);
                        final String name = getName(teststep);
                        final Image image = getImage(teststep);
                        final String tooltip = getTooltip(teststep);
                        
                        nameList.add(name);
                        imageList.add(image);
                        toolTipList.add(tooltip);
                        labelProviderList.add(provider);
                        editingSupportList.add(editing_support);
                    }

                    for(final TestStep j : testcase.getTestStepList()) {

                        if (failedTestStepsOnly && !MatrixViewerHelper.isFailed(j)) {
                            continue;
                        }

                        final TDBTestdataProvider data_provider = testdata_provider.getTestStep(j);

                        final ITEFilteredTreeCellLabelProvider provider = new MatrixViewLabelProvider(data_provider);
                        final MatrixViewEditingSupport editing_support = new MatrixViewEditingSupport(this, data_provider);
                        final String name = getName(j);
                        final Image image = getImage(j);
                        final String tooltip = getTooltip(j);

                        nameList.add(name);
                        imageList.add(image);
                        toolTipList.add(tooltip);
                        labelProviderList.add(provider);
                        editingSupportList.add(editing_support);
                    }
                }
            }
        }
        
        this.fFilteredTree.createVirtualColumns(nameList, imageList, toolTipList, labelProviderList, editingSupportList);
    }
    
    private void createVirtualColumn(final TDBTestdataProvider testdata_provider) {
        
        // Gets the name and tooltip "Teststep" unless the provider is a TDBTestStep, in which case
        // getName supplies both.
        final ITEFilteredTreeCellLabelProvider provider = new MatrixViewLabelProvider(testdata_provider);
        final MatrixViewEditingSupport editing_support = new MatrixViewEditingSupport(this, testdata_provider);
        String name = "Teststep";
        final Image image = getImage(testdata_provider);
        String tooltip = "Teststep";
        
        if(testdata_provider instanceof TDBTestStep) {
            
            name = getName(testdata_provider);
            tooltip = getName(testdata_provider);
        }
        
        this.fFilteredTree.createVirtualColumn(name, image, tooltip, provider, editing_support);
    }
    
    private void createVirtualColumn(final CteTestdataProvider testdata_provider) {
        
        // The CTE provider's name serves as both header text and tooltip; getImage gives no image
        // for CTE providers.
        final ITEFilteredTreeCellLabelProvider provider = new MatrixViewLabelProvider(testdata_provider);
        final MatrixViewEditingSupport editing_support = new MatrixViewEditingSupport(this, testdata_provider);
        final String name = testdata_provider.getName();
        final Image image = getImage(testdata_provider);
        
        this.fFilteredTree.createVirtualColumn(name, image, name, provider, editing_support);
    }
    
    /**
     * Turns raw tree events into the active element: a header click selects a column, a cell click
     * selects the focus cell, anything else selects the single selected row.
     */
    private class CellSelectionListener implements Listener {
        
        /**
         * The ctor
         */
        public CellSelectionListener() {
        }
        
        /**
         * Handle the cell selection event.
         * 
         */
        @Override
        public void handleEvent(final Event event) {
            
            // Deferred so the tree and the filtered tree have processed the event and report the
            // new selection and focus cell.
            UI.asyncExec(MatrixViewer.this.fFilteredTree.getViewer().getControl(), new Runnable() {
                
                @Override
                public void run() {
                    
                    Widget widget;
                    int index;
                    Object active = null;
                    
                    // Some events carry their target in item rather than widget, so the widget
                    // falls back to event.item.
                    widget = (event.widget == null) ? event.item : event.widget;
                    index = -1;
                    
                    // A context-menu request only traces a header hit to standard output and
                    // returns, leaving the active element unchanged. The header test checks that y
                    // lies within the header height from the top of the client area.
                    if(event.type == SWT.MenuDetect) {

                        if(widget instanceof Tree) {

                            final Tree tree = (Tree)widget;
                            final Point point = tree.toControl(event.x, event.y);

                            final Rectangle clientArea = tree.getClientArea();
                            final boolean header = clientArea.y <= point.y && point.y < (clientArea.y + tree.getHeaderHeight());

                            if(header) {

                                final Item item = tree.getItem(point);
                                
                                if(item != null) {
                                    System.out.printf("On Header@%s\n", item.toString());
                                }
                            }
                        }

                        return;
                    }
                    
                    if(widget instanceof TreeColumn) {
                        
                        // A header click makes the TreeColumn itself the active element and maps
                        // it to its virtual column index.
                        index = MatrixViewer.this.fFilteredTree.getVirtualColumnIndex((TreeColumn)widget);
                        active = widget;
                        
                        // deselect cell selection to prevent showing both selections
                        MatrixViewer.this.fFilteredTree.getViewer().getTree().deselectAll();
                    }else {
                        
                        // A cell click uses the filtered tree's selected virtual column; -1 means
                        // the fixed name column or no column.
                        index = MatrixViewer.this.fFilteredTree.getSelectedVirtualColumnIndex();
                        
                        if(-1 != index) {
                            active = MatrixViewer.this.fFilteredTree.getFocusCell();
                        }
                    }
                    
                    // Outside any virtual column the clicked column's test step is forgotten, and
                    // the row becomes active only when exactly one row is selected; zero or
                    // several rows give null.
                    if(-1 == index) {

                        if(MatrixViewer.this.fSelectedTestStep != null) {
                            MatrixViewer.this.fSelectedTestStep = null;
                        }

                        final TreeItem[] selection = MatrixViewer.this.fFilteredTree.getViewer().getTree().getSelection();

                        if(selection != null && selection.length == 1) {
                            active = selection[0].getData();
                        }
                    }else {
                        setSelectedTestStep(index);
                    }
                    
                    // Compared by identity, so clicking the same cell again sends no notification.
                    if(active != MatrixViewer.this.fActiveElement) {
                        
                        notifyActiveElementListeners(active);
                        
                        // notifyActiveElementListeners has already stored active in fActiveElement
                        // when this condition is evaluated.
                        if(active == null || (MatrixViewer.this.fActiveElement != null) && active.getClass().equals(MatrixViewer.this.fActiveElement.getClass())) {
                            
                            UI.asyncExec(MatrixViewer.this.fFilteredTree.getViewer().getControl(), new Runnable() {
                                
                                @Override
                                public void run() {
                                    
                                    MatrixViewer.this.fFilteredTree.getViewer().refresh();
                                }
                            });
                        }
                    }
                }
            });
        }
        
        /**
         * Only a TDBTestStep provider changes the selected test step; a column backed by another
         * provider type leaves the previous value in place.
         */
        private void setSelectedTestStep(final int index) {
            
            TDBTestStep teststep = null;
            final VirtualColumn column = MatrixViewer.this.fFilteredTree.getVirtualColumn(index);
            
            if(column != null) {
                
                // Assumes each virtual column carries a MatrixViewLabelProvider, as every column
                // creation in this class does.
                final TDBTestdataProvider provider = ((MatrixViewLabelProvider)column.getLabelProvider()).getTestDataProvider();
                
                if(provider instanceof TDBTestStep) {
                    teststep = (TDBTestStep)provider;
                }
            }
            
            if(teststep != null && teststep != MatrixViewer.this.fSelectedTestStep) {
                MatrixViewer.this.fSelectedTestStep = teststep;
            }
        }
    }
    
    /**
     * Scroll the matrix viewer to the specified test step number.
     * 
     * <p>The scrolling takes place only if the specified value is in range.
     * 
     * @param index number of test step to be shown at the begin
     */
    public void scrollTo(final int index) {
        
        // Out-of-range indexes are ignored. With five virtual columns, 0 to 4 scroll and -1 or 5
        // do nothing.
        if(index > -1 && index < this.fFilteredTree.getVirtualColumns().size()) {
            
            this.fFilteredTree.scrollTo(index);
        }
    }
    
    /**
     * Add a selection change listener.
     * 
     * @param listener to be added
     */
    public void addSelectionChangedListener(final ISelectionChangedListener listener) {
        
        // Listeners added here are notified of active-element changes, not of tree row selection
        // changes.
        synchronized(this.fActiveElementListeners) {
            this.fActiveElementListeners.add(listener);
        }
    }
    
    /**
     * Do nothing, because active element will automatically set by cell clicks.
     *
     */
    @Override
    public void setSelection(final ISelection selection) {
    }
    
    /**
     * Get the active element.
     * 
     *           
     */
    @Override
    public ISelection getSelection() {
        
        // With no active element an anonymous always-empty ISelection is returned rather than
        // StructuredSelection.EMPTY, so callers must check isEmpty before casting to
        // IStructuredSelection.
        if(this.fActiveElement == null) {
            
            return new ISelection() {
                
                @Override
                public boolean isEmpty() {
                    return true;
                }
            };
        }
        
        return new StructuredSelection(this.fActiveElement);
    }
    
    /**
     * Remove a selection change listener.
     * 
     * @param listener to be removed
     */
    public void removeSelectionChangedListener(final ISelectionChangedListener listener) {
        
        synchronized(this.fActiveElementListeners) {
            this.fActiveElementListeners.remove(listener);
        }
    }

    /**
     * Clear all highlighting marks.
     * 
     */
    public void clearMarked() {

        // Only a complete mark is cleared; a half-set pair counts as no mark.
        if(this.fMarkedTreeObject == null || this.fMarkedTestStep == null) {
            return;
        }

        // Fields are cleared before the update, so the label provider, asking isMarked while
        // repainting, draws the row unmarked.
        final TreeObject treeObject = this.fMarkedTreeObject;
        
        this.fMarkedTreeObject = null;
        this.fMarkedTestStep = null;

        getViewer().update(treeObject, null);
    }

    public boolean isMarked(final TreeObject treeObject, final TDBTestStep testStep) {

        if(this.fMarkedTreeObject == null || this.fMarkedTestStep == null) {
            return false; 
        }

        // Both keys are compared by identity, so an equal but different TreeObject or test step is
        // not marked.
        if((treeObject == this.fMarkedTreeObject) && (testStep == this.fMarkedTestStep)) {
            return true; 
        }

        return false;
    }
    
    /**
     * Mark a given TDB test step for highlighting.
     * 
     * <p>A mark is ignored if one of the keys is null.
     * 
     * @param testStep
     *            can be null which means ignoring the marking
     */
    public void setMarked(final TreeObject treeObject, final TDBTestStep testStep) {

        // Setting the same pair again does nothing, which avoids a needless repaint.
        if(treeObject == this.fMarkedTreeObject && testStep == this.fMarkedTestStep) {
            return;
        }

        clearMarked();
        
        // A null key only clears the old mark, which makes setMarked(null, null) another way to
        // clear.
        if(treeObject == null || testStep == null) {
            return;
        }
        
        this.fMarkedTreeObject = treeObject;
        this.fMarkedTestStep = testStep;
        
        // Only the marked row is repainted, not the whole tree.
        getViewer().update(this.fMarkedTreeObject, null);
    }
    
    /**
     * Get the currently marked tree object, or null if nothing is marked.
     * 
     * 
     */
    public TreeObject getMarkedTreeObject() {
        
        return this.fMarkedTreeObject;
    }
    
    /**
     * Get the currently marked test step object, or null if nothing is marked.
     * 
     * 
     */
    public TDBTestStep getMarkedTestStep() {
        
        return this.fMarkedTestStep;
    }
    
    /**
     * Check if marks are set.
     * 
     * 
     */
    public boolean hasMarkedElement() {
        
        return (this.fMarkedTestStep != null) && (this.fMarkedTreeObject != null);
    }
    
    // =======================
    // Drag & Drop Pointer mechanism
    // =======================

    private class MyDragSourceAdapter extends DragSourceAdapter {

        /**
         * Offers move operations with plain text on the tree control.
         */
        MyDragSourceAdapter(final Viewer viewer) {

            final DragSource source = new DragSource(viewer.getControl(), DND.DROP_MOVE);
            source.setTransfer(new Transfer[] { TextTransfer.getInstance() });
            source.addDragListener(this);
        }

        /**
         * Only a drag from a single selected row holding an interface object may start; otherwise
         * doit is false and the drag is cancelled. The object is remembered for the drop.
         */
        @Override
        public void dragStart(final DragSourceEvent event) {
            final DragSource source = (DragSource)event.getSource();
            final Tree tree = (Tree)source.getControl();
            MatrixViewer.this.fTDBDragObject = getObject(tree);
            event.doit = (fTDBDragObject != null);
        }

        /**
         * Fills the text as data type, name and type id separated by colons. A dynamic object's
         * qualified name loses everything up to its first dot, so "a.b.c" becomes "b.c".
         */
        @Override
        public void dragSetData(final DragSourceEvent event) {
            final DragSource source = (DragSource)event.getSource();
            final Tree tree = (Tree)source.getControl();
            final TDBInterfaceObject tdb_object = getObject(tree);
            
            if(tdb_object != null) {
                
                final String data_type = tdb_object.getDataType().toString();
                String name = tdb_object.getQualifiedName();
                final long id = tdb_object.getTypeId();
                
                if(tdb_object.isDynamicObject()) {
                    name = name.substring(name.indexOf('.') + 1);
                }
                event.data = String.format("%s:%s:%d", data_type, name, id);
            }
        }

        /**
         * Returns null for zero or several selected rows and for rows whose object is not an
         * interface object.
         */
        private TDBInterfaceObject getObject(final Tree tree) {
            
            final TreeItem[] items = tree.getSelection();
            
            if(1 == items.length) {
                
                final Object object = items[0].getData();

                if(object instanceof TreeObject) {
                    
                    final TDBObject tdb_object = ((TreeObject)object).getObject();
                    
                    if(tdb_object instanceof TDBInterfaceObject) {
                        return (TDBInterfaceObject)tdb_object;
                    }
                }
            }

            return null;
        }
    }
    
    private class MyDropTargetAdapter extends DropTargetAdapter {

        /**
         * Accepts the same move and text transfer as the drag source, so drags from this tree can
         * drop on it.
         */
        MyDropTargetAdapter(final Viewer viewer) {

            final DropTarget target = new DropTarget(viewer.getControl(), DND.DROP_MOVE);
            target.setTransfer(new Transfer[] { TextTransfer.getInstance() });
            target.addDropListener(this);
        }

        /**
         * The drop location is turned into the cell below it; the cell's column gives the test
         * data provider and its row the pointer to change.
         */
        @Override
        public void drop(final DropTargetEvent event) {

            final DropTarget target = (DropTarget)event.getSource();
            final Tree tree = (Tree)target.getControl();
            final Point point = tree.toControl(event.x, event.y);
            final AbstractTreeViewer viewer = getViewer();
            
            final ViewerCell cell = viewer.getCell(point);
            final TDBTestdataProvider tdb_provider = getTestdataProvider(cell);
            
            if(tdb_provider != null) {
                
                final TDBPointer tdb_source = getPointerObject(cell);
                
                final Object dragObject = getDragObject(event);
                
                if(tdb_source != null && dragObject != null && tdb_provider != null) {
                    
                    // The remembered drag object is used, not the transferred text.
                    TDBInterfaceObject tdb_target = (TDBInterfaceObject)dragObject; 
                    
                    // is it a dynamic object or an interface object ?
                    if(!tdb_target.isDynamicObject()) {
                        // create a pointer target for the interface object
                        tdb_target = TDBObjectFactory.createPointerTarget(tdb_target);
                    }
                    
                    // A non-dynamic interface object is first wrapped into a pointer target by the
                    // factory; dynamic objects are used as they are.
                    setPointerTarget(tdb_provider, tdb_source, tdb_target);
                }
            }
        }

        /**
         * Every move starts as rejected and is accepted only when the row under the cursor is an
         * editable pointer, an array element counting as its array type, and the dragged object is
         * a valid target for that pointer.
         */
        @Override
        public void dragOver(final DropTargetEvent event) {

            final DropTarget target = (DropTarget)event.getSource();
            final ViewerCell cell = getViewerCell(target.getControl(), event.x, event.y);
            final TDBTestdataProvider tdb_provider = getTestdataProvider(cell);
            
            event.feedback = DND.FEEDBACK_NONE;
            event.detail = DND.DROP_NONE;
            
            if(tdb_provider != null && event.item instanceof TreeItem) {
                
                TDBInterfaceObject tdb_object = getObject((TreeItem)event.item);
                
                if(tdb_object instanceof TDBArrayElement) {
                    tdb_object = ((TDBArrayElement)tdb_object).getArrayType();
                }
                
                if((tdb_object instanceof TDBPointer) && MatrixViewerHelper.canEdit(tdb_provider, tdb_object)) {
                    
                    // Validity is decided by the interface layer's validTarget, the same check
                    // PointerTargetSelector uses for click mode.
                    final TDBInterfaceObject tdb_target = getDragObject(event);
                    
                    if(tdb_target != null) {
                        
                        final IFPointerBase interfaceObject = (IFPointerBase)tdb_object.getInterfaceObject();
                        final IFObject if_target = tdb_target.getInterfaceObject();
                        
                        if((interfaceObject instanceof IFPointerBase) && if_target.validTarget(interfaceObject, false)) {
                            event.feedback = DND.FEEDBACK_SELECT;
                            event.detail = DND.DROP_MOVE;
                        }
                    }
                }
            }
        }
        
        /**
         * The event is not read; the object captured in dragStart is returned.
         */
        private TDBInterfaceObject getDragObject(final DropTargetEvent event) {

            return MatrixViewer.this.fTDBDragObject;
        }
    }
    
    /**
     * The point must be in tree control coordinates; the overloads below convert display
     * coordinates or build the point.
     */
    private ViewerCell getViewerCell(final Point point) {

        return getViewer().getCell(point);
    }

    private ViewerCell getViewerCell(final Control control, final int x, final int y) {
        
        return getViewerCell(control.toControl(x, y));
    }
    
    private ViewerCell getViewerCell(final int x, final int y) {

        return getViewerCell(new Point(x, y));
    }
    
    /**
     * Same lookup as the drag source's getObject, but for any given item; null items and rows
     * without interface objects give null.
     */
    private TDBInterfaceObject getObject(final TreeItem item) {
        
        if(item != null) {

            final Object object = item.getData();

            if(object instanceof TreeObject) {

                final TDBObject tdb_object = ((TreeObject)object).getObject();

                if(tdb_object instanceof TDBInterfaceObject) {
                    
                    return (TDBInterfaceObject)tdb_object;
                }
            }
        }

        return null;
    }
    
    /**
     * Uses the event coordinates without conversion, as the tree's own mouse events already report
     * them relative to the control.
     */
    private TDBObject getObject(final Event event) {

        return getObject(getViewerCell(event.x, event.y));
    }
    
    private TDBPointer getPointerObject(final ViewerCell cell) {
        
        // An array element of pointers counts as its array type, so the pointer check applies to
        // each element of a pointer array.
        TDBObject tdb_object = getObject(cell);

        if(tdb_object instanceof TDBArrayElement) {

            tdb_object = ((TDBArrayElement)tdb_object).getArrayType();
        }
        
        if(tdb_object instanceof TDBPointer) {

            return (TDBPointer)tdb_object;
        }
        
        return null;
    }
    
    /**
     * Returns the TDBObject of the cell's row, or null when the cell is null or its element is not
     * a TreeObject.
     */
    private TDBObject getObject(final ViewerCell cell) {

        if(cell != null) {

            final Object object = cell.getElement();

            if(object instanceof TreeObject) {

                return ((TreeObject)object).getObject();
            }
        }
        
        return null;
    }
    
    private TDBTestdataProvider getTestdataProvider(final ViewerCell cell) {

        if(cell != null) {

            // Visual index 0 is the fixed name column, so visible virtual column col - 1 is used.
            // A drop on visual column 3 maps to visible virtual column 2, and column 0 gives no
            // provider.
            final int col = cell.getVisualIndex();
            final VirtualColumn column = this.fFilteredTree.getVisibleColumn(col - 1);
    
            if(column != null) {
    
                final CellLabelProvider provider = column.getLabelProvider();
    
                if(provider instanceof MatrixViewLabelProvider) {
                    return ((MatrixViewLabelProvider)provider).getTestDataProvider();
                }
            }
        }
        
        return null;
    }
    
    /**
     * Creates a dynamic object of the given name and size for a pointer, or a pointer array
     * element, through the test object, and adds its input and output halves under the Dynamics
     * subtrees. Other object types are ignored.
     */
    public void addDynamicObject(final TreeObject tree_object, final TDBInterfaceObject tdb_object, final String name, final int size) {
        
        final TreeViewer viewer = this.fFilteredTree.getViewer();
        
        // Uses the clicked column's test step when one is set, otherwise the provider given to the
        // viewer; the cast assumes a TDBTestdataProvider.
        final TDBTestdataProvider provider = (TDBTestdataProvider)getTestdataProvider();
        
        if(provider == null) {
            return;
        }
        
        final TDBTestobject tdb_testobject = tdb_object.getTestObject();
        
        if(tdb_testobject == null) {
            return;
        }
        
        TDBInterfaceObject tdb_pointer = tdb_object;
        
        if(tdb_pointer instanceof TDBArrayElement) {
            
            tdb_pointer = ((TDBArrayElement)tdb_pointer).getArrayType();
        }
        
        if(tdb_pointer instanceof TDBPointer) {
            
            tdb_pointer = (TDBPointer)tdb_pointer;
            
            // The test object returns an input and an output dynamic in that order, and either may
            // be null; each non-null one gets its own tree node.
            final TDBDynamic[] dynamics = tdb_testobject.createDynamicObject((TDBPointer)tdb_pointer, name, size, provider);
            final TDBDynamic tdb_in_dynamic = dynamics[0];
            final TDBDynamic tdb_out_dynamic = dynamics[1];
            final TreeParent tree_in_dynamic = getDynamics(IFPass.IN);
            final TreeParent tree_out_dynamic = getDynamics(IFPass.OUT);
            
            // The pointer row is repainted first, since creating the dynamic object changes what
            // its cells show.
            viewer.update(tree_object, null);
            
            if(tdb_in_dynamic != null) {
                
                final TreeObject child = tree_in_dynamic.addChild(tdb_in_dynamic);
                viewer.refresh(tree_in_dynamic);
                
                // A collapsed Dynamics subtree is expanded down to the new child so the new object
                // is visible.
                if(!viewer.getExpandedState(tree_in_dynamic)) {
                    viewer.expandToLevel(child, 1);
                }
            }

            if(tdb_out_dynamic != null) {
                
                final TreeObject child = tree_out_dynamic.addChild(tdb_out_dynamic);
                viewer.refresh(tree_out_dynamic);
                
                if(!viewer.getExpandedState(tree_out_dynamic)) {
                    viewer.expandToLevel(child, 1);
                }
            }

            // Marks all columns modified and notifies modify listeners.
            setModified();
        }
    }
    
    private TreeParent getDynamics(final IFPass passing) {
        
        // Searches the current inputs or outputs node by label instead of using the cached dynamic
        // fields; it returns null for other pass values or when no "Dynamics" child exists.
        if(IFPass.IN == passing) {
            
            for(final TreeObject child : this.fInputs.getChildren()) {
    
                if("Dynamics".equals(child.toString())) {
                    
                    return (TreeParent)child;
                }
            }

            return null;
        }
        
        if(IFPass.OUT == passing) {
    
            for(final TreeObject child : this.fOutputs.getChildren()) {
    
                if("Dynamics".equals(child.toString())) {
                    
                    return (TreeParent)child;
                }
            }

            return null;
        }
        
        return null;
    }
    
    void load(final IMemento memento) {
        
        // Loads saved tree state into the memento; it is applied the next time setModel restores
        // state.
        this.fMemento.load(memento);
    }
    
    void save(final IMemento memento) {
        
        // Saves the current tree first, so the written memento includes the expansion state of the
        // object shown now.
        saveState();
        this.fMemento.save(memento);
    }
    
    // ============================================================================

    private class MyAbstractTreeViewer extends AbstractTreeViewer {
        
        /**
         * Wraps a TreeViewer and forwards almost every call to it; refresh and update calls also
         * print their elapsed milliseconds to standard error. The protected item methods work
         * directly on the SWT Tree with casts, and newItem creates no item.
         */
        private final TreeViewer fProxy;

        MyAbstractTreeViewer(final TreeViewer proxy) {
            this.fProxy = proxy;
        }
        
        @Override
        public void addHelpListener(final HelpListener listener) {
            this.fProxy.addHelpListener(listener);
        }

        @Override
        public ViewerCell getCell(final Point point) {
            return this.fProxy.getCell(point);
        }

        @Override
        public void add(final Object parentElementOrTreePath, final Object[] childElements) {
            this.fProxy.add(parentElementOrTreePath, childElements);
        }

        @Override
        public void addSelectionChangedListener(final ISelectionChangedListener listener) {
            this.fProxy.addSelectionChangedListener(listener);
        }

        @Override
        public IContentProvider getContentProvider() {
            return this.fProxy.getContentProvider();
        }

        @Override
        public Object getInput() {
            return this.fProxy.getInput();
        }

        @Override
        public Control getControl() {
            return this.fProxy.getControl();
        }

        @Override
        public Object getData(final String key) {
            return this.fProxy.getData(key);
        }

        @Override
        public IBaseLabelProvider getLabelProvider() {
            return this.fProxy.getLabelProvider();
        }

        public Tree getTree() {
            return this.fProxy.getTree();
        }

        @Override
        public void removeHelpListener(final HelpListener listener) {
            this.fProxy.removeHelpListener(listener);
        }

        @Override
        public void removeSelectionChangedListener(final ISelectionChangedListener listener) {
            this.fProxy.removeSelectionChangedListener(listener);
        }

        @Override
        public void setLabelProvider(final IBaseLabelProvider labelProvider) {
            this.fProxy.setLabelProvider(labelProvider);
        }

        @Override
        public void setData(final String key, final Object value) {
            this.fProxy.setData(key, value);
        }

        @Override
        public void cancelEditing() {
            this.fProxy.cancelEditing();
        }

        public void setChildCount(final Object elementOrTreePath, final int count) {
            this.fProxy.setChildCount(elementOrTreePath, count);
        }

        @Override
        public void addDoubleClickListener(final IDoubleClickListener listener) {
            this.fProxy.addDoubleClickListener(listener);
        }

        public void replace(final Object parentElementOrTreePath, final int index, final Object element) {
            this.fProxy.replace(parentElementOrTreePath, index, element);
        }

        @Override
        public CellEditor[] getCellEditors() {
            return this.fProxy.getCellEditors();
        }

        @Override
        public void addOpenListener(final IOpenListener listener) {
            this.fProxy.addOpenListener(listener);
        }

        @Override
        public void setSelection(final ISelection selection) {
            this.fProxy.setSelection(selection);
        }

        @Override
        public void addPostSelectionChangedListener(final ISelectionChangedListener listener) {
            this.fProxy.addPostSelectionChangedListener(listener);
        }

        @Override
        public ICellModifier getCellModifier() {
            return this.fProxy.getCellModifier();
        }

        @Override
        public void addDragSupport(final int operations, final Transfer[] transferTypes, final DragSourceListener listener) {
            this.fProxy.addDragSupport(operations, transferTypes, listener);
        }

        @Override
        public Object[] getColumnProperties() {
            return this.fProxy.getColumnProperties();
        }

        @Override
        public void addDropSupport(final int operations, final Transfer[] transferTypes, final DropTargetListener listener) {
            this.fProxy.addDropSupport(operations, transferTypes, listener);
        }

        @Override
        public void addFilter(final ViewerFilter filter) {
            this.fProxy.addFilter(filter);
        }

        @Override
        public void refresh(final Object element) {
            // Timing wraps only the forwarded call, so the printed number is the proxy's refresh
            // time in milliseconds.
            final long start = System.currentTimeMillis();
            this.fProxy.refresh(element);
            System.err.printf("refresh(%s) %d\n", element.toString(), Long.valueOf(System.currentTimeMillis() - start));
        }

        @Override
        public void refresh(final Object element, final boolean updateLabels) {
            final long start = System.currentTimeMillis();
            this.fProxy.refresh(element, updateLabels);
            System.err.printf("refresh(%s,%s) %d\n", element.toString(), Boolean.toString(updateLabels), Long.valueOf(System.currentTimeMillis() - start));
        }

        @Override
        public void setCellEditors(final CellEditor[] editors) {
            this.fProxy.setCellEditors(editors);
        }

        @Override
        public void setCellModifier(final ICellModifier modifier) {
            this.fProxy.setCellModifier(modifier);
        }

        @Override
        public void setColumnProperties(final String[] columnProperties) {
            this.fProxy.setColumnProperties(columnProperties);
        }

        @Override
        public boolean isExpandable(final Object element) {
            return this.fProxy.isExpandable(element);
        }

        public CellLabelProvider getLabelProvider(final int columnIndex) {
            return this.fProxy.getLabelProvider(columnIndex);
        }

        @Override
        public void add(final Object parentElementOrTreePath, final Object childElement) {
            this.fProxy.add(parentElementOrTreePath, childElement);
        }

        @Override
        public void setColumnViewerEditor(final ColumnViewerEditor columnViewerEditor) {
            this.fProxy.setColumnViewerEditor(columnViewerEditor);
        }

        @Override
        public ColumnViewerEditor getColumnViewerEditor() {
            return this.fProxy.getColumnViewerEditor();
        }

        @Override
        public void addTreeListener(final ITreeViewerListener listener) {
            this.fProxy.addTreeListener(listener);
        }

        @Override
        public void collapseAll() {
            this.fProxy.collapseAll();
        }

        @Override
        public void collapseToLevel(final Object elementOrTreePath, final int level) {
            this.fProxy.collapseToLevel(elementOrTreePath, level);
        }

        @Override
        public IElementComparer getComparer() {
            return this.fProxy.getComparer();
        }

        public void remove(final Object parentOrTreePath, final int index) {
            this.fProxy.remove(parentOrTreePath, index);
        }

        @Override
        public ViewerFilter[] getFilters() {
            return this.fProxy.getFilters();
        }

        @Override
        public void setContentProvider(final IContentProvider provider) {
            this.fProxy.setContentProvider(provider);
        }

        public void setHasChildren(final Object elementOrTreePath, final boolean hasChildren) {
            this.fProxy.setHasChildren(elementOrTreePath, hasChildren);
        }

        @Override
        public void expandToLevel(final int level) {
            this.fProxy.expandToLevel(level);
        }

        @Override
        public void expandToLevel(final Object elementOrTreePath, final int level) {
            this.fProxy.expandToLevel(elementOrTreePath, level);
        }

        @Override
        public ViewerSorter getSorter() {
            return this.fProxy.getSorter();
        }

        @Override
        public ViewerComparator getComparator() {
            return this.fProxy.getComparator();
        }

        @Override
        public int getAutoExpandLevel() {
            return this.fProxy.getAutoExpandLevel();
        }

        @Override
        public void setSelection(final ISelection selection, final boolean reveal) {
            this.fProxy.setSelection(selection, reveal);
        }

        @Override
        public Object[] getExpandedElements() {
            return this.fProxy.getExpandedElements();
        }

        @Override
        public void editElement(final Object element, final int column) {
            this.fProxy.editElement(element, column);
        }

        @Override
        public boolean equals(final Object arg0) {
            return this.fProxy.equals(arg0);
        }

        @Override
        public void expandAll() {
            this.fProxy.expandAll();
        }

        @Override
        public boolean getExpandedState(final Object elementOrTreePath) {
            return this.fProxy.getExpandedState(elementOrTreePath);
        }

        @Override
        public void refresh() {
            final long start = System.currentTimeMillis();
            this.fProxy.refresh();
            System.err.printf("refresh() %d\n", Long.valueOf(System.currentTimeMillis() - start));
        }

        @Override
        public void refresh(final boolean updateLabels) {
            final long start = System.currentTimeMillis();
            this.fProxy.refresh(updateLabels);
            System.err.printf("refresh(%s) %d\n", Boolean.toString(updateLabels), Long.valueOf(System.currentTimeMillis() - start));
        }

        @Override
        public void removeOpenListener(final IOpenListener listener) {
            this.fProxy.removeOpenListener(listener);
        }

        @Override
        public void removePostSelectionChangedListener(final ISelectionChangedListener listener) {
            this.fProxy.removePostSelectionChangedListener(listener);
        }

        @Override
        public void removeDoubleClickListener(final IDoubleClickListener listener) {
            this.fProxy.removeDoubleClickListener(listener);
        }

        @Override
        public void removeFilter(final ViewerFilter filter) {
            this.fProxy.removeFilter(filter);
        }

        @Override
        public void setFilters(final ViewerFilter[] filters) {
            this.fProxy.setFilters(filters);
        }

        @Override
        public void resetFilters() {
            this.fProxy.resetFilters();
        }

        @Override
        public void setSorter(final ViewerSorter sorter) {
            this.fProxy.setSorter(sorter);
        }

        @Override
        public void setComparator(final ViewerComparator comparator) {
            this.fProxy.setComparator(comparator);
        }

        @Override
        public void setUseHashlookup(final boolean enable) {
            this.fProxy.setUseHashlookup(enable);
        }

        @Override
        public void setComparer(final IElementComparer comparer) {
            this.fProxy.setComparer(comparer);
        }

        @Override
        public Widget testFindItem(final Object element) {
            return this.fProxy.testFindItem(element);
        }

        @Override
        public Widget[] testFindItems(final Object element) {
            return this.fProxy.testFindItems(element);
        }

        @Override
        public void remove(final Object[] elementsOrTreePaths) {
            this.fProxy.remove(elementsOrTreePaths);
        }

        @Override
        public void remove(final Object parent, final Object[] elements) {
            this.fProxy.remove(parent, elements);            
        }

        @Override
        public void remove(final Object elementsOrTreePaths) {
            this.fProxy.remove(elementsOrTreePaths);
        }

        @Override
        public void removeTreeListener(final ITreeViewerListener listener) {
            this.fProxy.removeTreeListener(listener);
        }

        @Override
        public void reveal(final Object elementOrTreePath) {
            this.fProxy.reveal(elementOrTreePath);
        }

        @Override
        public Item scrollDown(final int x, final int y) {
            return this.fProxy.scrollDown(x, y);
        }

        @Override
        public Item scrollUp(final int x, final int y) {
            return this.fProxy.scrollUp(x, y);
        }

        @Override
        public void setAutoExpandLevel(final int level) {
            this.fProxy.setAutoExpandLevel(level);
        }

        @Override
        public void setExpandedElements(final Object[] elements) {
            this.fProxy.setExpandedElements(elements);
        }

        @Override
        public void setExpandedTreePaths(final TreePath[] treePaths) {
            this.fProxy.setExpandedTreePaths(treePaths);
        }

        @Override
        public void setExpandedState(final Object elementOrTreePath, final boolean expanded) {
            this.fProxy.setExpandedState(elementOrTreePath, expanded);
        }

        @Override
        public Item[] getChildren(final Widget widget, final Object[] elementChildren) {
            return this.fProxy.getChildren(widget, elementChildren);
        }

        @Override
        public Object[] getVisibleExpandedElements() {
            return this.fProxy.getVisibleExpandedElements();
        }

        @Override
        public ISelection getSelection() {
            return this.fProxy.getSelection();
        }

        @Override
        public TreePath[] getExpandedTreePaths() {
            return this.fProxy.getExpandedTreePaths();
        }

        @Override
        public int hashCode() {
            return this.fProxy.hashCode();
        }

        @Override
        public boolean isCellEditorActive() {
            return this.fProxy.isCellEditorActive();
        }

        @Override
        public boolean isBusy() {
            return this.fProxy.isBusy();
        }

        @Override
        public void insert(final Object parentElementOrTreePath, final Object element, final int position) {
            this.fProxy.insert(parentElementOrTreePath, element, position);
        }

        @Override
        public String toString() {
            return this.fProxy.toString();
        }

        @Override
        public void update(final Object element, final String[] properties) {
            final long start = System.currentTimeMillis();
            this.fProxy.update(element, properties);
            System.err.printf("update(Object) %d\n", Long.valueOf(System.currentTimeMillis() - start));
        }

        @Override
        public void update(final Object[] elements, final String[] properties) {
            final long start = System.currentTimeMillis();
            this.fProxy.update(elements, properties);
            System.err.printf("update(Object[]) %d\n", Long.valueOf(System.currentTimeMillis() - start));
        }

        @Override
        protected void addTreeListener(final Control control, final TreeListener listener) {
            this.fProxy.getTree().addTreeListener(listener);            
        }

        @Override
        protected Item[] getChildren(final Widget o) {
            if(o instanceof TreeItem) {
                return ((TreeItem)o).getItems();
            }
            else if(o instanceof Tree) {
                return ((Tree)o).getItems();
            }
            return null;
        }

        @Override
        protected boolean getExpanded(final Item item) {
            return ((TreeItem)item).getExpanded();
        }

        @Override
        protected int getItemCount(final Control control) {
            return ((Tree)control).getItemCount();
        }

        @Override
        protected int getItemCount(final Item item) {
            return ((TreeItem)item).getItemCount();
        }

        @Override
        protected Item[] getItems(final Item item) {
            return ((TreeItem)item).getItems();
        }

        @Override
        protected Item getParentItem(final Item item) {
            return ((TreeItem)item).getParentItem();
        }

        @Override
        protected Item[] getSelection(final Control control) {
            return ((Tree)control).getSelection();
        }

        @Override
        protected Item newItem(final Widget parent, final int flags, final int ix) {
            return null;
        }

        @Override
        protected void removeAll(final Control control) {
            ((Tree)control).removeAll();            
        }

        @Override
        protected void setExpanded(final Item item, final boolean expand) {
            ((TreeItem)item).setExpanded(expand);            
        }

        @Override
        protected void setSelection(final List items) {
            // Skips setting the tree selection when the items already match the current selection.
            final Item[] current = getSelection(getTree());
            if(isSameSelection(items, current)) {
                return;
            }
            final TreeItem[] newItems = new TreeItem[items.size()];
            items.toArray(newItems);
            getTree().setSelection(newItems);
        }

        @Override
        protected void showItem(final Item item) {
            getTree().showItem((TreeItem)item);            
        }        
    }
    // ============================================================================
    
    private void setPointerTarget(final TDBTestdataProvider tdb_provider, final TDBPointer tdb_source, final TDBInterfaceObject tdb_target) {
        
        // The anonymous subclass refreshes the viewer after both undo and execute, so the changed
        // pointer cell is repainted whichever way the operation runs.
        final SetPointerValueOperation operation = new SetPointerValueOperation(tdb_provider, tdb_source) {
            
            @Override
            public IStatus undo() {
                
                final IStatus result = super.undo();
                
                MatrixViewer.this.getViewer().refresh();
                
                return result;
            }
            
            @Override
            public IStatus execute() {
                
                final IStatus result = super.execute();
                
                MatrixViewer.this.getViewer().refresh();
                
                return result;
            }
        };
        
        // The target name is shortened the same way as in dragSetData: a dynamic object loses
        // everything up to the first dot of its qualified name.
        String name = tdb_target.getQualifiedName();
        if(tdb_target.isDynamicObject()) {
            name = name.substring(name.indexOf('.') + 1);
        }
        
        // Order matters: the undo value is captured before setPointerValue writes the pointer, and
        // the redo value after it. Swapping the calls would record the new value for undo.
        operation.setUndoValue();
        tdb_provider.setPointerValue(tdb_source, tdb_source.getDataType(), null, name, tdb_target);
        operation.setRedoValue();

        final TessyOperationService operationService = Services.require(TessyOperationService.class);
        // Recorded under the tde-view context, whose history setModel clears when the model
        // changes.
        operationService.add(operation, new String[] { "tde-view" });
        
        getViewer().refresh();
        
        setModified();
    }


    /**
     * Click mode for choosing a pointer target: while enabled it watches mouse and key events on
     * the tree, shows an accepting or refusing cursor, and sets the pointer on a valid left click.
     * Activating another workbench part ends the mode.
     */
    private class PointerTargetSelector implements Listener, IPartListener {
        
        private Tree fControl;
        private Cursor fTargetOK;
        private Cursor fTargetNotOK;
        
        private TDBTestdataProvider fTDBTestdataProvider;
        private TDBPointer fTDBPointer;
        private TDBInterfaceObject fTDBTarget;

        PointerTargetSelector(final Tree control) {

            this.fControl = control;
            // Cursors are built from the icon images with the hotspot at the top-left corner;
            // dispose releases them together with the part listener.
            this.fTargetOK = new Cursor(this.fControl.getDisplay(), getOKImage(), 0, 0);
            this.fTargetNotOK = new Cursor(this.fControl.getDisplay(), getNotOKImage(), 0, 0);

            UI.addPartListener(this);
        }
        
        @Override
        protected void finalize() throws Throwable {
            
            super.finalize();
            
            if(this.fControl != null) {
                
                this.fTargetOK.dispose();
                this.fTargetNotOK.dispose();
            }
            
            this.fControl = null;
            this.fTargetOK = null;
            this.fTargetNotOK = null;
            
            this.fTDBTestdataProvider = null;
            this.fTDBPointer = null;
            this.fTDBTarget = null;
        }

        void enable(final TDBTestdataProvider tdb_testdata_provider, final TDBPointer tdb_pointer) {

            // Remembers the pointer and its provider and forgets any earlier target, so a stale
            // target from a previous session cannot be applied.
            this.fTDBTestdataProvider = tdb_testdata_provider;
            this.fTDBPointer = tdb_pointer;
            this.fTDBTarget = null;

            attachListener();

            // Starts with the refusing cursor until the mouse moves over a valid target.
            setCursor(this.fTargetNotOK);
        }

        void disable() {

            // Removes the mouse and key listeners and resets the shell cursor, leaving click mode.
            detachListener();

            setCursor(null);
        }

        private void dispose() {

            // Called from the viewer's dispose listener; the part listener is global, so it must
            // be removed here.
            UI.removePartListener(this);
            this.fTargetOK.dispose();
            this.fTargetNotOK.dispose();
        }

        private void attachListener() {

            // Each enable registers the listeners again and each disable removes them, so enable
            // and disable are meant to alternate.
            this.fControl.addListener(SWT.MouseEnter, this);
            this.fControl.addListener(SWT.MouseExit, this);
            this.fControl.addListener(SWT.MouseMove, this);
            this.fControl.addListener(SWT.MouseDown, this);
            this.fControl.addListener(SWT.KeyUp, this);
        }

        private void detachListener() {

            this.fControl.removeListener(SWT.MouseEnter, this);
            this.fControl.removeListener(SWT.MouseExit, this);
            this.fControl.removeListener(SWT.MouseMove, this);
            this.fControl.removeListener(SWT.MouseDown, this);
            this.fControl.removeListener(SWT.KeyUp, this);
        }

        private ImageData getOKImage() {

            return Icon.CURSOR_TARGET.getImageDescriptor().getImageData();
        }

        private ImageData getNotOKImage() {

            return Icon.CURSOR_FORBIDDEN.getImageDescriptor().getImageData();
        }

        private void setCursor(final Cursor cursor) {

            if(cursor != null && this.fTargetOK != cursor) {
            }

            // The cursor is set on the shell, so it applies over the whole window while click mode
            // lasts.
            getShell().setCursor(cursor);
        }

        private Shell getShell() {

            return this.fControl.getShell();
        }

        /**
         * The Event Handler.
         * 
         * @param Event
         *            to be processed
         */
        @Override
        public void handleEvent(final Event event) {

            // Only KeyUp and MouseDown reach the escape check after the switch; all other cases
            // return inside it.
            switch(event.type) {
            
                case SWT.KeyUp:
                    break;
                    
                case SWT.MouseDown:

                    // Any button other than the left one cancels click mode. A left click applies
                    // the target found by the last mouse move and leaves the mode, and a left
                    // click without a valid target keeps waiting.
                    if(event.button > 1) {
                        disable();
                    }else if(this.fTDBTarget != null) {

                        setPointerTarget(this.fTDBTestdataProvider, this.fTDBPointer, this.fTDBTarget);

                        disable();
                    }
                    break;

                case SWT.MouseMove: {
                    
                    // Target detection: the row under the cursor must exist, the cursor must be
                    // inside the first (name) column, and the row must hold an interface object
                    // that validTarget accepts for the pointer.
                    final TreeItem item = this.fControl.getItem(new Point(event.x, event.y));
                    final Cursor old_cursor = getShell().getCursor();
                    Cursor new_cursor = this.fTargetNotOK;
                    
                    final TDBObject tdb_object = getObject(event);
                    
                    // The target is cleared on every move, so a later click only applies a target
                    // that is still under the cursor.
                    this.fTDBTarget = null;

                    if(tdb_object instanceof TDBInterfaceObject) {
                        System.err.println(((TDBInterfaceObject)tdb_object).getQualifiedName());
                    }
                    if(item != null
                            && (event.x < this.fControl.getColumn(0).getWidth())
                            && (tdb_object instanceof TDBInterfaceObject)) {
                        
                        final IFObject if_pointer = this.fTDBPointer.getInterfaceObject();
                        final IFObject if_target = ((TDBInterfaceObject)tdb_object).getInterfaceObject();
                        
                        if(if_pointer instanceof IFPointerBase && if_target.validTarget((IFPointerBase)if_pointer, false)) {

                            this.fTDBTarget = (TDBInterfaceObject)tdb_object;
                            new_cursor = this.fTargetOK;
                        }
                    }

                    // The cursor is only changed when the decision changes, which avoids resetting
                    // the shell cursor on every mouse move.
                    if(old_cursor != new_cursor) {
                        setCursor(new_cursor);
                    }
                    return;
                }
                    
                case SWT.MouseEnter:
                    // Entering the tree shows the refusing cursor until the next move decides, and
                    // leaving the tree restores the default cursor.
                    setCursor(this.fTargetNotOK);
                    return;
                case SWT.MouseExit:
                    setCursor(null);
                    return;
                default:
                    return;
            }
            
            // Releasing the Escape key ends click mode without setting a target.
            if('\u001B' == event.character) {
                disable();
            }
        }

        @Override
        public void partActivated(final IWorkbenchPart part) {
            // Activating any part other than the test data view ends click mode, so the special
            // cursor does not stay active elsewhere.
            if(!"com.obbebex.tessy.perspective.tde.TestdataView".equals(part.getSite().getId())) {
                disable();
            }
        }

        @Override
        public void partBroughtToTop(final IWorkbenchPart part) {

        }

        @Override
        public void partClosed(final IWorkbenchPart part) {

        }

        @Override
        public void partDeactivated(final IWorkbenchPart part) {

        }

        @Override
        public void partOpened(final IWorkbenchPart part) {

        }
    }
    
    /**
     * Applies a batch of test item events to the columns: deleted steps lose their columns,
     * deleted and recreated steps keep their positions, new steps are inserted in test case order,
     * and data changes repaint headers or the whole tree.
     */
    private class ModelUpdater extends EventHandler {
        
        /**
         * Runs on the UI thread. Nothing is done for other providers or for a locked test object.
         */
        @SuppressWarnings("synthetic-access")
        @Override
        protected void handleInUIThread(final EventBatch batch) {
            
            // A disposed viewer ignores the event and unregisters itself.
            if(MatrixViewer.this.getControl() == null || MatrixViewer.this.getControl().isDisposed()) {
                // A disposed viewer unregisters itself here, in case the dispose listener did not
                // run before this batch was delivered.
                MatrixViewer.this.fEventService.removeBatchListener(this);
                return;
            }
            
            if(!(MatrixViewer.this.fProvider instanceof TDBTestobject)) {
                return;
            }
            
            if(((TDBTestobject)MatrixViewer.this.fProvider).getTestObject().getLocked()) {
                return;
            }
            
            // Redraw is suspended and the column listener detached while columns change; the
            // finally block restores both even if processing throws.
            MatrixViewer.this.fFilteredTree.setRedraw(false);
            MatrixViewer.this.fFilteredTree.removeVirtualColunmVisibilityListener(MatrixViewer.this.fColumnListener);
            
            try {
                // The current scroll position is taken before any column changes, so it can be
                // restored after the refresh.
                final int columnIndex = MatrixViewer.this.fFilteredTree.getIndex();

                boolean clearCellSelection = false;
                boolean setModified = false;
                boolean refreshViewer = false;
                boolean refreshModel = false;

                // Deletions are keyed by descriptor, so a created step equal to a deleted one, by
                // case and step number or by id when a step number is 0, is found and treated as a
                // replacement.
                final Map<TestStepDescriptor, TestStepDescriptor> deleted = new HashMap<TestStepDescriptor, TestStepDescriptor>();
                final Set<TestStepDescriptor> created = new LinkedHashSet<TestStepDescriptor>();
                final Map<TestStepDescriptor, TestStepDescriptor> replaced = new HashMap<TestStepDescriptor, TestStepDescriptor>();
                
                // Any created or deleted event makes the whole tree refresh later, unless a cell
                // editor is open.
                if(batch.hasEvents(CommonEvent.CREATED, CommonEvent.DELETED)) {
                    
                    refreshViewer = true;
                }
                
                // Each deleted test step, generator step of a deleted master case and step of a
                // deleted case is recorded with its current column and position through
                // prepareReplace.
                for(final TestItem<?> testItem : batch.getObjects(TestItem.class, CommonEvent.DELETED)) {
                    
                    if(processTestItem(testItem)) {
                        
                        if(testItem instanceof TestStep) {

                            final TestStepDescriptor old_teststep = new TestStepDescriptor((TestStep)testItem);
                            
                            deleted.put(old_teststep, old_teststep);
                            prepareReplace(old_teststep);
                            
                            clearCellSelection = true;
                            
                        }else if(testItem instanceof TestCase) {

                            final TestCase testcase = (TestCase)testItem;

                            if(testcase.getTestItemType().contains(TestItemType.MASTER)) {

                                final TestStepDescriptor old_teststep = new TestStepDescriptor(testcase.getGeneratorTestStep());
                                
                                deleted.put(old_teststep, old_teststep);
                                prepareReplace(old_teststep);
                                
                                clearCellSelection = true;
                            }

                            for(final TestStep i : testcase.getTestStepList()) {

                                final TestStepDescriptor old_teststep = new TestStepDescriptor(i);

                                deleted.put(old_teststep, old_teststep);
                                prepareReplace(old_teststep);
                            
                                clearCellSelection = true;
                            }
                        }
                    }
                }
                
                // A created test step, or the generator step of a created master test case, either
                // replaces an equal deleted step at its old position or is queued as new. For
                // example, deleting and recreating step 2.3 in one batch keeps its column at its
                // place.
                for(final TestItem<?> testItem : batch.getObjects(TestItem.class, CommonEvent.CREATED)) {
                    
                    if(processTestItem(testItem)) {
                       
                        TestStepDescriptor new_teststep = null;
                        
                        if(testItem instanceof TestStep) {
                            
                            new_teststep = new TestStepDescriptor((TestStep)testItem);
                            
                        }else if(testItem instanceof TestCase && testItem.getTestItemType().contains(TestItemType.MASTER)) {
                            
                            // Other test cases are not turned into a descriptor here, so such a
                            // creation adds no column by itself.
                            new_teststep = new TestStepDescriptor(((TestCase)testItem).getGeneratorTestStep());
                        }
                        
                        if(new_teststep != null) {

                            final TestStepDescriptor old_teststep = deleted.get(new_teststep);
                            
                            if(new_teststep.equals(old_teststep)) {

                                replaced.put(new_teststep, old_teststep);
                                deleted.remove(old_teststep);

                            }else {

                                created.add(new_teststep);
                            }
                            
                            clearCellSelection = true;
                        }
                    }
                }

                // Deletions left without a matching creation just remove their columns.
                for(final TestStepDescriptor i : deleted.keySet()) {
                    removeTestStep(i);
                }
                
                // Replacements delete the old column and insert the new step at the old position
                // recorded by prepareReplace.
                for(final Map.Entry<TestStepDescriptor, TestStepDescriptor> i : replaced.entrySet()) {
                    
                    final TestStepDescriptor new_teststep = i.getKey();
                    final TestStepDescriptor old_teststep = i.getValue();
                    
                    replaceTestStep(old_teststep, new_teststep);
                }
                
                // A new step only gets a column if no existing column already shows an equal step,
                // so duplicate creation events add one column.
                for(final TestStepDescriptor i : created) {

                    boolean exists = false;

                    for(final ITEFilteredTree.VirtualColumn column : MatrixViewer.this.fFilteredTree.getVirtualColumns()) {

                        final TestStepDescriptor _teststep = getTestStepDescriptor(column);

                        if(i.equals(_teststep)) {
                            exists = true;
                            break;
                        }
                    }

                    if(!exists) {
                        
                        computeTestStepPosition(i);
                        insertTestStep(i);
                    }
                }

                // Data changes: generated steps are skipped. When the changed data is an object
                // shown in the tree, every header is marked and the tree refreshed, and the loop
                // stops; otherwise only that step's header is updated.
                for(final TestStep testStep : batch.getObjects(TestStep.class, TessyEvent.TESTDATA)) {

                    if(testStep.getTestItemType().contains(TestItemType.GENERATED)) {
                        continue;
                    }
                    
                    // Only the first data item of the events for this step is checked; a step
                    // without data goes straight to the header update.
                    final List<?> dataList = batch.filterBy(testStep).getData();
                    
                    final Object data = dataList.isEmpty() ? null : dataList.get(0);
                    
                    if((data instanceof TDBObject) && objectToNode((TDBObject)data) != null) {

                        setModified = true;
                        refreshViewer = true;
                        break;
                    }

                    setModified(testStep);
                }
                
                // Copied test data makes the test object drop its cached data for that step, and
                // the labels are refreshed below unless a full refresh already happens.
                if(MatrixViewer.this.fProvider instanceof TDBTestobject) {

                    final TDBTestobject tdbTestobject = (TDBTestobject)MatrixViewer.this.fProvider;

                    for(final TestItem<?> testItem : batch.getObjects(TestItem.class, TessyEvent.COPY_TESTDATA)) {

                        if(testItem instanceof TestStep) {
                            tdbTestobject.invalidateTestData((TestStep)testItem);
                            refreshModel = true;
                        }
                    }
                }
                
                // No structural refresh while a cell editor is open, so the editor is not replaced
                // under the user; header updates and label refreshes still run.
                refreshViewer &= !MatrixViewer.this.getViewer().isCellEditorActive();
                
                if(refreshViewer) {
                    MatrixViewer.this.fFilteredTree.initRealColumns();
                }

                // setModified already rebuilds every header, so the explicit header loop only runs
                // for a refresh without modified data.
                if(setModified) {
                    setModified();

                }else if(refreshViewer) {

                    for(final ITEFilteredTree.VirtualColumn column : MatrixViewer.this.fFilteredTree.getVirtualColumns()) {
                        final TDBTestStep testStep = getTDBTestStep(column);
                        MatrixViewer.this.fFilteredTree.setHeaderText(column, getName(testStep));
                        MatrixViewer.this.fFilteredTree.setHeaderImage(column, getImage(testStep));
                    }
                }
                
                // A full refresh also updates labels, so the separate label refresh for copied
                // data is dropped.
                if(refreshViewer) {
                    
                    MatrixViewer.this.getViewer().refresh();
                    refreshModel = false;
                    
                    // The step to show comes from the test item view: a master test case gives its
                    // generator step, another test case its first step, and a test step itself.
                    final TestItem<?> item = (TestItem<?>)UI.getFirstSelectedElement("com.obbebex.tessy.views.TestItemView", TestItem.class);
                    TestStep teststep = null;
                    
                    if(item instanceof TestCase) {
                        
                        final TestCase testcase = (TestCase)item;

                        if(testcase.getTestItemType().contains(TestItemType.MASTER)) {

                            teststep = testcase.getGeneratorTestStep();

                        }else {
                            teststep = testcase.getTestStepList().get(0);
                        }
                    }else if(item instanceof TestStep) {

                        teststep = (TestStep)item;
                    }
                    
                    // In the scenario perspective only the saved scroll position is restored;
                    // elsewhere it is restored and then the selected step is scrolled into view if
                    // it is not visible.
                    if("com.obbebex.tessy.perspective.sce".equals(UI.getPerspectiveId())) {

                        MatrixViewer.this.scrollTo(columnIndex);
                        
                    }else if(teststep != null) {
                        
                        MatrixViewer.this.scrollTo(columnIndex);
                        MatrixViewer.this.ensureVisible(teststep);
                    }
                }
                
                if(refreshModel) {
                    
                    MatrixViewer.this.getViewer().refresh(true);
                }

                // Created or deleted steps can remove the column of an active cell, so a cell-type
                // active element is cleared; an active row or column header stays.
                if(clearCellSelection) {
                    
                    // cell selections need to be cleared, if test items were created/deleted

                    if(getActiveElement() instanceof ViewerCell) {
                        clearActiveElement();
                    }
                }
                
            }finally {

                MatrixViewer.this.fFilteredTree.addVirtualColunmVisibilityListener(MatrixViewer.this.fColumnListener);
                MatrixViewer.this.fFilteredTree.setRedraw(true);
            }
        }

        /**
         * Records the index of the matching column among all virtual columns, hidden ones
         * included, and the column itself for later deletion. Without a match both fields stay at
         * their defaults, -1 and null.
         */
        private void prepareReplace(final TestStepDescriptor teststep) {

            int position = 0;

            for(final ITEFilteredTree.VirtualColumn column : MatrixViewer.this.fFilteredTree.getVirtualColumns()) {

                final TestStepDescriptor _teststep = getTestStepDescriptor(column);

                if(teststep.equals(_teststep)) {

                    teststep.fPosition = position;
                    teststep.fVirtualColumn = column;
                    
                    break;
                }
                
                ++position;
            }
        }
        
        /**
         * Only items of the shown test object, compared by identity, are processed; null items and
         * items of other test objects are ignored. The cast relies on the earlier TDBTestobject
         * check.
         */
        @SuppressWarnings("synthetic-access")
        private boolean processTestItem(final TestItem<?> testitem) {
            
            if(testitem != null) {
                
                if(testitem.getTestObject() == ((TDBTestobject)MatrixViewer.this.fProvider).getTestObject()) {
                    
                    return true;
                }

                return false;
            }

            return false;
        }

        
        /**
         * Finds the first column of the same test case with a smaller step number, then scans
         * forward for the first column of another test case or with a larger step number. With
         * columns 1.1, 1.2, 2.1, new step 1.3 gets position 2, before 2.1.
         */
        @SuppressWarnings("synthetic-access")
        private void computeTestStepPosition(final TestStepDescriptor teststep) {
            
            final ITEFilteredTree.VirtualColumn[] columns = MatrixViewer.this.fFilteredTree.getVirtualColumns().toArray(new ITEFilteredTree.VirtualColumn[0]);
            int result = -1;

            teststep.fPosition = -1;

            // Without any earlier step of the same test case the result stays -1 and
            // insertTestStep appends the column; for example, 3.1 with no case-3 columns goes to
            // the end.
            for(int i = 0; i < columns.length && -1 == result; ++i) {

                TestStepDescriptor current = getTestStepDescriptor(columns[i]);

                if(current.fTestCaseNumber == teststep.fTestCaseNumber && (current.fTestStepNumber < teststep.fTestStepNumber)) {

                    for(int j = i + 1; j < columns.length && -1 == result; ++j) {

                        current = getTestStepDescriptor(columns[j]);

                        if(current.fTestCaseNumber != teststep.fTestCaseNumber) {

                            // Found the position in next test case
                            result = j;

                        }else if(teststep.fTestStepNumber < current.fTestStepNumber) {

                            // Found the position of the next test step in current test case
                            result = j;
                        }
                    }
                }
            }

            teststep.fPosition = result;
        }

        @SuppressWarnings("synthetic-access")
        private void insertTestStep(final TestStepDescriptor teststep) {
            
            // Columns are only built for a TDBTestobject provider; the new column gets its own
            // provider, label provider and editing support, like those made in
            // createVirtualColumns.
            if(MatrixViewer.this.fProvider instanceof TDBTestobject) {

                final TDBTestdataProvider testdata_provider = ((TDBTestobject)MatrixViewer.this.fProvider).getTestStep(teststep.fTestStep);

                final ITEFilteredTreeCellLabelProvider provider = new MatrixViewLabelProvider(testdata_provider);
                final MatrixViewEditingSupport editing_support = new MatrixViewEditingSupport(MatrixViewer.this, testdata_provider);
                final String name = MatrixViewer.this.getName(testdata_provider);
                final Image image = MatrixViewer.this.getImage(testdata_provider);
                final String tooltip = MatrixViewer.this.getTooltip(testdata_provider);

                // A position of -1 appends the column; any other value inserts it at that index
                // among the virtual columns.
                if(-1 == teststep.fPosition) {

                    // no position computed: append the virtual column
                    MatrixViewer.this.fFilteredTree.createVirtualColumn(name, image, tooltip, provider, editing_support);

                }else {

                    // insert the virtual column at the computed position
                    MatrixViewer.this.fFilteredTree.createVirtualColumn(name, image, tooltip, provider, editing_support, teststep.fPosition);
                }
            }
        }
        
        /**
         * Replace the test step in the teststep data structure of the view.<br>
         * The column of old_teststep is deleted and a new column is inserted at its position.<br>
         * The value of new_teststep.fPosition is overwritten.
         * 
         * @param old_teststep
         * @param new_teststep
         */
        private void replaceTestStep(final TestStepDescriptor old_teststep, final TestStepDescriptor new_teststep) {

            // The old column is removed first, then the new step is inserted at the position
            // recorded for the old one by prepareReplace.
            MatrixViewer.this.fFilteredTree.deleteVirtualColumn(old_teststep.fVirtualColumn);
            
            //Override the position:
            new_teststep.fPosition = old_teststep.fPosition;

            // Insert new test step at same position
            insertTestStep(new_teststep);
        }

        private void removeTestStep(final TestStepDescriptor teststep) {

            // Deletes the column recorded by prepareReplace.
            MatrixViewer.this.fFilteredTree.deleteVirtualColumn(teststep.fVirtualColumn);
        }
        
        private TestStepDescriptor getTestStepDescriptor(final VirtualColumn column) {
            
            final CellLabelProvider label_provider = column.getLabelProvider();

            if(label_provider instanceof MatrixViewLabelProvider) {

                final TDBTestdataProvider data_provider = ((MatrixViewLabelProvider)label_provider).getTestDataProvider();

                if(data_provider instanceof TDBTestStep) {

                    return new TestStepDescriptor(((TDBTestStep)data_provider).getTestStep(), column);
                }
            }

            return null;
        }

        /**
         * Snapshot of a test step's case and step numbers taken at construction, plus bookkeeping
         * for where its column was found and where a new one should go.
         */
        private class TestStepDescriptor {

            final TestStep fTestStep;
            final int fTestCaseNumber;
            final int fTestStepNumber;
            final int fHashCode;
            int fPosition;
            ITEFilteredTree.VirtualColumn fVirtualColumn;
            
            /**
             * Numbers are read once, so later renumbering of the step does not change this
             * descriptor's equality. The position starts at -1, meaning append.
             */
            TestStepDescriptor(final TestStep teststep) {
                
                this.fTestStep = teststep;
                this.fTestCaseNumber = this.fTestStep.getTestCaseNumber();
                this.fTestStepNumber = this.fTestStep.getTestStepNumber();
                this.fHashCode = this.fTestCaseNumber << 16 + this.fTestStepNumber;
                
                this.fPosition = -1;
            }

            /**
             * Used for existing columns, so the descriptor knows which column to delete.
             */
            public TestStepDescriptor(final TestStep testStep, final VirtualColumn column) {
                
                this(testStep);
                this.fVirtualColumn = column;
            }

            @Override
            public boolean equals(final Object object) {
                
                if(this == object) {
                    return true;
                }

                if(!(object instanceof TestStepDescriptor)) {
                    return false;
                }

                final TestStepDescriptor _object = (TestStepDescriptor)object;

                // without a test step number on either side, compare by id
                if(0 == this.fTestStepNumber || 0 == _object.fTestStepNumber) {
                    // When either side has step number 0, the test step ids decide; otherwise the
                    // case and step numbers do. So 2.3 equals another 2.3 even with a different
                    // id, which lets a recreated step match its deleted predecessor.
                    return this.fTestStep.getId() == _object.fTestStep.getId(); 
                }    
                
                return (this.fTestCaseNumber == _object.fTestCaseNumber) && (this.fTestStepNumber == _object.fTestStepNumber);
            }

            @Override
            public int hashCode() {
                // Returns the value computed once in the constructor from the two numbers.
                return this.fHashCode;
            }
            
            @Override
            public String toString() {
                
                // Prints for example "2.3 id=17 position=4 column=..." with null when no column is
                // set.
                return String.format("%d.%d id=%d position=%d column=%s",
                            Integer.valueOf(this.fTestCaseNumber), Integer.valueOf(this.fTestStepNumber),
                            Long.valueOf(this.fTestStep.getId()),
                            Integer.valueOf(this.fPosition), this.fVirtualColumn != null ? this.fVirtualColumn.toString() : "null");
            }
        }
    }
    
    // ==========================================================================
    // table viewer restore/save state
    // ==========================================================================
    
    private void restoreState() {

        // Does nothing after disposal.
        if(this.fFilteredTree == null) {
            return;
        }

        final TestObject testObject;
        
        // A test run restores the state of its test object; any other object, or none, restores
        // nothing.
        if(this.fTessyObject instanceof TestObject) {
            testObject = (TestObject)this.fTessyObject;

        }else if(this.fTessyObject instanceof TestRun) {
            testObject = ((TestRun)this.fTessyObject).getTestObject();
        }else {
            testObject = null;
        }

        if(testObject != null) {
            this.fMemento.restoreState(this.fFilteredTree.getViewer(), testObject);
        }
    }

    private void saveState() {

        // Does nothing after disposal.
        if(this.fFilteredTree == null) {
            return;
        }
        
        // Only a TestObject is saved; for a test run nothing is written here.
        if(this.fTessyObject instanceof TestObject) {
            this.fMemento.saveState(this.fFilteredTree.getViewer(), this.fTessyObject);
        }
    }
    
    // ============================================================================

    /**
     * Return a short string to be displayed for this test step.
     * 
     * @param obj expected to be one of:
     *          <ul>
     *          <li>TestStep,
     *          <li>TDBTestStep,
     *          <li>CteTestdataProvider,
     *          <li>CteTreeNode,
     *          <li>or null to use the current test data provider.
     *          </ul>
     * 
     * @return the label to be used
     */
    private String getName(final Object obj) {
        
        // Builds the header text. A TDBTestStep gives its name and modified flag, then the number
        // format below replaces the name. A plain step gives "2.3", a generator step "2", and a
        // modified one "*2.3"; a time step keeps its own name.
        String name = "";
        long id = -1L;
        boolean modified = false;
        
        Object object = obj;
        if(object == null) {
            // A null argument falls back to the clicked column's test step or the viewer's
            // provider.
            object = getTestdataProvider();
        }
        
        TestStep testStep = null;
        if(object instanceof CteTestdataProvider) {
            name = ((CteTestdataProvider)object).getName();
        }else if(object instanceof CteTreeNode) {
            name = ((CteTreeNode)object).getName();
        }else if(object instanceof TestStep) {
            testStep = (TestStep)object;
        }else if(object instanceof TDBTestStep) {
            final TDBTestStep tdbTestStep = (TDBTestStep)object;
            testStep = tdbTestStep.getTestStep();
            name = tdbTestStep.getName();
            modified = tdbTestStep.isModified();
        }else if(object != null) {
            // Any other object is shown through its toString.
            name = object.toString();
        }

        if(testStep != null) {
            if(testStep instanceof TimeStep) {
                name = testStep.getName();
            }else {
                if(testStep instanceof GeneratorTestStep) {
                    name = String.format("%d", Integer.valueOf(testStep.getTestCaseNumber()));
                }else {
                    name = String.format("%d.%d", Integer.valueOf(testStep.getTestCaseNumber()), Integer.valueOf(testStep.getTestStepNumber()));
                }
            }
            // Only test steps carry an id; CTE providers and nodes keep -1 and never show an id.
            id = testStep.getId();
        }

        final StringBuilder builder = new StringBuilder();

        if(modified) {
            builder.append('*');
        }

        builder.append(name);

        // Ids are appended only when the system property
        // com.obbebex.tessy.viewer.testitem.show_ids is true, for example "3.2 <17>".
        if(fShowElementIds && id != -1L) {

            builder.append(" <");
            builder.append(id);
            builder.append('>');
        }

        return builder.toString();
    }

    private Image getImage(final Object obj) {

        Object object = obj;

        // A TDBTestStep is unwrapped to its TestStep so both kinds get the same icon.
        if(object instanceof TDBTestStep) {
            object = ((TDBTestStep)object).getTestStep();
        }

        if(object instanceof CteTestdataProvider) {
            return null;
        }else if(object instanceof CteTreeNode) {
            return null;
        }else if(object instanceof TestStep) {
            final TestStep testStep = (TestStep)object;
            final Icon icon = ImageHelper.getIcon(testStep);
            final Set<Decorator> decorators = new HashSet<Decorator>();
            // A generator step gets a top-left decorator. Failed and passed decorators are only
            // added for executed steps, and failed wins when both states are present.
            if(object instanceof GeneratorTestStep) {
                decorators.add(Decorator.GENERATOR_TOP_LEFT);
            }
            final Set<TestDataState> testDataStates = testStep.getTestDataState();
            if(testDataStates.contains(TestDataState.EXECUTED)) {
                if(testDataStates.contains(TestDataState.TESTDATA_FAILED)) {
                    decorators.add(Decorator.FAILED);
                }else if(testDataStates.contains(TestDataState.TESTDATA_PASSED)) {
                    decorators.add(Decorator.PASSED);
                }
            }
            return icon.getImage(decorators);
        }
        return null;
    }

    /**
     * Tooltip falls back in order to the step name, its test case name, then the number form, each
     * skipped when null or empty. Generator steps get " [Generator]" appended, for example "4
     * [Generator]" for an unnamed step of an unnamed case 4.
     */
    private String getTooltip(final Object obj) {

        String name = null;

        Object object = obj;

        // Like getName, a null argument uses the current provider; if that is null too, the
        // tooltip is null.
        if(object == null) {
            object = getTestdataProvider();
        }

        TestStep testStep = null;

        if(object instanceof CteTestdataProvider) {
            name = ((CteTestdataProvider)object).getName();
        }else if(object instanceof CteTreeNode) {
            name = ((CteTreeNode)object).getName();
        }else if(object instanceof TestStep) {
            testStep = (TestStep)object;
        }else if(object instanceof TDBTestStep) {
            testStep = ((TDBTestStep)object).getTestStep();
        }else if(object != null) {
            name = object.toString();
        }

        if(testStep != null) {

            final boolean generator = testStep instanceof GeneratorTestStep;

            name = testStep.getName();

            if(name == null || name.isEmpty()) {

                name = testStep.getTestCase().getName();

                if(name == null || name.isEmpty()) {

                    if(generator) {
                        name = String.format("%d", Integer.valueOf(testStep.getTestCaseNumber()));
                    }else {
                        name = String.format("%d.%d", Integer.valueOf(testStep.getTestCaseNumber()), Integer.valueOf(testStep.getTestStepNumber()));
                    }
                }
            }

            if(generator) {
                name += " [Generator]";
            }
        }

        return name;
    }

    /**
     * Keeps the active element consistent with scrolling: when virtual columns leave the visible
     * area, an active cell is cleared, since it may belong to a column that is no longer shown.
     */
    private final class ColumnListener implements VirtualColunmVisibilityListener {

        @Override
        public void virtualColumnsLeave(final List<VirtualColumn> columns) {
            
            // The listener can still fire during disposal, so a missing or disposed control ends
            // it early.
            final Control control = getControl();
            
            if(control == null || control.isDisposed()) {
                return;
            }
            
            // An active row or column header stays active; only a cell is cleared.
            if(getActiveElement() instanceof ViewerCell) {
                
                clearActiveElement();
            }
        }

        @Override
        public void virtualColumnsEntered(final List<VirtualColumn> columns) {
        }
    }
}
