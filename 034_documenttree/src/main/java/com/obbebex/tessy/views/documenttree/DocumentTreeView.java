/*
 * Eclipse view that shows the open project's tree in a DocumentTreeViewer and connects it to the
 * workbench and the application's services. createPartControl builds the viewer, selection
 * provider, context menu, sorter, perspective listener, event listeners, preference listener and
 * drag support, and dispose removes the perspective, event and preference registrations. A project
 * LOADED event swaps the tree input on the UI thread, saving and restoring the tree state through
 * a TestProjectMemento that init fills from the workbench memento and saveState writes back.
 * Expanding a module node runs its analysis under a busy cursor with redraw off, then refreshes
 * that node. The project.sort preference switches a name sorter on and off while the view is open.
 */
package com.obbebex.tessy.views.documenttree;

import com.obbebex.event.api.EventBatch;
import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventService;
import com.obbebex.event.api.EventType;
import com.obbebex.event.util.EventFilterBuilder;
import com.obbebex.ite.model.common.api.service.IdServiceRegister;
import com.obbebex.ite.model.common.api.service.VersionIdService;
import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.preferences.api.PreferenceListener;
import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.model.common.api.Document;
import com.obbebex.tessy.model.common.api.Folder;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ModuleState;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestRun;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.project.api.TessyProjectService;
import com.obbebex.tessy.model.proxy.api.ModuleProxy;
import com.obbebex.tessy.model.proxy.api.TestObjectProxy;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.services.TessyModuleService;
import com.obbebex.tessy.services.common.SupportFile;
import com.obbebex.tessy.ui.commons.AbstractRefreshableView;
import com.obbebex.tessy.ui.commons.event.RequirementLinkingEventFilter;
import com.obbebex.tessy.ui.commons.service.DragDropService;
import com.obbebex.tessy.ui.commons.service.TessyViewService;
import com.obbebex.tessy.ui.save.util.TessySaveSelectionAdapter;
import com.obbebex.tessy.views.documenttree.memento.TestProjectMemento;
import com.obbebex.tessy.views.documenttree.viewer.DocumentTreeViewer;
import com.obbebex.ui.commons.EventHandler;
import com.obbebex.ui.commons.UI;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.contexts.IContextService;

/**
 * Listens to its own tree for expansion, so opening a module triggers its analysis, and to
 * preferences, so the sort setting takes effect without reopening the view.
 */
public class DocumentTreeView extends AbstractRefreshableView<DocumentTreeViewer> implements TreeListener, PreferenceListener  {
    /**
     * Created in createPartControl; getViewer and getProject return nothing useful before that.
     */
    private DocumentTreeViewer fViewer;

    /**
     * Attached to the viewer only while the overview perspective is active; the perspective
     * listener adds and removes it.
     */
    private MySelectionChangeListener fSelectionListener;

    /**
     * Keeps the tree state between init, project switches and saveState, so it must exist before
     * init runs.
     */
    private final TestProjectMemento fMemento = new TestProjectMemento();


    private PreferenceService fPreferenceService;
    private EventService fEventService;
    private EventHandler fProjectEventListener;
    private EventHandler fRequirementEventListener;
	/**
	 * Built once and reused each time the sort preference is turned back on.
	 */
	private DocumentTreeViewSorter fSorter;
    /**
     * Kept with the listener below so dispose can remove it; stays null when no window was active
     * at creation, and dispose then skips the removal.
     */
    private IWorkbenchWindow fWorkbenchWindow;
    private IPerspectiveListener fPerspectiveListener;

    /**
     * Order matters here: the viewer must exist before the selection provider, menu, listeners and
     * drag support are attached to it, and the listeners are registered before the open project is
     * set as input.
     */
    public void createPartControl(Composite parent) {
        final IWorkbenchPartSite workbenchSite = getSite();
        final IContextService service = workbenchSite.getService(IContextService.class);
        final IViewSite site = getViewSite();

        fViewer = new DocumentTreeViewer(parent, SWT.MULTI | SWT.FULL_SELECTION);        
        // The adapter, not the raw viewer, is the site's selection provider, so workbench
        // selection listeners and save handling see it under this view's id.
        TessySaveSelectionAdapter adapter = new TessySaveSelectionAdapter(fViewer, "com.obbebex.tessy.views.DocumentTreeView");
        site.setSelectionProvider(adapter);
        fSorter = new DocumentTreeViewSorter();
		// Only the value at creation is read here; later changes arrive through valueChanged.
		if (Services.require(PreferenceService.class).getBoolean("project.sort")) {
			getViewer().setSorter(fSorter);
		}
        // Created but not attached; it starts listening only when the overview perspective is next
        // activated.
        fSelectionListener = new MySelectionChangeListener();
        
        // The menu starts empty; registering it with the site lets other plug-ins contribute its
        // items for this viewer.
        MenuManager menuManager = new MenuManager();
        fViewer.getControl().setMenu(menuManager.createContextMenu(fViewer.getControl()));
        workbenchSite.registerContextMenu(menuManager, fViewer);
        // Enables this view's key-binding context while the view is active.
        service.activateContext("com.obbebex.tessy.views.documenttree.context");

        final TessyViewService viewerService = Services.require(TessyViewService.class);
        if (viewerService != null) {
            viewerService.addView("com.obbebex.tessy.views.DocumentTreeView", this);
        }
        final IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (workbenchWindow != null ) {
            fWorkbenchWindow = workbenchWindow;
            // In the overview perspective the page activates this view and selecting a node opens
            // the associated view; in any other perspective that behaviour is switched off.
            workbenchWindow.addPerspectiveListener(fPerspectiveListener = new IPerspectiveListener() {
                @Override
                public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {
                }
                @Override
                public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
                    if (perspective.getId().equals("com.obbebex.tessy.perspective.overview")) {
                        page.activate(DocumentTreeView.this);
                        getViewer().addSelectionChangedListener(fSelectionListener);
                    }
                    else {
                        getViewer().removeSelectionChangedListener(fSelectionListener);
                    }
                    
                    // After any perspective switch the selected node is scrolled into view, since
                    // the tree may have been resized or hidden.
                    TessyTreeItem item = UI.getSelectedElement(getViewer().getSelection(), TessyTreeItem.class);
                    if (item != null) {
                        getViewer().reveal(item);
                    }
                    
                }
            });
        }
        fPreferenceService = Services.require(PreferenceService.class);
        fEventService = Services.require(EventService.class);
        
        // Only LOADED events for Project objects reach the project listener.
        EventFilter projectFilter = new EventFilterBuilder().
                types(new EventType[] {TessyEvent.LOADED}).
                classes(new Class[] {Project.class}).
                build();
        fProjectEventListener = new ProjectEventListener();
        
        // Any batch passing the requirement filter triggers a full tree refresh in
        // RequirementEventListener.
        EventFilter requirementFilter = new RequirementLinkingEventFilter();
        fRequirementEventListener = new RequirementEventListener();
        
        fEventService.addBatchListener(fProjectEventListener, projectFilter);
        fEventService.addBatchListener(fRequirementEventListener, requirementFilter);
        // a view made after the project was loaded (a tab not shown at start) shows the open project
        Project openProject = Services.require(TessyProjectService.class).getOpenProject();
        if (openProject != null) {
            getViewer().setInput(openProject);
        }
        
        // This view receives treeExpanded calls for module analysis.
        getViewer().getTree().addTreeListener(this);
        Services.require(PreferenceService.class).addListener(this);
        DragDropService dragDropService = Services.require(DragDropService.class);
        // The drop support is registered only once per viewer, but a new drag listener is added on
        // every call.
        if (!dragDropService.isRegistered(fViewer) ) {
            dragDropService.register(fViewer, DND.DROP_COPY | DND.DROP_MOVE,
                    new Transfer[] {TextTransfer.getInstance()});
        }
        dragDropService.addDragSourceListener(fViewer, new DragListener());
    }

    /**
     * Relies on createPartControl having run, since fEventService and both event listeners are set
     * there.
     */
    @Override
    public void dispose() {
        if (fWorkbenchWindow != null) {
            fWorkbenchWindow.removePerspectiveListener(fPerspectiveListener);
        }
        fEventService.removeBatchListener(fProjectEventListener);
        fEventService.removeBatchListener(fRequirementEventListener);
        Services.require(PreferenceService.class).removeListener(this);
        super.dispose();
    }
    @Override
    public DocumentTreeViewer getViewer() {
        return fViewer;
    }

    /**
     * The project is whatever the viewer currently holds as input, so this changes after each
     * LOADED switch.
     */
    public Project getProject() {
        return fViewer.getProject();
    }

    @Override
    public void setFocus() {
        fViewer.getControl().setFocus();
    }

    /**
     * Opens the view that belongs to the selected element's kind when the user selects in the
     * tree.
     */
    private class MySelectionChangeListener implements ISelectionChangedListener{
        @Override
        public void selectionChanged(SelectionChangedEvent event) {
            // The preference is read on every selection, so turning it off stops the behaviour at
            // once.
            if(!fPreferenceService.getBoolean("project.showAssociatedView")) {
                return;
            }
            
            final TessyObject<?> tessyObject = (TessyObject<?>) UI.getSelectedElement(event.getSelection(), TessyObject.class);
            // For example a selected Module shows the property sheet, a TestObject the test item
            // view and a TestRun the test result view; folders, documents and anything else open
            // nothing.
            String viewId = null;
            if (tessyObject instanceof Module) {
                viewId = "org.eclipse.ui.views.PropertySheet";
            } 
            else if (tessyObject instanceof TestObject) {
                viewId = "com.obbebex.tessy.views.TestItemView";
            }
            else if (tessyObject instanceof TestRun) {
                viewId = "com.obbebex.tessy.views.TestResultView";
            }
            if (viewId == null) {
                return;
            }
            try {
                // VIEW_VISIBLE asks for the view to be shown rather than activated, so focus can
                // stay in the tree.
                UI.showView(viewId, null, IWorkbenchPage.VIEW_VISIBLE);
            }
            catch (Exception e) {
                IStatus error = new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                        e.getMessage(), e);
                Activator.getDefault().getLog().log(error);
            }
        }
    }
    

    @Override
    public void treeCollapsed(TreeEvent e) {
    }


    /**
     * Only expanding a Module node does work; other nodes expand normally.
     */
    @Override
    public void treeExpanded(TreeEvent e) {
        if (e.item instanceof TreeItem) {
            TreeItem item = (TreeItem) e.item;
            Object data = item.getData();
            if (data instanceof Module) {
                Module module = (Module) data;
                // Redraw stays off until the queued runnable below restores it in its finally
                // block, hiding the intermediate tree while analysis changes the module.
                fViewer.getTree().setRedraw(false);
                try {
                    // busyCursorWhile runs the analysis off the UI thread, showing a busy cursor
                    // and then a progress dialog if it takes long; the key state is sampled there,
                    // where the high bit 0x8000 means the key is held down.
                    PlatformUI.getWorkbench().getProgressService().busyCursorWhile(new IRunnableWithProgress() {
                        @Override
                        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                            // Shift skips the interface analysis, Ctrl forces a make
                            if ((OS.GetAsyncKeyState(OS.VK_SHIFT) & 0x8000) != 0) {
                                FileUtilities.trace("Warning - Open module with bypassing interface analyzation!\n");
                            }
                            else {
                                // A normal expansion never resets; only the Ctrl key changes the
                                // make flag.
                                analyzeModule(monitor, module, false, (OS.GetAsyncKeyState(OS.VK_CONTROL) & 0x8000) != 0);    
                            }
                        }
                    });
                }
                catch (Throwable t) {
                    
                }
                
                // Any failure from the analysis is swallowed above, so this runnable still runs
                // and redraw is always switched back on; a module not in ANALYZED state, for
                // example after a failed analysis, is collapsed again.
                fViewer.getControl().getDisplay().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            fViewer.refresh(module);
                            fViewer.setExpandedState(module,  module.getModuleState().contains(ModuleState.ANALYZED));
                        }
                        finally {
                            fViewer.getTree().setRedraw(true);
                        }
                    }
                });
                
            }
        }
    }

    /**
     * Delegates to the module service, passing the reset and make flags through unchanged.
     */
    private void analyzeModule(IProgressMonitor monitor, Module module, boolean with_reset, boolean force_make) {
        TessyModuleService service = Services.require(TessyModuleService.class);

        service.analyze(monitor, module, with_reset, force_make);
        
    }

    /**
     * fMemento must capture the current tree before it is written into the workbench memento,
     * otherwise the state from init or the last project switch would be saved.
     */
    @Override
    public void saveState(IMemento memento) {
        super.saveState(memento);
        fMemento.saveState(fViewer, getProject());
        fMemento.save(memento);
    }

    /**
     * Runs before createPartControl, so the loaded state waits in fMemento until a project is set
     * as input.
     */
    @Override
    public void init(IViewSite site, IMemento memento) throws PartInitException {        
        super.init(site, memento);
        fMemento.load(memento);
    }
    
    /**
     * Switches the tree to a newly loaded project, or imports a support file instead when the
     * TESSY_SUPPORT_FILE system property is set.
     */
    private class ProjectEventListener extends EventHandler {
        @Override
        protected void handleInUIThread(EventBatch batch) {
            // Copied into a list so the last project of the batch can be picked by index; a batch
            // with LOADED for A and then B shows only B.
            List<Project> projects = new ArrayList<Project>(batch.getObjects(Project.class, new EventType[] {TessyEvent.LOADED}));
            if (projects.isEmpty()) {
                return;
            }
            // just load the last project
            Project project = projects.get(projects.size() - 1);
            // Compared by identity, so a LOADED event for the project already shown changes
            // nothing.
            Object oldInput = getViewer().getInput();
            if (project != oldInput) {
                // With the TESSY_SUPPORT_FILE property set, the support file unpacked in that
                // folder's support.tgz is imported and the tree input stays unchanged.
                final Object support_file = System.getProperty("TESSY_SUPPORT_FILE");
                if (support_file != null) {
                    File folder = new File(support_file.toString());
                    // as below: the import reads the project that is open only after LOADED
                    UI.getDisplay().asyncExec(() -> new SupportFile(folder).importModule());
                }
                else {
                    // Captures the outgoing project's tree state while the viewer still holds it.
                    fMemento.saveState(fViewer, getProject());
                    // LOADED comes before the project service holds the project as open, which reading the modules needs
                    UI.getDisplay().asyncExec(() -> { getViewer().setInput(project);
                    // Runs after setInput, so getProject now returns the new project and its saved
                    // state is applied.
                    fMemento.restoreState(fViewer, getProject());
                    restoreDatabase(project); });
                }
            }
        }
        /**
         * Offers a restore only when the project has no documents and its backup folder is a
         * directory with at least one entry; a project that already has documents or has no
         * backups is left alone.
         */
        private void restoreDatabase(Project project) {
            if (project == null || !project.getDocumentList().isEmpty()) {
                return;
            }
            File backupFolder = project.getBackupFolder();
            if (backupFolder.isDirectory() && backupFolder.listFiles().length != 0) {
                ICommandService commandService = UI.getService(ICommandService.class);
                String commandId = "com.obbebex.tessy.views.documenttree.RestoreDatabase";
                Command command = commandService.getCommand(commandId);
                // The isInitialRestore parameter set to "true" tells the restore command it was
                // started by loading, not by the user.
                Map<String, String> parameters = Collections.singletonMap("com.obbebex.tessy.views.documenttree.RestoreDatabase.isInitialRestore", "true");
                // No trigger and no application context are passed; the command gets only its
                // parameters.
                ExecutionEvent event = new ExecutionEvent(command, parameters, null, null);
                ILog log = Activator.getDefault().getLog();
                try {
                    // executeWithChecks throws when the command is undefined, disabled or has no
                    // handler; each failure, like an execution error, is logged with its message
                    // only.
                    command.executeWithChecks(event);
                } catch (ExecutionException e) {
                    log.log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getMessage()));
                } catch (NotDefinedException e) {
                    log.log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getMessage()));
                } catch (NotEnabledException e) {
                    log.log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getMessage()));
                } catch (NotHandledException e) {
                    log.log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getMessage()));
                }
            }
        }
    }
    
    /**
     * Refreshes the whole tree on every requirement-linking batch, since any node's display may
     * depend on links.
     */
    private class RequirementEventListener extends EventHandler {
        @Override
        public void handleInUIThread(EventBatch batch) {
            getViewer().refresh();
            
        }
    }
    
    /**
     * Sorts tree nodes by name; installed and removed according to the project.sort preference.
     */
    private static class DocumentTreeViewSorter extends ViewerSorter {

		@Override
		public int category(Object element) {
			// Ranks node kinds from Document at 0 to TestRun at 4, with any other type at
			// Integer.MAX_VALUE.
			if (element instanceof Document) {
				return 0;
			}
			if (element instanceof Folder) {
				return 1;
			}
			if (element instanceof Module) {
				return 2;
			}
			if (element instanceof TestObject) {
				return 3;
			}
			if (element instanceof TestRun) {
				return 4;
			}
			return Integer.MAX_VALUE;
		}

		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			// Two test runs compare equal, so the sort leaves runs in the order they arrive rather
			// than sorting them by name.
			if (e1 instanceof TestRun && e2 instanceof TestRun) {
				return 0;
			}
			// Names are lowercased before comparing, so "alpha" comes before "Beta"; nodes of
			// different kinds are also ordered only by name, and elements that are not tree items
			// compare equal.
			if (e1 instanceof TessyTreeItem && e2 instanceof TessyTreeItem) {
				return ((TessyTreeItem) e1).getName().toLowerCase()
						.compareTo(((TessyTreeItem) e2).getName().toLowerCase());
			}
			return 0;
		}
	}
    
    /**
     * Turns a drag of modules or test objects into a text payload of their ids.
     */
    private class DragListener extends DragSourceAdapter {
        private ISelection selection;

        @Override
        public void dragStart(DragSourceEvent event) {
            // The selection is captured at drag start, so dragSetData uses what was selected when
            // the drag began even if the selection changes later.
            selection = fViewer.getSelection();
        }

        /**
         * Modules take precedence: if any module is selected, test objects are ignored. For module
         * proxies with ids 12 and 15 the payload is "MODULE_DRAG_ID:12;15;"; elements that are not
         * proxies are skipped, so the prefix can be sent with no ids after it.
         */
        @Override
        public void dragSetData(DragSourceEvent event) {
            IdServiceRegister register = Services.require(IdServiceRegister.class);
            StringBuilder sb = new StringBuilder();
            List<Module> modules = UI.getSelectedElements(selection, Module.class);
            if (!modules.isEmpty()) {
                sb.append("MODULE_DRAG_ID");
                sb.append(":");
                VersionIdService<TestDefinition> service = register.getVersionIdService(TestDefinition.class);
                for (Module module : modules) {
                    if (module instanceof ModuleProxy) {
                        sb.append(service.getElementId(((ModuleProxy) module).getDelegate()));
                        sb.append(';');
                    }
                }
            } else {
                List<TestObject> testObjects = UI.getSelectedElements(selection, TestObject.class);
                if (!testObjects.isEmpty()) {
                    sb.append("TESTOBJECT_DRAG_ID");
                    sb.append(":");
                    VersionIdService<Procedure> service = register.getVersionIdService(Procedure.class);
                    for (TestObject testObject : testObjects) {
                        if (testObject instanceof TestObjectProxy) {
                            sb.append(service.getElementId(((TestObjectProxy) testObject).getDelegate()));
                            sb.append(';');
                        }
                    }
                }
            }
            // The builder is empty only when neither modules nor test objects are selected, and
            // event.data is then left unset.
            if (sb.length() > 0) {
                event.data = sb.toString();
            }
        }

        @Override
        public void dragFinished(DragSourceEvent event) {
            // Clears the captured selection so a finished drag does not hold on to the dragged
            // elements.
            selection = StructuredSelection.EMPTY;
        }
    }

	/**
	 * Only project.sort is handled; setting or removing the sorter re-sorts the tree immediately.
	 */
	@Override
	public void valueChanged(PreferenceService service, String key, String oldValue, String newValue) {
		if (key.equals("project.sort")) {
			if (service.getBoolean(key)) {
				getViewer().setSorter(fSorter);
			}
			else {
				getViewer().setSorter(null);
				
			}
		}
	}

	/**
	 * Changes to preference defaults are ignored; only the current value matters through
	 * valueChanged.
	 */
	@Override
	public void defaultChanged(PreferenceService service, String key, String oldValue, String newValue) {
	}
}
