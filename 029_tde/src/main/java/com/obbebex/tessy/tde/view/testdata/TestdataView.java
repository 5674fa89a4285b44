/*
 * An Eclipse view part that shows and edits the test data of the test object chosen in the
 * document tree, through a MatrixViewer fed by a TDB test data provider. Document tree selections
 * choose the module and the test object or test run. Test item and test result selections choose
 * which test step column is shown. Both are followed only while the recorded perspective allows
 * it. Perspective activation stores an ActivePerspective value that later decides the column
 * minimum, the provider kind and what saving does. fModule, fTestObject, fTDBTestobject and
 * fTestStep are shared by all these paths, and doSetModule opens the module's interface database
 * before the test object is wrapped for the viewer.
 */
package com.obbebex.tessy.tde.view.testdata;

import com.obbebex.event.api.EventBatch;
import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventService;
import com.obbebex.event.api.EventType;
import com.obbebex.event.util.EventFilterBuilder;
import com.obbebex.event.util.EventFilters;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.preferences.api.PreferenceAdapter;
import com.obbebex.preferences.api.PreferenceListener;
import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.cte.api.service.CteServiceConsumer;
import com.obbebex.tessy.idb.api.IDBDatabase;
import com.obbebex.tessy.idb.api.IDBDatabaseFactory;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ModuleState;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestItemContainer;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestRun;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.sce.api.ScenarioTestObject;
import com.obbebex.tessy.services.testdata.TestStepGenerator;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBTestobjectChangedListener;
import com.obbebex.tessy.tdb.api.TDBTestobjectHistory;
import com.obbebex.tessy.tde.view.testdata.model.TreeParent;
import com.obbebex.tessy.ui.commons.ConsoleAccess;
import com.obbebex.tessy.ui.commons.service.TessySaveException;
import com.obbebex.tessy.ui.commons.service.TessySaveRequestListener;
import com.obbebex.tessy.ui.commons.service.TessySaveService;
import com.obbebex.tessy.ui.commons.service.TessyViewService;
import com.obbebex.ui.commons.EventHandler;
import com.obbebex.ui.commons.UI;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PerspectiveAdapter;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * As ModifyListener it hears edits in its own viewer to mark itself dirty; as
 * TessySaveRequestListener it performs saves; as tabbed property contributor it supplies the
 * property sheet page.
 */
public class TestdataView extends ViewPart implements CteServiceConsumer, ModifyListener, TessySaveRequestListener,
        ITabbedPropertySheetPageContributor {

    public static final String HIGHLIGHT_UNDEFINED_VALUES = "Preferences.TDE.HighlightUndefinedValues";

    /**
     * Perspective seen by the last activation. It decides which selections are followed, whether
     * the viewer gets the whole TDB object or only its provider, and which branch saveRequested
     * takes.
     */
    private enum ActivePerspective {
        TDE, CTE, SCE, OTHER;
    }

    private MatrixViewer fViewer;
    private final ConsoleAccess fConsole = new ConsoleAccess();
    /**
     * Module whose interface database was opened through IDBDatabaseFactory; doSetModule closes it
     * before switching to another module.
     */
    private Module fModule;
    /**
     * Model test object currently loaded. It is null while a test run is shown, since
     * doSetTestObject(TestRun) clears it, and null for read-only objects, which
     * doSetTestObject(TestObject) turns into null.
     */
    private TestObject fTestObject;
    /**
     * Last step passed to doSetTestStep, so a repeated call with the same step returns early.
     */
    private TestStep fTestStep;
    private ActivePerspective fActivePerspective;
    private TabbedPropertySheetPage fSheetPage;
    /**
     * Kept by init, which the workbench calls before createPartControl, so the viewer can restore
     * its state when it is built.
     */
    private IMemento fMemento;

    private final EventService fEventService = Services.require(EventService.class);

    /**
     * Registered with the event service in createPartControl and removed in dispose.
     */
    private final EventHandler fTessyObjectEventListener = new TessyObjectEventListener();

    private final ISelectionListener fDocumentSelectionListener = new ISelectionListener() {
        @Override
        public void selectionChanged(final IWorkbenchPart part, final ISelection selection) {
            TestdataView.this.handleDocumentSelection(selection);
        }
    };

    /**
     * One handler serves both the test item view and the test result view.
     */
    private final ISelectionListener fTestItemSelectionListener = new ISelectionListener() {
        @Override
        public void selectionChanged(final IWorkbenchPart part, final ISelection selection) {
            TestdataView.this.handleTestItemSelection(selection);
        }
    };

    private final IPerspectiveListener fPerspectiveListener = new PerspectiveAdapter() {

        @Override
        public void perspectiveChanged(final IWorkbenchPage page, final IPerspectiveDescriptor perspective,
                final String changeId) {
        }

        @Override
        public void perspectiveActivated(final IWorkbenchPage page, final IPerspectiveDescriptor perspective) {
            TestdataView.this.doPerspectiveActivated(perspective.getId());
        }

        // Cancelling first keeps an open cell editor from holding an unapplied value while the
        // save query runs.
        @Override
        public void perspectiveDeactivated(final IWorkbenchPage page, final IPerspectiveDescriptor perspective) {
            // cancel any active cell editor when leaving the perspective
            TestdataView.this.cancelEditing();
            Services.require(TessySaveService.class).querySave(
                    "com.obbebex.tessy.perspective.tde.TestdataView", false);
        }
    };

    /**
     * Applies interface preferences to the live viewer.
     */
    private final PreferenceListener fPreferenceListener = new PreferenceAdapter() {
        @Override
        public void valueChanged(final PreferenceService service, final String key, final String oldValue,
                final String newValue) {
            if (key.equals("interface.sort")) {
                if (service.getBoolean(key)) {
                    // fComparator is declared further down but is assigned during construction,
                    // before any preference callback can arrive.
                    TestdataView.this.getViewer().getViewer().setComparator(TestdataView.this.fComparator);
                } else {
                    TestdataView.this.getViewer().getViewer().setComparator(null);
                }
            } else if (key.equals("interface.hideTypeNames") || key.equals("interface.showAsapUnit")
                    || key.equals("interface.showAliasNames")) {
                TestdataView.this.getViewer().getViewer().refresh();
            } else if (key.equals("interface.hideEmptySections")) {
                // Hands the viewer its own current provider again, so it is applied once more
                // under the new setting.
                TestdataView.this.getViewer()
                        .setTestdataProvider(TestdataView.this.getViewer().getTestdataProvider());
            } else if (key.equals("interface.showUnusedStructNames")) {
                // A static flag on ViewModelBuilder; nothing is refreshed in this branch, so it
                // shows the next time a model is built.
                ViewModelBuilder.SHOW_ALL_COMPONENTS = service.getBoolean(key);
            }
        }
    };
    /**
     * TDB wrapper of the shown test object or test run. Registered change listeners are told each
     * time doSetTestObject(TDBTestobject) assigns it.
     */
    private TDBTestobject fTDBTestobject;
    /**
     * Created by the first addTestobjectChangeListener call and null before it;
     * fireTestobjectChanged does nothing while it is null.
     */
    private Set<TDBTestobjectChangedListener> fListeners;

    @Override
    public void dispose() {
        // Undoes the registrations made by hookListener and createPartControl before the part goes
        // away.
        UI.removePerspectiveListener(this.fPerspectiveListener);
        this.fEventService.removeBatchListener(this.fTessyObjectEventListener);
        Services.require(PreferenceService.class).removeListener(this.fPreferenceListener);
        super.dispose();
    }

    private void cancelEditing() {
        // Each guard returns quietly: the viewer may not exist yet, its control may be disposed,
        // or no editor may be open. That lets the perspective listener and saveRequested call this
        // at any point in the view's life.
        final ColumnViewer viewer = this.fViewer == null ? null : this.fViewer.getViewer();
        if (viewer == null) {
            return;
        }
        if (viewer.getControl().isDisposed()) {
            return;
        }
        if (!viewer.isCellEditorActive()) {
            return;
        }
        viewer.cancelEditing();
    }

    /**
     * Creates and initializes the viewer and registers the listeners for the Document Tree,
     * Test Item and Test Result views.
     *
     * @param parent the parent composite
     */
    @Override
    public void createPartControl(final Composite parent) {
        // The viewer must exist first, because every later step here and every listener uses
        // fViewer.
        this.fViewer = new MatrixViewer(parent);
        final PreferenceService preferences = Services.require(PreferenceService.class);
        if (preferences.getBoolean("interface.sort")) {
            getViewer().getViewer().setComparator(this.fComparator);
        }
        ViewModelBuilder.SHOW_ALL_COMPONENTS = preferences.getBoolean("interface.showUnusedStructNames");
        // Every text modification in the viewer reaches modifyText, which marks the view dirty.
        this.fViewer.addModifyListener(this);
        final MenuManager menuManager = new MenuManager();
        this.fViewer.getControl().setMenu(menuManager.createContextMenu(this.fViewer.getControl()));
        // Registering the menu with the viewer as selection provider lets menu contributions act
        // on the viewer's selection.
        getSite().registerContextMenu(menuManager, this.fViewer.getViewer());
        Services.require(TessyViewService.class).addView("com.obbebex.tessy.perspective.tde.TestdataView",
                this);
        final IContextService context_service = getSite().getService(
                IContextService.class);
        context_service.activateContext("com.obbebex.tessy.tde.context");
        // Viewer selections become this part's workbench selection, which the tabbed property
        // sheet from getAdapter follows.
        getSite().setSelectionProvider(this.fViewer.getViewer());
        // fMemento is null when the workbench has no saved state for this view.
        this.fViewer.load(this.fMemento);
        // hookListener takes the perspective the view starts in; outside TDE and SCE selections
        // are ignored until a perspective activation sets one of them.
        hookListener();
        // Listeners are attached after hookListener, so the starting state comes from
        // hookListener's own perspective call rather than from a selection event.
        fEventService.addBatchListener(this.fTessyObjectEventListener);
        Services.require(TessySaveService.class).registerSaveListener(this);
        UI.addPostSelectionListener("com.obbebex.tessy.views.DocumentTreeView", this.fDocumentSelectionListener, this);
        UI.addPostSelectionListener("com.obbebex.tessy.views.TestItemView", this.fTestItemSelectionListener, this);
        UI.addPostSelectionListener("com.obbebex.tessy.views.TestResultView", this.fTestItemSelectionListener, this);

        // Refreshes the viewer when this view is activated or deactivated.
        final PaintListener paintListener = new PaintListener();
        UI.addPartListener(paintListener);
    }

    /**
     * Builds the title from the selected test object and the dirty flag; for example, an object
     * named abc with unsaved changes gives *Test Data of 'abc'.
     */
    private void updatePartName() {
        String partName = "Test Data";
        final TestObject testObject = UI.getSelectedElement("com.obbebex.tessy.views.DocumentTreeView", TestObject.class);
        if (testObject != null) {
            partName = new StringBuilder(partName).append(" of '").append(testObject.getName()).append("'").toString();
        }
        if (Services.require(TessySaveService.class).isDirty(this)) {
            partName = new StringBuilder("*").append(partName).toString();
        }
        setPartName(partName);
    }

    protected void handleTestItemSelection(final ISelection selection) {
        // Selections are ignored in every perspective but TDE. handleTDEactivated replays the
        // current test item selection when TDE becomes active.
        if (this.fActivePerspective != ActivePerspective.TDE) {
            return;
        }
        if (selection instanceof IStructuredSelection) {
            final IStructuredSelection structured_selection = (IStructuredSelection) selection;
            // Only a single selected TestItem is followed; multiple selections leave the viewer as
            // it is.
            if (1 == structured_selection.size()) {
                final Object element = structured_selection.getFirstElement();
                if (element instanceof TestItem) {
                    final TestItem selectedItem = (TestItem) element;
                    final TestStep testStep = selectTestStep(selectedItem);
                    updateColumnSelection(testStep);
                }
            }
        }
    }

    /**
     * Changes the column only when the viewer's active element is a tree column and the provider
     * is a single TDB test step different from the one selected. A null step, or a different
     * active element, leaves the column alone.
     */
    private void updateColumnSelection(final TestStep testStep) {
        if (testStep == null) {
            return;
        }
        final Object activeElement = this.fViewer.getActiveElement();

        if (activeElement instanceof TreeColumn) {
            final Object provider = this.fViewer.getTestdataProvider();
            if (provider instanceof TDBTestStep) {
                final TDBTestStep tdbTestStep = (TDBTestStep) provider;
                if (tdbTestStep.getTestStep() != testStep) {
                    // The shown step provider comes from fTDBTestobject in doSetTestStep, so the
                    // new column is looked up in that same object.
                    this.fViewer.selectColumn(this.fTDBTestobject.getTestStep(testStep));
                }
            }
        }
    }

    /**
     * Resolves an item to the step to show. A step stands for itself; a master test case gives its
     * generator step; another test case gives its first step; a container is searched depth-first
     * and gives the first step any child yields. For example, a container holding an empty
     * container and then a plain test case gives that test case's first step, because the empty
     * child yields null and the loop goes on.
     */
    protected TestStep selectTestStep(final TestItem<?> testitem) {
        TestStep testStep = null;
        if (testitem instanceof TestStep) {
            testStep = (TestStep) testitem;
        } else if (testitem instanceof TestCase) {
            final TestCase tc = (TestCase) testitem;
            if (tc.getTestItemType().contains(TestItemType.MASTER)) {
                testStep = tc.getGeneratorTestStep();
            } else {
                // get(0) throws for a non-master test case without steps.
                testStep = tc.getTestStepList().get(0);
            }
        } else if (testitem instanceof TestItemContainer) {
            for (final TestItem<?> i : ((TestItemContainer<?>) testitem).getTestItems()) {
                testStep = selectTestStep(i);
                if (testStep != null) {
                    break;
                }
            }
        }
        if (testStep != null) {
            // Scrolls the viewer so the resolved step is visible.
            this.fViewer.ensureVisible(testStep);
        }
        return testStep;
    }

    protected void handleDocumentSelection(final ISelection selection) {
        // The provider is cleared before the perspective check, so the viewer drops the previous
        // data even when this perspective ignores the selection.
        updatePartName();
        setTestdataProvider((TDBTestdataProvider) null);
        if (this.fActivePerspective != ActivePerspective.TDE && this.fActivePerspective != ActivePerspective.SCE) {
            return;
        }

        final TessyObject<?> tessyObject = (TessyObject<?>) UI.getSelectedElement(selection, TessyObject.class);
        // A module shows no test data of its own: both the model test object and its TDB wrapper
        // are cleared.
        if (tessyObject instanceof Module) {
            doSetModule((Module) tessyObject);
            doSetTestObject((TestObject) null);
            doSetTestObject((TDBTestobject) null);
        } else if (tessyObject instanceof TestObject) {
            doSetTestObject((TestObject) tessyObject);
        } else if (tessyObject instanceof TestRun) {
            doSetTestObject((TestRun) tessyObject);
        } else {
            // Anything else, including an empty selection, unloads module and test object.
            doSetModule(null);
            doSetTestObject((TestObject) null);
            doSetTestObject((TDBTestobject) null);
        }
    }

    private void hookListener() {
        UI.addPerspectiveListener(this.fPerspectiveListener);
        Services.require(PreferenceService.class).addListener(this.fPreferenceListener);
        // no perspective event comes for the perspective the program starts in
        doPerspectiveActivated(UI.getPerspectiveId());
    }

    /**
     * Maps the perspective id to its handler. Any id other than the TDE, CTE and SCE ones falls to
     * OTHER.
     */
    private void doPerspectiveActivated(final String id) {
        if ("com.obbebex.tessy.perspective.tde".equals(id)) {
            handleTDEactivated();
        } else if ("com.obbebex.tessy.perspective.cte".equals(id)) {
            handleCTEactivated();
        } else if ("com.obbebex.tessy.perspective.sce".equals(id)) {
            handleSCEactivated();
        } else {
            handleOtherActivated();
        }

        // The dirty flag is cleared on every perspective switch; the deactivation handler has
        // already offered a save.
        Services.require(TessySaveService.class).setDirty(this, false);
        // The title is updated after the handlers, in a later UI event, so it reads the dirty flag
        // that has just been cleared.
        this.fViewer.getControl().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                TestdataView.this.updatePartName();
            }
        });
    }

    /**
     * On entering TDE the view replays the selections made while another perspective was active.
     * The document tree goes first, so the test object is loaded before a step column is chosen
     * for it.
     */
    private void handleTDEactivated() {
        this.fViewer.getFilteredTree().setMinimalColumnCount(0);
        this.fActivePerspective = ActivePerspective.TDE;
        handleDocumentSelection(UI.getSelection("com.obbebex.tessy.views.DocumentTreeView"));
        handleTestItemSelection(UI.getSelection("com.obbebex.tessy.views.TestItemView"));
    }

    private void handleCTEactivated() {
        // CTE keeps at least one column and starts with no provider; data arrives later through
        // testdataProviderChanged.
        this.fViewer.getFilteredTree().setMinimalColumnCount(1);
        this.fActivePerspective = ActivePerspective.CTE;
        setTestdataProvider((TDBTestdataProvider) null);
    }

    /**
     * SCE keeps the current provider and does not replay selections; document selections are
     * followed again from the next event.
     */
    private void handleSCEactivated() {
        this.fViewer.getFilteredTree().setMinimalColumnCount(0);
        this.fActivePerspective = ActivePerspective.SCE;
    }

    /**
     * OTHER changes neither the viewer nor the column minimum, only the recorded perspective, so
     * later selections are ignored.
     */
    private void handleOtherActivated() {
        this.fActivePerspective = ActivePerspective.OTHER;
    }

    /**
     * Both overloads write a trace line to standard output and forward to the viewer. Callers cast
     * null to pick one.
     */
    private void setTestdataProvider(final TDBTestobject provider) {
        System.out.printf("TestDataView.setTestdataProvider(%s)\n", provider == null ? "null" : provider.toString());
        this.fViewer.setTestdataProvider(provider);
    }

    private void setTestdataProvider(final TDBTestdataProvider provider) {
        System.out.printf("TestDataView.setTestdataProvider(%s)\n", provider == null ? "null" : provider.toString());
        this.fViewer.setTestdataProvider(provider);
    }

    /**
     * Passing the focus request to the viewer's control.
     */
    @Override
    public void setFocus() {
        this.fViewer.getControl().setFocus();
    }

    /**
     * Switching to another module closes the old module's database, while the same module returns
     * at once. A null or not yet ANALYZED module clears the viewer model; otherwise the database
     * is opened, and a null result is logged to the console.
     */
    private void doSetModule(final Module module) {
        final IDBDatabaseFactory factory = IDBDatabaseFactory.getInstance();
        if (this.fModule != null) {
            if (this.fModule == module) {
                return;
            }
            factory.closeDatabase(this.fModule);
            // With fTestObject already null, hasTestObjectChanged(null) on the next line is false,
            // so that call returns without touching the viewer.
            this.fTestObject = null;
            doSetTestObject((TestObject) null);
        }
        this.fModule = module;
        if (this.fModule == null) {
            this.fViewer.setModel(null);
            return;
        }
        if (!this.fModule.getModuleState().contains(ModuleState.ANALYZED)) {
            this.fViewer.setModel(null);
            return;
        }
        try {
            final IDBDatabase idb_database = factory.openDatabase(this.fModule);
            if (idb_database != null) {
                return;
            }
            this.fConsole.log(String.format("Failed to load interface for `%s`\n", this.fModule.getName()));
        } catch (final Exception e) {
        	e.printStackTrace();
        }
    }

    private void doSetTestObject(TestObject testobject) {
        // Read-only test objects are treated like no selection and are never loaded through this
        // path.
        if(testobject !=null  && testobject.isReadOnly()){
            testobject = null;
        }

        if (!hasTestObjectChanged(testobject)) {
            return;
        }
        if (testobject != null) {
            // The module goes first so that its interface database is open before the TDB object
            // is built and its defines are read.
            doSetModule(testobject.getModule());
        }
        this.fTDBTestobject=null;
        this.fTestObject = testobject;
        if (this.fTestObject != null) {
            try {

                this.fTDBTestobject = TDBFactory.createTestObject(this.fTestObject);
                // The TDB overload sets the viewer provider and notifies the change listeners.
                doSetTestObject(this.fTDBTestobject);
            } catch (final Exception e) {
            	e.printStackTrace();
            }
        } else {
            doSetTestObject((TDBTestobject) null);
        }
        if(testobject!=null){
            if(testobject.isReadOnly()){
                getViewer().setEnabled(false);
            }else{
                getViewer().setEnabled(true);
            }
        }else{
            getViewer().setEnabled(true);
        }
    }

    /**
     * Reports whether a selection needs a reload. A test run counts as a change whenever a model
     * test object is loaded; otherwise its owning test object is compared. For two different
     * objects the answer is true, and for two nulls it is false. For the same non-null object it
     * is true unless the viewer's provider is a TDBTestobject wrapping that very object. For
     * example, if object A is loaded but the viewer shows a single TDBTestStep after a step was
     * picked, reselecting A returns true and reloads it.
     */
    private boolean hasTestObjectChanged(final TessyObject<?> object) {
        TestObject testobject = null;
        if (object instanceof TestObject) {
            testobject = (TestObject) object;
        } else if (object instanceof TestRun) {
            if (this.fTestObject != null) {
                return true;
            }
            testobject = ((TestRun) object).getTestObject();
        }
        if (this.fTestObject == testobject) {
            if (this.fTestObject != null) {
                final Object provider = getViewer().getTestdataProvider();
                if (provider instanceof TDBTestobject) {
                    if (testobject != ((TDBTestobject) provider).getTestObject()) {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }

    private void doSetTestObject(final TDBTestobject testobject) {
        this.fTDBTestobject = testobject;
        // A null object bypasses the traced setter and clears the viewer directly.
        if (this.fTDBTestobject == null) {
            this.fViewer.setTestdataProvider(null);
        } else {
            // TDE shows the whole TDB object; other perspectives get only its test data provider.
            if (ActivePerspective.TDE == this.fActivePerspective) {
                setTestdataProvider(this.fTDBTestobject);
            } else {
                setTestdataProvider(this.fTDBTestobject.getTestdataProvider());
            }
            try {
                // Define names of the module's interface become proposals in the filtered tree,
                // each with a null image.
                final Map<String, Image> map=new HashMap<String, Image>();

                for(final String name : IDBDatabaseFactory.getInstance().openDatabase(this.fModule).getDefines().keySet()){
                    map.put(name,null);
                }
                this.fViewer.fFilteredTree.setglobalProposalMap(map);
            } catch (final Throwable t) {
                // Nothing to do
            }
        }
        // Listeners are told on every call, including when the object is cleared.
        fireTestobjectChanged();
    }

    private void doSetTestObject(final TestRun testrun) {
        if (!hasTestObjectChanged(testrun)) {
            return;
        }
        if (testrun != null) {
            // The test run is wrapped directly. fTestObject is cleared afterwards, so selecting
            // any test object later counts as a change in hasTestObjectChanged.
            doSetModule(testrun.getModule());
            doSetTestObject(TDBFactory.createTestObject(testrun));
            this.fTestObject = null;
        }
    }

    /**
     * Shows the given test step in the viewer, loading its test object first if none is set.
     *
     * @param teststep the test step to show, or null to reset the view
     */
    public void setTestStep(final TestStep teststep) {
        // A step selected with nothing loaded brings its own test object in first, since
        // doSetTestStep needs fTDBTestobject.
        if (this.fTDBTestobject == null && teststep != null) {
            doSetTestObject(teststep.getTestObject());
        }
        doSetTestStep(teststep);
    }

    private void doSetTestStep(final TestStep teststep) {
        // A null step offers a save and then unloads module, TDB object and test object.
        if (teststep == null) {
            Services.require(TessySaveService.class).querySave(
                    "com.obbebex.tessy.perspective.tde.TestdataView", false);
            doSetModule(null);
            doSetTestObject((TDBTestobject) null);
            doSetTestObject((TestObject) null);
            this.fTestStep = null;
            return;
        }
        if (this.fTestStep == teststep) {
            return;
        }
        this.fTestStep = teststep;
        try {
            // The TDB object is told the current step before its per-step provider is requested
            // and shown.
            this.fTDBTestobject.setTestStep(teststep);
            setTestdataProvider(this.fTDBTestobject.getTestStep(teststep));
        } catch (final Throwable t) {
        	t.printStackTrace();
        }finally {
        	// Runs even when switching steps failed. It resets the tree model and clears every
        	// tree item, so the rows are built again from the new provider.
        	Object input = fViewer.getViewer().getInput();
            if (input instanceof TreeParent) {

                TreeParent tp = (TreeParent)input;
                try{
                    tp.reset();
                    fViewer.getFilteredTree().getViewer().getTree().clearAll(true);
                    fViewer.getViewer().refresh();
                } catch (Throwable t) {
                	t.printStackTrace();
                }
            }
        }
    }

    public MatrixViewer getViewer() {
        return this.fViewer;
    }

    public void addTestobjectChangeListener(final TDBTestobjectChangedListener listener) {
        if (this.fListeners == null) {
            this.fListeners = new HashSet<TDBTestobjectChangedListener>();
        }
        // The set would ignore a duplicate anyway; the check keeps an add a no-op for listeners
        // already present.
        if (!this.fListeners.contains(listener)) {
            this.fListeners.add(listener);
        }
    }

    public TDBTestobject getTestobject() {
        return this.fTDBTestobject;
    }

    public void removeTestobjectChangeListner(final TDBTestobjectChangedListener listener) {
        if (this.fListeners != null) {
            this.fListeners.remove(listener);
        }
    }

    private void fireTestobjectChanged() {
        if (this.fListeners != null) {
            // The listeners run in a later UI event and read fTDBTestobject then, not when the
            // change happened. Two quick changes therefore both deliver the latest object.
            PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    for (final TDBTestobjectChangedListener l : TestdataView.this.fListeners) {
                        l.testobjectChanged(TestdataView.this.fTDBTestobject);
                    }
                }
            });
        }
    }

    public void testdataProviderChanged(final TDBTestdataProvider provider) {
        // the CTE extension service calls from its protocol thread
        PlatformUI.getWorkbench().getDisplay().asyncExec(() -> setTestdataProvider(provider));
    }

    @Override
    public void modifyText(final ModifyEvent e) {
        // Marks the view dirty, then refreshes the title in a later UI event so the asterisk
        // appears.
        final TessySaveService tess = Services.require(TessySaveService.class);
        if (tess != null) {
            tess.setDirty(this, true);
        }
        this.fViewer.getControl().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                TestdataView.this.updatePartName();
            }

        });
    }

    @Override
	public String getName() {
        return "Test Data";
    }

    @Override
    public List<String> getTags() {
        return Arrays.asList("com.obbebex.tessy.views.DocumentTreeView", "com.obbebex.tessy.perspective.tde.TestdataView");
    }

    @Override
    public void saveRequested() throws TessySaveException {
        final TessySaveService service = Services.require(TessySaveService.class);
        if (ActivePerspective.CTE == this.fActivePerspective) {
            final ViewPart view = Services.require(TessyViewService.class).getView("com.obbebex.tessy.perspective.cte.ClassificationTreeView");
            if (view != null) {
                final TessySaveRequestListener listener = (TessySaveRequestListener) view;
                // The CTE view's own save runs only when the save service does not already list it
                // as dirty.
                if (!service.isDirty(listener)) {
                    listener.saveRequested();
                }
            }
        } else if (ActivePerspective.SCE == this.fActivePerspective) {
            service.setDirty(this, false);
            getViewer().clearModified();
        } else if (this.fTDBTestobject != null){
            final EventService eventService=Services.require(EventService.class);
            final TestObject testobject = this.fTDBTestobject.getTestObject();

            boolean created=false;
            // The ALL_EVENTS filter stays installed for the whole generate-and-save run and is
            // removed in the finally block before the STATE event is fired.
            eventService.addFilter(EventFilters.ALL_EVENTS);
            try {
                final List<? extends TestItem<?>> testItems = testobject.getTestItems();
                for(final TestItem<?> testItem:testItems){
                    if(testItem instanceof TestCase){
                        if(testItem.getTestItemType().contains(TestItemType.MASTER)){
                            // Master steps are looked up by test item id in the TDB object; only
                            // modified ones lead to generation.
                            final TDBTestStep tdbTestStep = this.fTDBTestobject.getTestStep(testItem.getId());
                            final TestCase testcase = (TestCase)testItem;
                            if(null!=tdbTestStep){
                                if(tdbTestStep.isModified()){
                                    created=true;
                                    // An open cell editor is cancelled before steps are
                                    // regenerated under it.
                                    cancelEditing();
                                    final TestStepGenerator generator=new TestStepGenerator(testcase);
                                    final int count=generator.calculateTestSteps(tdbTestStep);

                                    boolean doGenerate = true;
                                    // Large counts need confirmation. For example, 1500 steps with
                                    // the answer No runs deleteTestSteps instead of generation.
                                    if (count > 1000) {
                                        final String message =
                                                String.format("%d test steps will be generated for testcase %d\n\nProceed?", count, testcase.getTestCaseNumber());

                                        if (!MessageDialog.openQuestion(getViewer().getControl().getShell(),
                                                "Generate test steps", message)) {
                                            doGenerate = false;
                                        }
                                    }
                                    // A final copy is needed for use inside the anonymous
                                    // runnable.
                                    final boolean g=doGenerate;

                                    final IRunnableWithProgress runnable = new IRunnableWithProgress() {
                                        @Override
                                        public void run(final IProgressMonitor monitor)
                                                throws InvocationTargetException, InterruptedException {
                                            if (g) {
                                                generator.generateTestSteps(monitor);
                                            } else {
                                                generator.deleteTestSteps(monitor);
                                            }
                                        }
                                    };

                                    // Generation runs forked and can be cancelled; the save below
                                    // runs forked and cannot.
                                    new ProgressMonitorDialog(getViewer().getControl().getShell()).run(true, true, runnable);
                                }
                            }
                        }
                    }
                    }
                new ProgressMonitorDialog(getViewer().getControl().getShell()).run(true, false, new SaveRunnable(this.fTDBTestobject));
                service.setDirty(this, false);
                getViewer().clearModified();
            }catch (final Throwable t) {
            	t.printStackTrace();
            	// Any failure, including cancellation, is rethrown as TessySaveException with the
            	// message text; the finally block still fires its events.
            	throw new TessySaveException(FileUtilities.getMessage(t));
            } finally{
                eventService.removeFilter(EventFilters.ALL_EVENTS);
                eventService.fireEvent(testobject, CommonEvent.STATE);
                // created is set for every modified master step, whether steps were generated or
                // deleted, and then INVALIDATE tells listeners to reload.
                if(created){
                    eventService.fireEvent(testobject, TessyEvent.INVALIDATE);
                }
            }
        }
        // The title and the tree are refreshed in a later UI event, and only while the control
        // still exists.
        this.fViewer.getControl().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                TestdataView.this.updatePartName();
                final AbstractTreeViewer viewer = TestdataView.this.fViewer.getViewer();
                if (viewer != null) {
                    if (!viewer.getControl().isDisposed()) {
                        viewer.refresh();
                    }
                }
            }
        });
    }

    @Override
    public String getContributorId() {
        // The tabbed property sheet uses the site id to find its contributed tabs.
        return getSite().getId();
    }

    @Override
	@SuppressWarnings({
        "rawtypes", "unchecked"
    })
    public Object getAdapter(final Class adapter) {
        if (adapter == IPropertySheetPage.class) {
            // One page is created on first request and reused for the life of the view.
            if (this.fSheetPage == null) {
                this.fSheetPage = new TabbedPropertySheetPage(this);
            }
            return this.fSheetPage;
        }
        return super.getAdapter(adapter);
    }

    /**
     * Replaces the shown object only when a different instance is passed.
     */
    public void setTestobject(final TDBTestobject testobject) {
        if(this.fTDBTestobject!=testobject){
            this.fTDBTestobject=testobject;
            setTestdataProvider(this.fTDBTestobject);
        }
    }

    /**
     * Reapplies the object even when it is the same instance, so the viewer rebuilds from it.
     */
    public void forceSetTestobject(final TDBTestobject testobject) {
        this.fTDBTestobject=testobject;
        setTestdataProvider(this.fTDBTestobject);
    }

    @Override
    public void init(final IViewSite site, final IMemento memento) throws PartInitException {
        super.init(site, memento);
        this.fMemento=memento;
    }

    @Override
    public void saveState(final IMemento memento) {
        super.saveState(memento);
        this.fViewer.save(memento);
    }

    /**
     * Reacts to model events for the shown test object or its module, in the UI thread.
     */
    private class TessyObjectEventListener extends EventHandler {

        @Override
        protected EventFilter createEventFilter(final EventFilterBuilder builder) {
            return builder.types(new EventType[]{TessyEvent.EVALUATED, TessyEvent.INTERFACE, TessyEvent.LOADED, TessyEvent.LOCK, CommonEvent.STATE,TessyEvent.INVALIDATE})
                    .classes(new Class[]{TessyObject.class, TDBTestobjectHistory.class}).build();
        }

        @Override
        protected void handleInUIThread(final EventBatch batch) {
            if(TestdataView.this.fTDBTestobject==null){
                return;
            }

            // A scenario object is unwrapped so the batch is checked against its underlying test
            // object.
            TestObject testObject = TestdataView.this.fTDBTestobject.getTestObject();
            if(testObject instanceof ScenarioTestObject){
                testObject=((ScenarioTestObject)testObject).getTestObject();
            }
            if (batch.hasEvents(testObject, TessyEvent.INVALIDATE)) {
                // A read-only object is not reloaded here; the INVALIDATE event is fired again for
                // it instead.
                if(testObject.isReadOnly()){
                    TestdataView.this.fEventService.fireEvent(testObject, TessyEvent.INVALIDATE);
                }else{
                    // Redraw is off between clearing and reloading to hide the empty intermediate
                    // state. Clearing first sets fTestObject to null, so the reload counts as a
                    // change even for the same object.
                    getViewer().getControl().setRedraw(false);
                    doSetTestObject((TestObject) null);
                    doSetTestObject(testObject);
                    getViewer().getControl().setRedraw(true);
                }
            }
            // Lock or state changes enable or disable editing to match the object's read-only
            // flag.
            if (batch.hasEvents(testObject, TessyEvent.LOCK,CommonEvent.STATE)) {
                if (testObject.isReadOnly()){
                    fViewer.setEnabled(false);
                }
                else {
                    fViewer.setEnabled(true);
                }
            }
            if (batch.hasEvents(testObject, TessyEvent.EVALUATED)) {
            	// After an evaluation, cached data, selection, active element and modified marks
            	// are dropped and the history is reloaded.
            	fTDBTestobject.invalidateTestData();
            	fViewer.getViewer().setSelection(StructuredSelection.EMPTY);
            	fViewer.clearActiveElement();
            	fViewer.clearModified();
            	MatrixViewerHelper.loadHistory((TessyObject) testObject);
            	if (ActivePerspective.TDE == TestdataView.this.fActivePerspective) {
            		// With a failed-cases or failed-steps filter on, the object is reapplied so
            		// the filter works on the new results.
            		boolean isColumnFilterSet = UI.getToggleState ("TDE.ShowFailedTestCases") || UI.getToggleState ("TDE.ShowFailedTestSteps");
            		if (isColumnFilterSet) {
                	    forceSetTestobject(fTDBTestobject);
            		}
            	}
            	
            }
            if (batch.hasEvents(testObject.getModule(), TessyEvent.INTERFACE)) {
                if (TestdataView.this.fModule != null) {
                    TestObject testobject = null;
                    // The same test object is reloaded only if the module is still analyzed;
                    // otherwise null unloads it. Clearing fTestObject first makes the reload count
                    // as a change.
                    if (TestdataView.this.fModule.getModuleState().contains(ModuleState.ANALYZED)) {
                        testobject = TestdataView.this.fTestObject;
                    }
                    TestdataView.this.fTestObject = null;
                    doSetTestObject(testobject);
                }
            }
            // History loaded for the active test run is shown only when modified values are
            // highlighted.
            if(batch.hasEventsWithData(TDBTestobjectHistory.class,TessyEvent.LOADED,testObject.getActiveTestRun())){
                if(UI.getToggleState("TDE.highlightModifiedValues")){
                    fViewer.getViewer().refresh();
                }
            }
        }
    };

    private class SaveRunnable implements IRunnableWithProgress {
        /**
         * Holds the object passed at construction, so a later change of fTDBTestobject does not
         * affect a running save.
         */
        final TDBTestobject fTestObject;
        SaveRunnable(final TDBTestobject testobject) {
            this.fTestObject=testobject;
        }

        @Override
        public void run(final IProgressMonitor monitor) throws InvocationTargetException,
                InterruptedException {
            this.fTestObject.save(monitor);
        }
    }

    /**
     * Attached by createPartControl and the preference listener while interface.sort is on.
     */
    private final ViewerComparator fComparator = new TestdataViewerComparator();

    /**
     * Refreshes the viewer whenever this view gains or loses activation; other parts' events are
     * ignored.
     */
    private final class PaintListener implements IPartListener {

        @Override
        public void partActivated(final IWorkbenchPart part) {
            if(part == TestdataView.this){
                refresh();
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
            if(part == TestdataView.this){
                refresh();
            }
        }

        @Override
        public void partOpened(final IWorkbenchPart part) {
        }

        private void refresh(){
            final AbstractTreeViewer viewer = fViewer.getViewer();
            // Refreshing under an open cell editor would disturb the edit, so the refresh is
            // skipped then.
            if(!viewer.isCellEditorActive()){
            	viewer.refresh();
            }
        }
    }
}
