/*
 * Shows and edits the interface database of the module or test object selected in the document
 * tree, as a tree that follows that selection. handleSelection feeds the selection into
 * selectionChanged, which opens or closes the module database through moduleChanged and the test
 * object's function through testObjectChanged, then rebuilds the viewer with setModel. Module
 * events, preference changes and perspective switches all reuse that path. A memento keeps the
 * tree state of each selected object across switches. A shared ModifiedSourceProvider holds the
 * dirty flag, which drives the title and the save service, and saveDatabase commits the changes
 * and then verifies test data.
 */
package com.obbebex.tessy.tie.view;

import com.obbebex.event.api.EventBatch;
import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventService;
import com.obbebex.event.api.EventType;
import com.obbebex.event.util.EventFilterBuilder;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.preferences.api.PreferenceAdapter;
import com.obbebex.preferences.api.PreferenceListener;
import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.idb.api.IDBDatabase;
import com.obbebex.tessy.idb.api.IDBDatabaseFactory;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ModuleState;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestExecutionState;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestObjectState;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.sce.controller.ScenarioFactory;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tie.view.memento.InterfaceMemento;
import com.obbebex.tessy.ui.commons.AbstractRefreshableView;
import com.obbebex.tessy.ui.commons.service.TessySaveRequestListener;
import com.obbebex.tessy.ui.commons.service.TessySaveService;
import com.obbebex.ui.commons.EventHandler;
import com.obbebex.ui.commons.UI;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PerspectiveAdapter;
import org.eclipse.ui.PlatformUI;

public class InterfaceView extends AbstractRefreshableView<TreeViewer> {

	// context id
	private final static String CONTEXT_ID = "com.obbebex.tessy.tie.context"; //$NON-NLS-1$
	
	// view states
	private Module fModule;
	private IDBDatabase fIDBDatabase;
	private TestObject fTestobject;
	private IDBFunction	  fIDBFunction;

	// viewer
	private InterfaceViewer fViewer;
	
	// flags
	private boolean fActive;
	/**
	 * When true, the next selectionChanged reopens the module database and the test object's
	 * function even if the selection has not changed.
	 */
	private boolean fReload;
	/**
	 * Set by saveDatabase before it commits, so that the next INTERFACE event on the module is
	 * skipped once and the flag is cleared.
	 */
	private boolean fIgnoreChange;
	/**
	 * Set when a preference changes while the view's perspective is inactive, so that the model is
	 * rebuilt the next time the perspective is activated.
	 */
	private boolean fRefreshModel;
	
	// event handler
	private final EventService fEventService;
	private final EventHandler fEventHandler;
	
	// memento
	private final InterfaceMemento fMemento;
	
	// tessy object
	private TessyObject<?>	fTessyObject;
	
	/**
	 * Create view
	 */
	public InterfaceView() {
		fEventService = Services.require(EventService.class);
		fEventHandler = new ModuleEventListener();
		fMemento      = new InterfaceMemento(); 
	}
	
	/**
	 * Listen for module events.
	 */
	private class ModuleEventListener extends EventHandler {
		
		/**
		 * Runs on the UI thread. Deletion, or a state change that leaves the module unanalyzed,
		 * drops the module and shows an empty model. An INTERFACE change reloads the current
		 * selection, and a LOCK change toggles editability.
		 */
		@Override
		protected void handleInUIThread(EventBatch batch) {
			if (fModule != null) {
				if (batch.hasEvents(fModule, CommonEvent.DELETED)) {
					moduleChanged(null);
					setModel();
					return;
				} else if (batch.hasEvents(fModule, CommonEvent.STATE) && !fModule.getModuleState().contains(ModuleState.ANALYZED)) {
					moduleChanged(null);
					setModel();
					return;
				} else if (batch.hasEvents(fModule,TessyEvent.INTERFACE)) {
					if (!fIgnoreChange) {		
						Module module = fModule;
						TestObject testobject = fTestobject;
						// Clearing both fields makes selectionChanged treat the same module and
						// test object as new, so both are reopened from the database.
						fModule = null;
						fTestobject = null;
						selectionChanged(module,testobject);
						// Set after selectionChanged, which resets fReload, so that the following
						// selection change also forces a reload.
						fReload = true;
						// Restores the previous references whatever moduleChanged or
						// testObjectChanged left behind.
						fModule = module;
						fTestobject = testobject;
					}
					else {
						fIgnoreChange = false;
					}
				}
				if (batch.hasEvents(fModule, TessyEvent.LOCK)) {
					setEnabled(!fModule.isReadOnly());
	 			}
			}
		}
	} 

	/**
	 * Applies the same flag to the toolbar and to the tree control, and skips the control once it
	 * has been disposed.
	 */
	private void setEnabled(boolean enabled) {
		/*
		 * Enable / disable toolbar.
		 */
		setToolbarEnabled(enabled);
		/*
		 * Enable / disable view.
		 */
		if (fViewer != null) {
			if (!fViewer.getViewer().getControl().isDisposed())
				fViewer.getViewer().getControl().setEnabled(enabled);
		}
	}

	/**
	 * Registered against the document tree view in registerListener, so only that view's
	 * post-selections reach handleSelection.
	 */
	private final ISelectionListener fSelectionListener = new ISelectionListener() {
		public void selectionChanged(IWorkbenchPart part, ISelection selection) {
			handleSelection(selection);
		}
	};

	private final PreferenceListener fPreferenceListener = new PreferenceAdapter() {
		@Override
		public void valueChanged(PreferenceService prefs, String key, String oldValue, 
				String newValue) {
			
			// While another perspective is active, the change is only noted, and
			// perspectiveActivated rebuilds the model later.
			if (fActive == false) {
				 fRefreshModel = true;
				 return;
			}
			
			if (key.equals("interface.sort")) {
				if (prefs.getBoolean(key))
					 getViewer().setComparator(fComparator);
				else
					 getViewer().setComparator(null);
			} else if (Arrays.asList(
						new String[] {
							"interface.oneSectionForGlobalsAndExternals",
							"interface.showAvailableTypesForTestObjects",
							"interface.hideEmptySections",
							"interface.showDefinesForTestObjects" }).contains(key)) {
				// Preferences that change which sections or items exist need a full model rebuild.
				// The display-only keys below only need a refresh.
				fViewer.setModel(fIDBDatabase,fIDBFunction,isComponentTest(), isCPPTest());
			} else if (Arrays.asList(
						new String[] {
							"interface.hideTypeNames",
							"interface.showAliasNames",
							"interface.showAsapUnit" }).contains(key)) {
				getViewer().refresh();
			}
		}		
	};

	private final ViewerComparator fComparator = new InterfaceViewerComparator(); 
	
	TessySaveService saveService;
	TessySaveRequestListener saveListener;
	private IWorkbenchWindow fPerspectiveWindow;
	private PerspectiveAdapter fPerspectiveListener;
	/**
	 * Create control
	 */
	@Override
	public void createPartControl(Composite parent) {
       	
		// Created first, because the listeners, the context menu and the sort setting below all
		// use fViewer.
		fViewer = new InterfaceViewer(parent,this);
		
		/*
		 * Register context menu ids
		 */
		MenuManager menuManager = new MenuManager();
		Menu contextMenu = menuManager.createContextMenu(fViewer.getViewer().getControl());
		fViewer.getViewer().getControl().setMenu(contextMenu);
		getSite().registerContextMenu(menuManager,fViewer.getViewer());
		getSite().setSelectionProvider(fViewer.getViewer());
		
		registerListener();

		UI.bindContext(CONTEXT_ID,"com.obbebex.tessy.perspective.tie.TIEView");
		
		// Starts active, on the assumption that the part is created inside its own perspective.
		fActive = true;
		fReload = false;
		
		saveService = Services.require(TessySaveService.class);
		saveListener = new TessySaveRequestListener() { 
	
			@Override
			public String getName() { return "Test Interface" ;}

			@Override
			public List<String> getTags() { return Arrays.asList("com.obbebex.tessy.views.DocumentTreeView"); }

			@Override
			public void saveRequested() {
				// The save service calls back here, so a workbench save commits the interface
				// database.
				saveDatabase();
			}
		};
		
		saveService.registerSaveListener(saveListener);
		

		// The sort preference is applied once here. Later changes to it arrive through
		// fPreferenceListener.
		if (Services.require(PreferenceService.class).getBoolean("interface.sort")) {
		     getViewer().setComparator(fComparator);
		}
		
		// Only module objects and these four event types reach fEventHandler, which matches the
		// cases ModuleEventListener handles.
		EventFilter filter = new EventFilterBuilder().
				types(CommonEvent.DELETED,CommonEvent.STATE,TessyEvent.INTERFACE, TessyEvent.LOCK).
				classes(Module.class).
				build();
		fEventService.addBatchListener(fEventHandler, filter);

	}

	@Override
	public void dispose() {
		// Undoes each registration made in createPartControl and registerListener. The perspective
		// listener exists only if an active window was found.
		UI.removePostSelectionListener("com.obbebex.tessy.views.DocumentTreeView",fSelectionListener);
		fEventService.removeBatchListener(fEventHandler);
		Services.require(TessySaveService.class).unregisterSaveListener(saveListener);
		Services.require(PreferenceService.class).removeListener(fPreferenceListener);
		if (fPerspectiveWindow != null) {
			fPerspectiveWindow.removePerspectiveListener(fPerspectiveListener);
		}
		super.dispose();
	}
	
	
	/**
	 * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	 */
	public void setFocus() {
		fViewer.getControl().setFocus();
	}

	/**
	 * Get viewer
	 * 
	 * @return viewer
	 */
	public InterfaceViewer getInterfaceViewer() {
		return fViewer;
	}

	/**
	 * Get viewer
	 */
	@Override
	public TreeViewer getViewer() {
		return fViewer.getViewer();
	}
	
	/**
	 * Get idb function
	 * 
	 * @return idb function
	 */
	public IDBFunction getIDBFunction() {
		return fIDBFunction;
	}
	
	/**
	 * Get idb database
	 * @return idb data base
	 */
	public IDBDatabase getIDBDatabase() {
		return fIDBDatabase;
	}
	
	/**
	 * Check if viewer can be enabled
	 * 
	 * @return true if viewer can be enabled otherwise false
	 */
	private boolean checkEnable() {
		// A test object is editable only if it is unlocked, visible, not removed and without a
		// changed interface. Any other object is editable unless it is read-only. With no object
		// selected, editing is disabled.
		if (fTessyObject instanceof TestObject) {
			TestObject testobject = (TestObject)fTessyObject;
			if (testobject.getLocked() || (!testobject.isVisible()))
				return false;
			else {
				Set<TestObjectState> state = testobject.getTestObjectState();
				return !(state.contains(TestObjectState.REMOVED) || state.contains(TestObjectState.INTERFACE_CHANGED));
			}
		} 
		else if (fTessyObject != null)
			return !fTessyObject.isReadOnly();
		else
		   return false;
	}

	/**
	 * Set database model
	 */
	public void setModel() {
		
		// Clears the dirty flag before setTitle, so a freshly loaded model never shows the '*'
		// prefix.
		ModifiedSourceProvider.getInstance().setModified(false);
		setTitle();
		
		IDBDatabase idb = fIDBDatabase;
		// A removed test object is shown with a null database, so the viewer gets no interface to
		// display.
		if ((fTestobject != null) && fTestobject.getTestObjectState().contains(TestObjectState.REMOVED))
			idb = null;
		fViewer.setModel(idb,fIDBFunction,isComponentTest(),isCPPTest());
		fViewer.setEnabled(checkEnable());
	}
	
	/**
	 * Set view title
	 */
	void setTitle() {
		// For example, a modified, changed test object foo gives "*Interface of 'foo' (changed)".
		// The '*' and the name appear only while a module database is open.
		String title = "Interface";
		if (fIDBDatabase != null) {
			if (fTestobject != null) {
				
				title += " of '" + fTestobject.getName() + "'";
				Set<TestObjectState> state = fTestobject.getTestObjectState();
				if (state.contains(TestObjectState.REMOVED))
					title += " (removed)";
				else if (state.contains(TestObjectState.INTERFACE_CHANGED))
					title += " (changed)";
			}
			
			if (ModifiedSourceProvider.getInstance().getModified())
				title = '*' + title;
		}
		setPartName(title);
	}
	
	/**
	 * Set model dirty
	 * @param modified
	 */
	public void setModified(boolean modified) {
		// Acts only on a real transition. For example, calling it with true while already modified
		// returns at once, so the save service and the title are not updated twice.
		ModifiedSourceProvider instance = ModifiedSourceProvider.getInstance();
		if (instance.getModified()) {
			if (modified)
				return;
		} else {
			if (!modified) {
				return;
			}
		}
		saveService.setDirty(saveListener, modified);
		instance.setModified(modified);
		if (modified ) {
			setTitle();
		} else {
			setTitle();
		}
	}
	
	private void registerListener() {
		UI.addPostSelectionListener("com.obbebex.tessy.views.DocumentTreeView",fSelectionListener,this);
		PreferenceService prefService = Services.require(PreferenceService.class);
		prefService.addListener(fPreferenceListener);
		

		// Without an active window no perspective listener is installed, and fActive stays true
		// permanently.
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window != null) {
			fPerspectiveWindow = window;
			fPerspectiveListener = new PerspectiveAdapter() {
				@Override
				public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
					// Reactivating the interface perspective applies any deferred preference
					// rebuild with auto-expand off, then re-reads the tree selection and restores
					// the saved tree state of the selected object.
					if (perspective.getId().equals("com.obbebex.tessy.perspective.tie")) {
						fActive = true;
						if (fRefreshModel) {
							try {
								fViewer.setAutoExpand(false);
								fViewer.setModel(fIDBDatabase, fIDBFunction, isComponentTest(), isCPPTest());
								fRefreshModel = false;
							} finally {
								fViewer.setAutoExpand(true);
							}
						}
						// the 4.x workbench does not hand the tree's selection to the listener on activation
						handleSelection(UI.getStructuredSelection("com.obbebex.tessy.views.DocumentTreeView"));
						fTessyObject = UI.getSelectedElement("com.obbebex.tessy.views.DocumentTreeView",TessyObject.class);
						fMemento.restoreState(fViewer.getViewer(), fTessyObject);
					} else {
						// Any other perspective marks the view inactive, so preference changes are
						// deferred until it returns.
						checkModified(false);
						fActive = false;
					}
				}
				
				public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, 
						String changeId) {
				}
				
				public void perspectivePreDeactivate(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
					// Cancels an open cell edit so no edit is left pending. Then, when leaving
					// this perspective, stores the tree state of the current object and forgets
					// it.
					cancelEditing();
					if (perspective.getId().equals("com.obbebex.tessy.perspective.tie")) {
						fMemento.saveState(fViewer.getViewer(), fTessyObject);
						fTessyObject = null;
					}
				}
				
				public void perspectiveDeactivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
					if (perspective.getId().equals("com.obbebex.tessy.perspective.tie")) {
						// The empty selection makes selectionChanged call moduleChanged(null),
						// which closes the module database while the perspective is away.
						handleSelection(StructuredSelection.EMPTY);
					}
				}
			};
			window.addPerspectiveListener(fPerspectiveListener);
		}
		
	}
	
	/**
	 * Cancel editing
	 */
	private void cancelEditing() {
		// Returns quietly when there is no viewer, the control is disposed or no cell editor is
		// open.
		ColumnViewer viewer = fViewer == null ? null : fViewer.getViewer();
		if (viewer == null)
			return;

		if (viewer.getControl().isDisposed())
			return;

		if (!viewer.isCellEditorActive())
			return;

		viewer.cancelEditing();
	}
	
	/**
	 * Handle selection from test browser view
	 * @param selection
	 */
	private void handleSelection(ISelection selection) {
		
		Module module = null;
		TestObject testobject = null;
		
		// Identity comparison: the memento saves state for the old object only when a different
		// object instance is selected.
		TessyObject<?> tessyObject = (TessyObject<?>)UI.getSelectedElement(selection,TessyObject.class);
		boolean tessyObjectChanged = tessyObject != fTessyObject;
		if (tessyObjectChanged) {
			fMemento.saveState(fViewer.getViewer(), fTessyObject);
		}
		
		// A test object also selects its owning module. Anything else, including an empty
		// selection, clears both.
		if (tessyObject instanceof Module) {
			module = (Module)tessyObject;
			fTessyObject = module;
		} else if (tessyObject instanceof TestObject){
			testobject = (TestObject)tessyObject;
			module = testobject.getModule();
			fTessyObject = testobject;
		} else {
			fTessyObject = null;
		}
		
		try {
			// Auto-expand is off while the model is rebuilt, so the restored memento state decides
			// expansion. The finally block turns it back on even if loading throws.
			fViewer.setAutoExpand(false);
			if (!selectionChanged(module,testobject)) {
				// When the change is rejected, the document tree is set back to the object still
				// shown here.
				ISelectionProvider provider = UI.getSelectionProvider("com.obbebex.tessy.views.DocumentTreeView");
				if (provider != null) {
					if (fTestobject != null)
						provider.setSelection(new StructuredSelection(fTestobject));
					else if (fModule != null)
						provider.setSelection(new StructuredSelection(fModule));
				}
			} else {
				if (tessyObjectChanged) {
					fMemento.restoreState(fViewer.getViewer(), fTessyObject);
				}
			}
		} finally {
			fViewer.setAutoExpand(true);
		}
	}

	/**
	 * Selection changed
	 * 
	 * @param module selected module
	 * @param testobject selected test object
	 * @return true if selection accepted
	 */
	private boolean selectionChanged(Module module,TestObject testobject) {

		// The early return applies only when both the module and the test object are unchanged. A
		// selection of the same module without a test object still goes through the full path.
		if (module != null && module.equals(fModule) && testobject != null && testobject.equals(fTestobject))
			return true;

		if (!checkModified(true))
			return false;

		/*
		 * Check and set test object
		 */
		if ((module == null) || !module.equals(fModule) || fReload || (fIDBDatabase == null))
			moduleChanged(module);
		// Without an open database no function can be opened, so the test object is dropped as
		// well.
		if ((testobject == null) || (fIDBDatabase == null))  {
			fTestobject = null;
			fIDBFunction = null;
		}
		else {
			if (!testobject.equals(fTestobject) || fReload)
				testObjectChanged(testobject);
		}
		fReload = false;
		setModel();
		// For a test object named "Scenarios" without the INTERFACE state, the view is marked
		// dirty. asyncExec delays this until after setModel, which clears the dirty flag.
		if ((fTestobject != null) && fTestobject.getName().equals("Scenarios") && !fTestobject.getTestObjectState().contains(TestObjectState.INTERFACE)) {
			getViewer().getControl().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					setModified(true);
				}
			});
		}
				
		return true;
	}

	/**
	 * Check if model was modified; the check always passes.
	 * 
	 * @return true if model modified check passed
	 */
	private boolean checkModified(boolean cancel) {
		return true;
	}

	/**
	 * Test object changed
	 * @param testobject selected test object
	 */
	private void testObjectChanged(TestObject testobject) {
		// Sets the part name at once, with a removed or changed suffix. If opening the function
		// throws, the view falls back to "Interface" with no test object or function and shows an
		// error dialog.
		fViewer.clearMarked();
		fTestobject = testobject;
		String partName = fTestobject.getName();
		Set<TestObjectState> state = fTestobject.getTestObjectState();
		if (state.contains(TestObjectState.REMOVED )) {
			partName += " (removed)";
		} else if (state.contains(TestObjectState.INTERFACE_CHANGED)) {
			partName += " (changed)";
		}
		setPartName(partName);
		
		try {
			/*
			 * Open test object data
			 */
			fIDBFunction = IDBDatabaseFactory.getInstance().openTestObject(fTestobject);
		} catch (Throwable t) {
			setPartName("Interface");
			fTestobject = null;
			fIDBFunction = null;
			System.out.println(t.getMessage());
			String message = "Error loading interface database for function\n" + testobject.getName();
			MessageDialog.openError(fViewer.fFilteredTree.getShell(), "Error loading IDB",message);
 		}		
	}

	/**
	 * Module changed
	 */
	private void moduleChanged(Module module) {
		
		fViewer.clearMarked();
		
		IDBDatabaseFactory dbfactory = IDBDatabaseFactory.getInstance();
		// On a module change the old module's database is closed and all state that depends on it
		// is cleared. For the same module, the open references are kept until reopened below.
		if ((module == null) || !module.equals(fModule)) {
			fIDBDatabase = null;
			fIDBFunction = null;
			fTestobject = null;						
			dbfactory.closeDatabase(fModule);
		}
		
		fModule = module;
		// Only analyzed modules have an interface database to open. Editing is enabled by the
		// module's lock state. If opening fails, all four selection fields are cleared.
		if ((fModule != null) && fModule.getModuleState().contains(ModuleState.ANALYZED)) {

			try {
				fIDBDatabase = dbfactory.openDatabase(fModule);
				setEnabled(!fModule.getLocked());
			} catch (Throwable t) {
				fTestobject = null;
				fIDBFunction = null;
				fModule = null;
				fIDBDatabase = null;
				System.out.println(t.getMessage());
			}
		}
	}

	/**
	 * Save database
	 */
	public void saveDatabase() {
		if (fIDBDatabase != null) {
			fIgnoreChange = true;
			try {
				// Commits with the function name, or with null for the whole module when no test
				// object is open.
				IDBDatabaseFactory.getInstance().commitDatabase(fModule, fIDBFunction == null ? null : fIDBFunction.getName());
				if (fIDBFunction != null ) {
					// Copies the completeness and emptiness of the interface into the test
					// object's state, and clears its data and execution states, since those no
					// longer match the saved interface.
					if (fIDBFunction.isInterfaceComplete()) {
					     fTestobject.setTestObjectState(TestObjectState.INTERFACE);
					} else {
						fTestobject.removeTestObjectState(TestObjectState.INTERFACE);
					}
					if (fIDBFunction.isInterfaceEmpty()) {
						fTestobject.setTestObjectState(TestObjectState.INTERFACE_IS_EMPTY);
					} else {
						fTestobject.removeTestObjectState(TestObjectState.INTERFACE_IS_EMPTY);
					}
					fTestobject.removeTestDataState(TestDataState.getExecutionStates());
					fTestobject.removeTestExecutionState(TestExecutionState.getExecutionStates());
				}
				// Clears the dirty flag before verification, so the save counts as done even if
				// verification reports errors.
				setModified(false);
				
				IRunnableWithProgress runnable = new IRunnableWithProgress() {
					
					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						// Exceptions during verification are printed rather than rethrown, so they
						// never reach the error dialog below.
						try {
							if (TestType.COMPONENT == fModule.getTestType()){
								ScenarioFactory instance = ScenarioFactory.getInstance(fTestobject);
								if (instance != null) {
									instance.verifyTestData(monitor);
								}
							} else {
								// Non-component modules verify the open test object, or the whole
								// module when none is open.
								TDBFactory.verifyTestData(fTestobject == null ? (TessyObject<?>)fModule : fTestobject, null, monitor);
							}
						}
						catch(Exception x) {
							System.err.println(String.format("ERROR %s",x.getMessage()));
							x.printStackTrace();
						}
						
					}
				};
				
				// Runs the verification in a separate thread (fork true) with no cancel button
				// (cancelable false), blocking the UI with a progress dialog.
				new ProgressMonitorDialog(getViewer().getControl().getShell()).run(true, false, runnable);
			} catch (Exception e) {
				String message = "Error saving IDB database\n" + e.getLocalizedMessage();
				Status status = new Status(IStatus.ERROR,"com.obbebex.tessy.perspective.tie",message);
				ErrorDialog.openError(getSite().getShell(),"TIE: Save Database",null,status);
			}
		}
	}
	
	/**
	 * Publishes the dirty flag as a workbench source variable under TESTOBJECT_MODIFIED, with the
	 * values "modified" or "not modified".
	 */
	public static class ModifiedSourceProvider extends AbstractSourceProvider {
		
		private static ModifiedSourceProvider fInstance;
		
		public boolean fModified = false;

		private final static String TESTOBJECT_MODIFIED = "TIE.testObjectModified";
		
		public ModifiedSourceProvider() {
			// The constructor records itself as the shared instance, so getInstance returns the
			// most recently constructed provider. One must exist before setModel, setTitle or
			// setModified run.
			fInstance = this;
		}
		
		public static ModifiedSourceProvider getInstance() {
			return fInstance;
		}
	
		public boolean getModified() {
			return fModified;
		}
		
		public void setModified(boolean aValue) {
			fModified = aValue;
			// Each call notifies listeners, even when the value is unchanged.
			fireSourceChanged(TESTOBJECT_MODIFIED, fModified ? "modified" : "not modified");
		}
		
		private
		void fireSourceChanged(String name, String value) {
			System.out.printf("fireSourceChanged(%s,%s)\n",name,value);
			// Fires the change under the active part id, and prints it to standard output first.
			super.fireSourceChanged(ISources.ACTIVE_PART_ID, name, value);
		}
		
		@Override
		public void dispose() {
			
		}

		@Override
		public Map<String, String> getCurrentState() {
			Map<String,String> values = new HashMap<String,String>();
			// Reports the same two string values that setModified fires.
			values.put(TESTOBJECT_MODIFIED, fModified ? "modified" : "not modified");
			
			return values;
		}
		
		@Override
		public String[] getProvidedSourceNames() {
			return new String[] { TESTOBJECT_MODIFIED };
		}		
	}

	/**
	 * Test type is component test
	 * 
	 * @return true if test type is component test otherwise false
	 */
	public boolean isComponentTest() {
		return (fModule != null) ? fModule.getTestType() == TestType.COMPONENT : false;
	}

	/**
	 * Flag if C++ module
	 * 
	 * @return true if C++ module
	 */
	public boolean isCPPTest() {
		// Reads the module's "C++ Module" boolean attribute, which defaults to false when it is
		// unset.
		return (fModule != null) ? fModule.getBoolean("C++ Module",Boolean.FALSE).booleanValue() : false;
	}
	
	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		super.init(site, memento);
		// Loads the tree states saved in the workbench memento, before the part control exists.
		fMemento.load(memento);
	}
	
	@Override
	public void saveState(IMemento memento) {
		super.saveState(memento);
		// Captures the current object's tree state before writing all stored states into the
		// workbench memento.
		fMemento.saveState(fViewer.getViewer(), fTessyObject);
		fMemento.save(memento);
	}

}
