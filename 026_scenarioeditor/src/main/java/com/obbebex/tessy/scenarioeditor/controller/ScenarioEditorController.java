/*
 * Acts as the single controller between the scenario editor's workbench views and the scenario
 * data of one module. It loads the module's "Scenarios" test object into a ScenarioProject through
 * a ScenarioFactory, reconciles that project with the ITE test cases reached through IteApiHelper,
 * and writes results and states back. getInstance builds the one instance, registers a document
 * tree selection listener and file server listeners, and runs initProject, which each data or test
 * object change from the file server repeats on the UI thread. Static fields hold the shared dirty
 * flag, the current scenario id, a one-shot secondary id for the next navigation view, and
 * per-scenario caches that views read. Edits go through setDirty, which notifies the registered
 * ScenarioControllerListener objects, while doSave persists the scenarios, commits states to ITE
 * and clears the flag.
 */
package com.obbebex.tessy.scenarioeditor.controller;

import com.obbebex.ite.tessy.logic.api.TestcaseXMLEntity;
import com.obbebex.tessy.model.common.TessyService;
import com.obbebex.tessy.model.common.api.FolderContainer;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.sce.api.Evaluable;
import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.HexElement;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.api.ScenarioElement;
import com.obbebex.tessy.sce.api.ScenarioProject;
import com.obbebex.tessy.sce.api.TimeStep;
import com.obbebex.tessy.sce.api.TimeStepChildElement;
import com.obbebex.tessy.sce.api.TimeStepElement;
import com.obbebex.tessy.sce.api.UserCode;
import com.obbebex.tessy.sce.api.Variable;
import com.obbebex.tessy.sce.api.WorkTask;
import com.obbebex.tessy.sce.controller.IllegalResultFileException;
import com.obbebex.tessy.sce.controller.ScenarioDocumentController;
import com.obbebex.tessy.sce.controller.ScenarioFactory;
import com.obbebex.tessy.scenarioeditor.actions.ActionStorage;
import com.obbebex.tessy.scenarioeditor.base.SCEActivator;
import com.obbebex.tessy.scenarioeditor.helper.IteApiHelper;
import com.obbebex.tessy.scenarioeditor.helper.PreferenceManager;
import com.obbebex.tessy.scenarioeditor.helper.UserMessageFactory;
import com.obbebex.tessy.scenarioeditor.server.FileServer;
import com.obbebex.tessy.scenarioeditor.server.FileServerEvent;
import com.obbebex.tessy.scenarioeditor.server.FileServerListenerAdapter;
import com.obbebex.tessy.scenarioeditor.views.CallTraceView;
import com.obbebex.tessy.scenarioeditor.views.CodeView;
import com.obbebex.tessy.scenarioeditor.views.HexView;
import com.obbebex.tessy.scenarioeditor.views.NavigationView;
import com.obbebex.tessy.scenarioeditor.views.ScenarioControllerListener;
import com.obbebex.ui.commons.UI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * This is the controller to handle the user actions on scenarios.<br>
 * It handles the data specific operations. <br>
 *
 */
public class ScenarioEditorController implements ISelectionChangedListener {

	/**
	 * The single instance, created lazily by either getInstance overload.
	 */
	private static ScenarioEditorController instance = null;

	/**
	 * Primary id of the navigation view; each opened scenario gets its own instance, whose
	 * secondary id is the scenario id as a decimal string, e.g. "42".
	 */
	private static final String		VIEW_ID	= "com.obbebex.tessy.scenarioeditor.navigationView";

	/* global Scenario matters */
	static String scenarioIDBContent = null;
	/**
	 * Path of the test object's scenario.xml, rebuilt by each successful initProject from the test
	 * object's data folder; setScenarioContent can also replace it.
	 */
	static String scenarioContent;
	/**
	 * Static, so one dirty state is shared by the whole editor; only setDirty changes it, and it
	 * keeps the save action's enabled state equal to it.
	 */
	private static boolean isDirty = false;
	/**
	 * Set by selectionChanged when a UserCode element is selected, or by setUserCode.
	 */
	private UserCode userCode;
	/**
	 * Set by selectionChanged for a selected HexElement, by convert to the element it creates, or
	 * by setVariable.
	 */
	private Variable variable;
	/**
	 * First element of the last non-empty structured selection; clearSelection resets it to null.
	 */
	private Object currentSelection;
	/** The current activeWorkbenchPart **/
	private IWorkbenchPart activePart;
	//key is the scenario ID
	public static Map <Long, ScenarioDocumentController> old_scenarios_map = new HashMap<Long, ScenarioDocumentController>(); 

	/**
	 * Id of the current scenario. initProject sets it to the first scenario's id, and openScenario
	 * and setCurrentScenario set it to the chosen one; getCurrentScenario falls back to it when
	 * nothing else names a scenario.
	 */
	private static Long ID = 1L;
	/**
	 * One-shot hand-off: openScenario and initProject store the id of the scenario being shown,
	 * and the next getCurrentScenario call reads it and resets it to null.
	 */
	private static String secondaryId;
	//ScenarioID; secondaryId of the navigation view
	public static Map <Long, String> scenarioSecondaryIds = new HashMap<Long, String>();
	/**
	 * Maps each scenario id seen by openScenario or initProject to the scenarioContent path of
	 * that moment; initProject clears the other two maps but not this one.
	 */
	private static Map<Long, String> scenarioPath = new HashMap<Long, String>(); 
	// empty until the project is loaded: views the workbench builds during the load ask for it
	private HashMap<Long, Scenario> scenarios = new HashMap<Long, Scenario>();
	/**
	 * Notified in index order by notifyScenarioChanged and notifySaveRequest;
	 * addScenarioChangeListener keeps entries unique.
	 */
	private List<ScenarioControllerListener> scenarioControllerListeners;
	// views built before a module is opened (the restored perspective at start) ask for it
	private ScenarioDocumentController scdController = new ScenarioDocumentController();

	/** The kind of scenario project; the scenario API holds time step projects. */
	public enum ProjectType { DEFAULT, TIMESTEP }

	/**
	 * No code in this class assigns another value, so getProjectType returns TIMESTEP.
	 */
	private ProjectType projectType = ProjectType.TIMESTEP;
	/**
	 * Built by initProject through initScenarioProject; most operations below read
	 * project.getScenarioList() and need a finished initProject first.
	 */
	private ScenarioProject project;
	/**
	 * Set by initScenarioProject; methods that call it without a null check need a loaded project.
	 */
	private ScenarioFactory factory;
	/**
	 * True until the first full init with scenarios opens the first scenario. refreshScenarioViews
	 * sets it again when no navigation view matched a scenario, so the next full init opens one
	 * again.
	 */
	boolean bLaunched =true;
	/**
	 * Guards against entering initProject while a load runs; only initProject sets and resets it.
	 */
	private static Boolean bInitRunning = false;
	/**
	 * True while the save question of testobjectChanged is open, so a second test object change in
	 * that time neither asks again nor reloads.
	 */
	static boolean bSaveConfirmOpen = false;


	/**
	 * Private, so instances come only from getInstance; the listener list must exist before any
	 * notification.
	 */
	private ScenarioEditorController() {
		scenarioControllerListeners = new ArrayList<ScenarioControllerListener>();
	}

	/**
	 * Creates the instance on the first call, registers its listeners and then runs a full
	 * initProject; later calls return the same instance without loading again.
	 */
	public static synchronized ScenarioEditorController getInstance() {
		if (instance == null) {
			instance = new ScenarioEditorController();
			instance.addFileServerListener();
			instance.initProject(true);
		}
		return instance;
	}
	
	/**
	 * With fullInit false, the first call only constructs the instance: no listener is registered
	 * and no project is loaded. With true, it loads first and then registers the listeners.
	 */
	public static synchronized ScenarioEditorController getInstance(boolean fullInit) {
		if (instance == null) {
			instance = new ScenarioEditorController();
			if (fullInit) {
				instance.initProject(fullInit);
				instance.addFileServerListener();
			}
		}
		return instance;
	}

	/**
	 * Registers two listeners: one on the document tree's post selection that turns a selected
	 * module into a file server test object change, and one on the file server that reloads the
	 * project on data and test object changes.
	 */
	private void addFileServerListener() {
		// inside the program the module selected in the document tree is handed on as the file server's TESTOBJECTCHANGE
		UI.addPostSelectionListener("com.obbebex.tessy.views.DocumentTreeView", new ISelectionListener() {
			@Override
			public void selectionChanged(IWorkbenchPart part, ISelection selection) {
				// The selected tree element is resolved to its module, which is null for elements
				// without one; only a non-null module, while the scenario perspective is shown,
				// leads to a change.
				Module selected = SCEActivator.getModule(UI.getSelectedElement(selection, TessyObject.class));
				if (selected != null && "com.obbebex.tessy.perspective.sce".equals(UI.getPerspectiveId())) {
					// an interface analysis (expanding the module) clears the factory the project came from,
					// which may have loaded another since: the module is loaded again, as the program's
					// DATACHANGE had it
					if (factory != null && factory.getScenarioProject() != project) {
						// The check compares identities: factory.getScenarioProject() differs from
						// project once the factory was cleared or has loaded another project since
						// initScenarioProject.
						System.clearProperty("-sceWorkPath");
					}
					// Hands the module's working folder to the file server, whose
					// testobjectChanged listener below then reloads on the UI thread.
					FileServer.getInstance().testobjectChanged(selected.getWorkingFolder().getPath());
				}
			}
		});
		// a workbench that restores the perspective has not run its factory, which starts the server
		FileServer.createFileServer().addFileServerListener(new FileServerListenerAdapter() {

			@Override
			public void dataChanged(FileServerEvent event) {
				// The work is posted with asyncExec, so it runs later on the UI thread that
				// initProject's dialogs and view access use.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						ScenarioEditorController.this.initProject(true);
						ScenarioEditorController.this.notifyScenarioChanged();
						// Answers the file server with a newline after the reload has run.
						FileServer.getInstance().sendToTessy("\n");
					}
				});						
			}

			@Override
			public void testobjectChanged(FileServerEvent event) {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						// Unsaved edits are offered for saving before the full reload resets them.
						// The flag is set before the dialog, so an event handled while the dialog
						// is open skips this block.
						if (isDirty() && !bSaveConfirmOpen) {
							bSaveConfirmOpen = true; // avoid double execution
							if (UserMessageFactory.openQuestionMessage(
									PlatformUI.getWorkbench()
											.getActiveWorkbenchWindow()
											.getShell(),
											"Selection changed in Tessy",
											"Do you want to save your changes before "+"\nswitching to the new selected testobject?")) {
								doSave();
							}
							bSaveConfirmOpen = false;						
						}
						// After the dialog closes, the flag is false again and the reload runs; it
						// is skipped only for an event that arrives while another event's dialog
						// is open.
						if (!bSaveConfirmOpen){
							ScenarioEditorController.this.initProject(true);
							ScenarioEditorController.this.notifyScenarioChanged();
						}
						// The reply is sent in every case, also when the reload was skipped.
						FileServer.getInstance().sendToTessy("\n");
					}
				});
			}

		});
	}

	/**
	 * Loads the module at the working path: it resolves paths, loads the scenario project,
	 * reconciles it with the ITE test cases, commits results and rebinds the views. With fullInit
	 * it also clears the dirty state and the call trace and opens a first scenario. Every return
	 * and exception path passes the finally block, which clears bInitRunning.
	 */
	public void initProject(boolean fullInit) {
		// A second call while a load runs returns at once without loading.
		synchronized (bInitRunning) {
			if (bInitRunning){
				return;
			}
			bInitRunning = true;
		}
		try{
			if (fullInit) {
				// A full reload drops unsaved edits, so the dirty flag and the save action are
				// reset first.
				this.setDirty(false);
			}
			String workingPath = SCEActivator.getDefault().getWorkingPath();
			// Without a working path nothing is loaded; the error is shown and the method returns.
			if (workingPath == null) {
				UserMessageFactory.openErrorMessage(PlatformUI.getWorkbench().getDisplay().getActiveShell(), "Init", "Missing start parameter");
				return; // the editor runs inside the program: no exit
			}
			PreferenceManager.getInstance().putModulePath(workingPath);
			try {
				// scenariosTestObject throws IllegalStateException when the module has no
				// "Scenarios" test object; that case ends here with an error message and no load.
				IteApiHelper.getInstance().init(workingPath, scenariosTestObject().getId());
				// Both paths are built with backslash separators, e.g. a work folder W gives
				// W\.database\.idb\scenarioidb.xml.
				scenarioIDBContent = IteApiHelper.getInstance().getModule().getWorkFolder()+"\\.database\\.idb\\scenarioidb.xml";
				scenarioContent = IteApiHelper.getInstance().getTestobject().getDataFolder()+"\\scenario.xml";
				if (fullInit) {
					setModuleNameInWindow(extractModuleName(workingPath));
				}

			} catch (Exception e) {
				UserMessageFactory.openErrorMessage(PlatformUI.getWorkbench().getDisplay().getActiveShell(), "Init", "Error while initialising\nException:\n"+e.getMessage());
				e.printStackTrace();
				SCEActivator.logError("Error while trying to init project (module)", e);
				return;
			}

			// A fresh document controller replaces the old one, so the caches filled below point
			// to this one.
			scdController = new ScenarioDocumentController();
			try {
				// Order matters: the project must exist before importIteData reconciles its list
				// with the ITE test cases. adaptIteResults then reads the execution states of the
				// reconciled list, and commitResultsToITE reports them back.
				project = initScenarioProject();
				importIteData(fullInit);

				adaptIteResults();
				
				// Only a full init commits to ITE; a partial one only sets the pass states in the
				// helper.
				commitResultsToITE(fullInit);

				if (fullInit) {
					this.clearCallTraceView();
				}
				// Rebinding runs after the list is final, so navigation views get the reconciled
				// scenario objects or are hidden.
				this.refreshScenarioViews();
				closeView(PlatformUI.getWorkbench().getActiveWorkbenchWindow(), "com.obbebex.tessy.scenarioeditor.views.CommentsView");
			} catch (IllegalResultFileException e0) {
				UserMessageFactory.openErrorMessage(PlatformUI.getWorkbench().getDisplay().getActiveShell(),"Init","Invalid Result File!");
				SCEActivator.logError("Illegal Result file", e0);
				// After an invalid result file the load continues with the new document
				// controller's project instead of returning.
				project = scdController.getProject(); // fallback to the controller's project
			}catch (Exception ex) {
				UserMessageFactory.openErrorMessage(PlatformUI.getWorkbench().getDisplay().getActiveShell(),"Init","Error while initialising\nException:\n"+ex);
				ex.printStackTrace();
				SCEActivator.logError("Error while trying to init project", ex);
				return;
			}


			// The view caches are rebuilt from scratch for the new project.
			old_scenarios_map.clear();
			scenarioSecondaryIds.clear();
			scenarios = createScenarioMap(project.getScenarioList());

			// With an empty project, the current scenario and the views are left as they are, and
			// the caches stay as cleared above.
			if (scenarios.size()>0) {
				// The first scenario in project order becomes the current one, e.g. the scenario
				// of the first ITE test case after importFromTestobject.
				Scenario scenario = project.getScenarioList().get(0);
				scdController.setScenario(scenario);
				secondaryId = Long.toString(scenario.getId());
				old_scenarios_map.put(scenario.getId(), scdController);
				scenarioSecondaryIds.put(scenario.getId(), secondaryId);
				scenarioPath.put(scenario.getId(), scenarioContent);
				ID = scenario.getId();
				// Only a full init rebinds open navigation views by their secondary id.
				if (fullInit) {				
					List<IViewReference> views = getViewReferences(VIEW_ID);
					for (IViewReference viewRef : views) {
						String sId = viewRef.getSecondaryId();
						IViewPart viewPart = viewRef.getView(false);
						if (viewPart != null 
								&& viewPart instanceof NavigationView) {
							// The secondary id of each navigation view is the scenario id as a
							// decimal string. A non-numeric id makes Long.valueOf throw, and that
							// is caught by the outer handler.
							Scenario scenario2 = scenarios.get(Long.valueOf(sId));
							if (scenario2 != null) {
								((NavigationView) viewPart).setScenario(scenario2);
							}
						}
					}					
					// The first scenario is opened once per launch, posted with asyncExec so it
					// runs later on the UI thread rather than inside the load.
					if (bLaunched) {
						bLaunched = false;
						Display.getDefault().asyncExec(new Runnable() {
							@Override
							public void run() {
								notifyScenarioChanged();
								openScenario(ID);
							}
						});						
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			// The reset happens for success, early return and exception alike.
			synchronized (bInitRunning) {
				bInitRunning = false;				
			}
		}

	}

	/**
	 * Reports each executed scenario's pass state to ITE, then the test object's overall state.
	 * Scenarios that were not executed are skipped, so with none executed the test object is
	 * reported as passed. Example: two executed scenarios with PASSED and FAILED give
	 * setScenarioPassed true and false, and then setTestobjectPassed(false).
	 */
	private void commitResultsToITE(boolean save) {
		boolean allPassed = true;
		IteApiHelper helper = IteApiHelper.getInstance();
		List<Scenario> scenarioList = project.getScenarioList();		
		for (Scenario s: scenarioList) {
			if (s.isExecuted()) {
				boolean passed = s.getPassed() == Evaluable.Result.PASSED ? true : false;
				helper.setScenarioPassed(s.getId(), passed);
				if (!passed) {
					allPassed = false;
				}
			}
		}
		helper.setTestobjectPassed(allPassed);
		// save is initProject's fullInit flag.
		if (save) {
			// no saveChanges: the evaluator has persisted the results into the test cases, and a
			// save as an edit would drop their execution states
			helper.commit(false);
		}
	}

	/**
	 * Sets the window title; module "modA" gives "SCE - Tessy Scenario Editor [modA]", and a null
	 * name gives the plain title.
	 */
	private void setModuleNameInWindow(String moduleName) {
		String str = "SCE - Tessy Scenario Editor";
		if (moduleName != null) {
			str += " ["+ moduleName +"]";
		}
		try {
			IWorkbench wb = PlatformUI.getWorkbench();
			IWorkbenchWindow wbw = wb.getActiveWorkbenchWindow();
			// Without an active window, getActiveWorkbenchWindow returns null, and the resulting
			// NullPointerException is logged instead of thrown.
			wbw.getShell().setText(str);
		} catch (NullPointerException e) {
			// shell not created yet
			SCEActivator.logError("SCEController::setModuleNameInWindow - Trying to set name to an uncreated shell window!", e);
		}
	}

	/**
	 * Returns the last backslash-separated part of the canonical path, e.g. C:\work\modA gives
	 * modA. On IOException the raw path is split instead, and a null path gives null.
	 */
	private String extractModuleName(String workingPath) {
		if (workingPath != null) {
			File f = new File(workingPath);
			String[] parts;
			try {
				parts = f.getCanonicalPath().split("\\\\");
			} catch (IOException e) {
				parts = workingPath.split("\\\\");
			}
			if (parts.length > 0) {
				return parts[parts.length-1];
			}
		}
		return null;
	}

	/**
	 * Marks a scenario executed when either its own flag or its ITE test case says so; a flag
	 * already set is never cleared here.
	 */
	private void adaptIteResults() {
		List<Scenario> list = project.getScenarioList();

		IteApiHelper helper = IteApiHelper.getInstance();
		for (Scenario s : list) {
			TestcaseXMLEntity tc = helper.getTestcaseByForeignID(s.getId());
			// the evaluator keeps the execution state in the scenario's test case, not in the module's old XML
			boolean executed = s.isExecuted() || helper.isExecuted(tc);
			s.setExecuted(executed);
		}
	}

	/**
	 * Files older than version 2 map test cases to scenarios by position (test case i to scenario
	 * i), but only when both lists are equally long. Every other case, including a count mismatch,
	 * goes through importFromTestobject, which matches by foreign id.
	 */
	private void importIteData(boolean init) {
		List<Scenario> scenarios = project.getScenarioList();

		if (project.getFileversion() < 2) {
			List<TestcaseXMLEntity> iteTc = IteApiHelper.getInstance().getTestobject().getTestcaseList();
			if (iteTc.size() == scenarios.size() ) {
				for (int i = 0; i < iteTc.size() ; i++) {
					adaptData(iteTc.get(i), scenarios.get(i));
				}
				return;
			}
			String logInfo = "Unable to import ITE Data!";
			System.out.println(logInfo);
			SCEActivator.logInfo(logInfo);
		}
		importFromTestobject(scenarios);
	}

	/**
	 * Removes in place each scenario whose id is no ITE test case's foreign id; it removes through
	 * the iterator, so the scan can continue. E.g. scenario ids 3 and 5 with foreign ids 3 and 7
	 * leave only 3.
	 */
	private void clearObsoleteScenarios(List<Scenario> listOfRemovedFromITE) {
		List<TestcaseXMLEntity> iteTestcases = IteApiHelper.getInstance().getTestobject().getTestcaseList();
		int numDeleted = 0;
		Iterator<Scenario> it = listOfRemovedFromITE.iterator();
		while(it.hasNext()) {
			Scenario s = it.next();
			long id = s.getId();
			boolean found = false;
			for (int i = 0; i < iteTestcases.size(); i++) {
				TestcaseXMLEntity tc = iteTestcases.get(i);
				long tcId = tc.getForeignId();
				if (tcId == id) {
					found = true;					
					break;
				}
			}
			if (!found) {
				it.remove();
				numDeleted++;
			}
		}
		System.out.println("clearObsoleteScenarios: removed "
				+ numDeleted + " scenarios.");
	}


	/**
	 * Rebuilds the project's scenario list in ITE test case order. Each test case reuses the
	 * scenario whose id equals its foreign id, copying its name and failure state, or else gets a
	 * new scenario; scenarios that match no test case are dropped.
	 */
	private void importFromTestobject(List<Scenario> scenarios) {
		IteApiHelper helper = IteApiHelper.getInstance();
		List<TestcaseXMLEntity> iteTestcases = helper.getTestobject().getTestcaseList();	
		List<Scenario> newScenarios = new ArrayList<Scenario>();
		long lastForeignID = this.getLastForeignID(scenarios);
		
		for (int i = 0; i < iteTestcases.size(); i++) {
			boolean processed = false;
			TestcaseXMLEntity tc = iteTestcases.get(i);
			// CTE test cases and functional test cases with a non-zero foreign id are matched the
			// same way; a functional test case with foreign id 0 always gets a new scenario.
			if (helper.isCteTestcase(tc)) {
				for (int j = 0; j < scenarios.size(); j++) {
					Scenario scenario = scenarios.get(j);
					if (scenario.getId() == tc.getForeignId() ) {
						adaptData(tc, scenario);
						newScenarios.add(scenario);
						processed = true;
						break;
					}
				}
				if (!processed) {
					newScenarios.add(createScenarioFromEntity(tc));
				}
			} else {
				// functional testcase
				if (tc.getForeignId() == 0) {
					// new testcase
					lastForeignID = generateNewForeignID(lastForeignID);
					// The generated negative id is set first; createScenarioFromEntity then sets
					// the foreign id again, to the new scenario's id.
					tc.setForeignId(lastForeignID);
					Scenario scenario = createScenarioFromEntity(tc);
					newScenarios.add(scenario);
				} else {
					for (int j = 0; j < scenarios.size(); j++) {
						Scenario scenario = scenarios.get(j);
						if (scenario.getId() == tc.getForeignId() ) {
							adaptData(tc, scenario);
							newScenarios.add(scenario);
							processed = true;
							break;
						}
					}
					if (!processed) {
						newScenarios.add(createScenarioFromEntity(tc));
					}
				}		
			}
		}
		clearObsoleteScenarios(newScenarios);
		// The list is cleared and refilled rather than replaced, so holders of
		// project.getScenarioList() see the new content.
		project.getScenarioList().clear();
		project.getScenarioList().addAll(newScenarios);
	}

	/* 
	 * New foreign IDs are negative and count down from the last one;
	 * a positive last ID restarts at -1.
	 */
	private long generateNewForeignID(long lastForeignID) {
		// Example: last id 0 gives -1, last id -3 gives -4, and last id 7 gives -1.
		if (lastForeignID <= 0) {
			return --lastForeignID;
		} else {
			return -1;
		}
	}

	/**
	 * Takes the id of the last scenario in list order, not the smallest one; an empty list gives
	 * 0, so the first generated id is -1.
	 */
	private long getLastForeignID(List<Scenario> scenarios) {
		long lastID = 0;
		if (scenarios.size() > 0) {
			lastID = scenarios.get(scenarios.size()-1).getId();
		}
		return lastID;
	}

	/**
	 * Creates a scenario test case named after the ITE test case and links the two by storing the
	 * scenario id as the foreign id. An error bit on the test case marks the scenario FAILED;
	 * otherwise the pass state is left as created.
	 */
	private Scenario createScenarioFromEntity(TestcaseXMLEntity testcase) {
		Scenario scenario = createScenario(testcase.getName(), null);
		testcase.setForeignId(scenario.getId());
		int id = (int) testcase.getId();
		boolean failed = IteApiHelper.getInstance().isErrorBitSet(id);
		if (failed) {
			scenario.setPassed(Evaluable.Result.FAILED);
		}

		return scenario;
	}

	/**
	 * Copies name and foreign id from the ITE test case into the scenario; the error bit can only
	 * set FAILED, never PASSED.
	 */
	private void adaptData(TestcaseXMLEntity iteTc, Scenario scenario ) {
		scenario.setName(iteTc.getName());
		scenario.setId(iteTc.getForeignId());

		int id = (int) iteTc.getId();
		boolean failed = IteApiHelper.getInstance().isErrorBitSet(id);
		if (failed) {
			scenario.setPassed(Evaluable.Result.FAILED);
		}

	}

	/**
	 * Collects the foreign ids of the ITE test cases in their order, narrowed to int, and hands
	 * them to the project to reorder its scenarios.
	 */
	private void adaptSort() {
		List<TestcaseXMLEntity> iteTc = IteApiHelper.getInstance().getTestobject().getTestcaseList();
		int [] order = new int[iteTc.size()];
		for (int i = 0; i < iteTc.size() ; i++) {
			order[i] = (int) iteTc.get(i).getForeignId();
		}
		project.adaptSort(order);
	}


	/**
	 * Returns every view reference on the active page with exactly this primary id, whatever its
	 * secondary id.
	 */
	private List<IViewReference> getViewReferences(String id) {
		List<IViewReference> references = new ArrayList<IViewReference>();
		IWorkbenchPage page = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage();
		IViewReference[] allRefs = page.getViewReferences();
		for (IViewReference ref : allRefs) {
			if (ref.getId().equals(id)) {
				references.add(ref);
			}
		}
		return references;
	}

	/**
	 * Records the scenario in the caches and as current, then opens or activates its navigation
	 * view with the scenario id as secondary id; an unknown id does nothing.
	 */
	public void openScenario(long id) {
		if (scenarios != null) {
			Scenario scenario = scenarios.get(id);
			if (scenario != null) {
				// Set just before showView, so the next getCurrentScenario call resolves this
				// scenario.
				secondaryId = Long.toString(scenario.getId());
				old_scenarios_map.put(scenario.getId(), scdController);
				scenarioSecondaryIds.put(scenario.getId(), secondaryId);
				scenarioPath.put(scenario.getId(), scenarioContent);
				ID = scenario.getId();

				showView(VIEW_ID, secondaryId);
			}
		}
	}

	public IViewPart showView(String id) {
		return showView(id, null);
	}

	/**
	 * Returns null when the view cannot be created, because the exception is printed, not thrown.
	 * A null secondary id shows the single unnamed instance.
	 */
	public IViewPart showView(String id, String secondaryId) {
		IViewPart viewPart = null;
		try {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			viewPart = page.showView(id, secondaryId, IWorkbenchPage.VIEW_ACTIVATE);
		} catch (PartInitException e) {
			e.printStackTrace();			
		}
		return viewPart;
	}

	public void hideView(String id) {
		hideView(id, null);
	}

	/**
	 * Does nothing when no view with these ids is open on the active page.
	 */
	public void hideView(String id, String secondaryId){
		IViewReference viewRef = findViewReference(id, secondaryId);
		if (viewRef != null) {
			IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			activePage.hideView(viewRef);
		}
	}

	public IViewReference findViewReference(String id, String secondaryId) {
		IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		return activePage.findViewReference(id, secondaryId);	
	}

	public Scenario initScenario(String path, String id) {
		return null;
	}

	/**
	 * Resolves the scenario in three steps. A pending secondaryId wins and is consumed; otherwise
	 * the secondary id of the active part is used if that part is a navigation view; otherwise the
	 * ID field. The number after the last underscore counts, so "42" and "a_42" both give 42.
	 */
	public Scenario getCurrentScenario()
	{
		Long scenarioID = ID;
		if (secondaryId != null) {
			String [] id = secondaryId.split("_");
			scenarioID = Long.valueOf(id[id.length - 1]);
			secondaryId = null;			
		} else {		
			IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			IWorkbenchPartReference activePartRef = activePage.getReference(this.activePart);
			if(activePartRef != null 
					&& (activePartRef instanceof IViewReference) 
					&& (activePartRef.getId().equals(VIEW_ID))  ) {
				secondaryId = ((IViewReference)activePartRef).getSecondaryId();	
				if (secondaryId != null) {
					String [] id = secondaryId.split("_");
					scenarioID = Long.valueOf(id[id.length - 1]);
					secondaryId = null;
				}
			}

		}
		// Returns null when no scenario has this id.
		return (scenarios.get(scenarioID));
	}

	/**
	 * Looks the id up first among the document controller's function calls, then among its called
	 * functions. The id must be a decimal long, or Long.parseLong throws NumberFormatException.
	 */
	public Function findFunction(String id) {
		Function function = this.findFunctionCall(id);
		if (function != null) {
			return function;
		}
		return this.findCalledFunction(id);
	}

	/**
	 * Linear scan comparing numeric ids; returns null when none matches.
	 */
	public Function findFunctionCall(String id) {
		Function function = null;
		long fID = Long.parseLong(id);
		Collection<Function> functionCalls = scdController.getFunctionCalls();
		Iterator<Function> it = functionCalls.iterator();
		while (it.hasNext()) {
			function = it.next();
			if (function.getId() == fID) {
				return function;
			}
		}
		return null;
	}

	/**
	 * Same scan over the called functions.
	 */
	public Function findCalledFunction(String id) {
		Collection<Function> calledFunctions = scdController.getCalledFunctions();	
		Function function = null;
		long fID = Long.parseLong(id);
		Iterator<Function> it = calledFunctions.iterator();
		while (it.hasNext()) {
			function = it.next();
			if (function.getId() == fID) {
				return function;
			}
		}
		return null;
	}

	public static String getScenarioIDBContent() {
		return scenarioIDBContent;
	}

	public static String getScenarioContentPath() {
		return scenarioContent;
	}

	public void doSave() { 
		doSave(true);	
	}

	/**
	 * Listeners are told first, so whatever they do in saveRequested is part of what saveChanges
	 * persists. After the ITE commit, listeners are notified and the dirty flag is cleared.
	 */
	public void doSave(boolean updateFiles) {
		notifySaveRequest();
		saveChanges();

		IteApiHelper helper = IteApiHelper.getInstance();

		List<Function> worktasks = getWorkTaskList();
		// A scenario's state is committed as its isValid result only while the project has at
		// least one work task; with none, every scenario is committed as false.
		boolean hasWorkTasks = worktasks == null || worktasks.isEmpty() ? false : true; 
		
		List<Scenario> scenarioList = project.getScenarioList();
		for (Scenario scenario : scenarioList) {
			boolean state = scenario.isValid();
			if (!hasWorkTasks) {
				state = false;
			}
			helper.setScenarioState(scenario.getId(), state);
		}

		// Unlike commitResultsToITE, this commit passes true.
		helper.commit(true);
		notifyScenarioChanged();
		setDirty(false);
	}

	private void notifySaveRequest() {
		for (int i = 0; i < scenarioControllerListeners.size(); i++) {
			scenarioControllerListeners.get(i).saveRequested();
		}
	}

	/**
	 * Going from clean to dirty marks every scenario in the id map as not executed. Listeners are
	 * notified whenever the new value is true, also when it was already true, but not when it
	 * becomes false.
	 */
	public void setDirty(boolean dirty) {
		boolean currentDirty = isDirty;
		isDirty = dirty;
		ActionStorage.getAction("org.eclipse.ui.file.save").setEnabled(isDirty);
		if (currentDirty == false && dirty == true) {
			// first change -> no execution yet.
			this.setExecuted(false);
		}
		if (dirty) {
			notifyScenarioChanged();
		}
	}

	public boolean isDirty() {
		return isDirty;
	}

	public List<Variable> getGlobalVariables() {
		return factory.getGlobalVariables();
	}

	public UserCode getSelectedCodeSnippet()
	{
		return userCode;
	}

	public void setUserCode(UserCode code)
	{
		this.userCode = code;
	}

	/**
	 * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
	 */
	@Override
	public void selectionChanged(final SelectionChangedEvent event) {
		// The selection is read now, but the handling is posted with asyncExec and runs after this
		// listener returns; Display.getCurrent() is non-null only on the UI thread.
		final ISelection sel = event.getSelection();

		Display.getCurrent().asyncExec(new Runnable(){

			@Override
			public void run() {
				// Only a non-empty structured selection is handled, and its first element decides
				// which side view is shown.
				if (sel instanceof StructuredSelection) {
					StructuredSelection selection = (StructuredSelection) sel;
					if (!selection.isEmpty()) {
						Object obj = selection.getFirstElement();
						currentSelection = obj;
						IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

						// A user code element hides the hex view, shows the comments view and then
						// gives focus back to the navigation view that sent the event.
						if (obj instanceof UserCode) {
							closeView(PlatformUI.getWorkbench().getActiveWorkbenchWindow(), "com.obbebex.tessy.scenarioeditor.views.HexView");
							userCode = (UserCode)obj;
							currentSelection = userCode;
							try {
								// showView creates or activates the view, which takes the focus;
								// the loop below activates the source navigation view again.
								IViewPart commViewPart = activePage.showView("com.obbebex.tessy.scenarioeditor.views.CommentsView");
								if (commViewPart instanceof CodeView) {								
									((CodeView)commViewPart).refresh();
								}
								IViewReference[] references =  activePage.getViewReferences();
								for (IViewReference viewRef : references) {
									if (viewRef.getId().startsWith("com.obbebex.tessy.scenarioeditor.navigationView")) {
										IWorkbenchPart navigationPart = viewRef.getPart(false);
										if (activePage.isPartVisible(navigationPart)) {
											// Other visible navigation views are passed over; only
											// the one whose tree viewer is the event source is
											// activated, and the loop stops there.
											if (((NavigationView) navigationPart).getTreeViewer() != event.getSource()) {

											} else {
												activePage.activate(navigationPart);
												break;
											}
										}
									}
								}	
							} catch (PartInitException e) {
								e.printStackTrace();
							}
						}
						else if (obj instanceof HexElement)
						{
							closeView(PlatformUI.getWorkbench().getActiveWorkbenchWindow(), "com.obbebex.tessy.scenarioeditor.views.CommentsView");
							// The HexElement is cast to Variable, so this branch needs hex
							// elements that are variables, or a ClassCastException occurs inside
							// the runnable.
							variable = (Variable)obj;
							currentSelection = variable;
							// Only variables of type "8 bit" touch the hex view; other types just
							// hide the comments view and update the selection.
							if (variable.getType().equals("8 bit"))
							{
								try {
									// An open hex view only gets the focus; a new one is created,
									// and focus goes back to the source navigation view as in the
									// user code branch.
									IViewPart hexViewPart = activePage.findView("com.obbebex.tessy.scenarioeditor.views.HexView");
									if (hexViewPart == null)
									{
										hexViewPart = activePage.showView("com.obbebex.tessy.scenarioeditor.views.HexView");
										IViewReference[] references =  activePage.getViewReferences();
										for (IViewReference viewRef : references) {
											if (viewRef.getId().startsWith("com.obbebex.tessy.scenarioeditor.navigationView")) {
												IWorkbenchPart navigationPart = viewRef.getPart(false);
												if (activePage.isPartVisible(navigationPart)) {
													if (((NavigationView) navigationPart).getTreeViewer() != event.getSource()) {

													} else {
														activePage.activate(navigationPart);
														break;
													}
												}
											}

										}
									}
									else
									{
										hexViewPart.setFocus();
										if (hexViewPart instanceof HexView)
										{
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						} else {
							// Any other element hides both side views.
							closeView(PlatformUI.getWorkbench().getActiveWorkbenchWindow(), "com.obbebex.tessy.scenarioeditor.views.HexView");
							closeView(PlatformUI.getWorkbench().getActiveWorkbenchWindow(), "com.obbebex.tessy.scenarioeditor.views.CommentsView");
						}
					}
				}
			}
		});
	}

	/**
	 * Hides the view with this id on the window's active page if it is open; any failure while
	 * hiding is ignored.
	 */
	private void closeView(IWorkbenchWindow activeWorkbenchWindow, String id)
	{
		IViewPart viewPart = activeWorkbenchWindow.getActivePage().findView(id);
		IWorkbenchPage page = activeWorkbenchWindow.getActivePage();
		if(viewPart != null && page!=null )
		{
			try{
				IWorkbenchPage myActivePage = activeWorkbenchWindow.getActivePage();
				myActivePage.hideView(viewPart);
			} catch (Exception e){}
		}
	}

	public Variable getVariable()
	{
		return variable;
	}

	public void setVariable(Variable variable)
	{
		this.variable = variable;
	}

	/**
	 * Turns a time step child variable into a set variable for IN or a check variable for OUT,
	 * under the same parent; any other passing gives null. The result also becomes the selected
	 * variable.
	 */
	public Variable convert(TimeStepChildElement childElement, Variable.Passing passing)
	{
		ScenarioElement element = childElement.getParent();
		Variable scVar = null;
		if (Variable.Passing.IN.equals(passing))
		{
			scVar = scdController.createSetVariableChildElement((Variable)childElement,element,childElement);
		}
		else if (Variable.Passing.OUT.equals(passing))
		{
			scVar = scdController.createCheckVariableChildElement((Variable)childElement,element,childElement);
		}
		variable = scVar;
		return scVar;
	}

	/**
	 * Needs a current scenario; when getCurrentScenario returns null, this call throws
	 * NullPointerException.
	 */
	public void delete(TimeStepChildElement childElement)
	{
		getCurrentScenario().deleteChildElement(childElement);
	}

	public Object getLastSelection()
	{
		return currentSelection;
	}

	public void clearSelection()
	{
		currentSelection = null;
	}

	/**
	 * Returns the factory's function call list, or null before a project was loaded.
	 */
	public List<Function> getCalledFunctions() {
		return factory == null ? null : factory.getFunctionCallsList();
	}

	/** The functions the call trace view leaves out, as stored for the module. */
	public Function[] getFilterFunctions() {
		// The factory stores only ids. Ids that resolve to no function are dropped, so the array
		// can be shorter than the stored list; null means no filter is stored.
		long[] ids = factory.getCallTraceFilterFunctions();
		if (ids == null) {
			return null;
		}
		List<Function> functions = new ArrayList<Function>();
		for (long id : ids) {
			Function function = factory.getFunction(id);
			if (function != null) {
				functions.add(function);
			}
		}
		return functions.toArray(new Function[functions.size()]);
	}

	public void setFilterFunctions(Function[] functions) {
		factory.setCallTraceFilterFunctions(functions);
	}

	/** The component's functions and the functions they call. */
	public List<Function> getAllFunctions() {
		// Component functions come first, then the function calls; a function in both lists
		// appears twice.
		List<Function> functions = new ArrayList<Function>(factory.getComponentFunctionsList());
		functions.addAll(factory.getFunctionCallsList());
		return functions;
	}

	/** The given functions less those that no scenario uses. */
	public List<Function> filterUnusedFunctions(List<Function> functions) {
		// Works on a copy, so the argument is left unchanged; removeAll matches by equals against
		// the factory's unused functions.
		List<Function> used = new ArrayList<Function>(functions);
		used.removeAll(factory.getUnusedFunctions().values());
		return used;
	}

	/**
	 * Returns the factory's component functions list, or null before a project was loaded;
	 * isFunctionCall compares against this list.
	 */
	public List<Function> getFunctionCalls() {
		return factory == null ? null : factory.getComponentFunctionsList();
	}

	public ScenarioDocumentController getScenarioDocumentController()
	{
		return this.scdController;
	}

	/**
	 * Drops the scenario only from the controller and secondary id caches; the scenarios map and
	 * scenarioPath keep it.
	 */
	public void removeFrameCache(Scenario scenario)
	{
		long id = scenario.getId();
		old_scenarios_map.remove(id);
		scenarioSecondaryIds.remove(id);
	}

	public String getScenarioPath(Scenario scenario)
	{
		return scenarioPath.get(scenario.getId());
	}

	/**
	 * The result is the map's live values view, so it changes with later opens and reloads.
	 */
	public Collection<String> getSecondaryIds() {
		return scenarioSecondaryIds.values();
	}

	public IWorkbenchPart getActivePart() {
		return activePart;
	}

	public static String getScenarioContent() {
		return scenarioContent;
	}

	public static void setScenarioContent(String scenarioContentX) {
		scenarioContent = scenarioContentX;
	}

	public static void setScenarioIDBContent(String scenarioIDBContent2) {
		scenarioIDBContent = scenarioIDBContent2;
	}

	/**
	 * findView returns null when the view is not open on the active page.
	 */
	private IViewPart getView(String viewId) {
		IViewPart fetchedView = null;
		fetchedView =PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow()
				.getActivePage()
				.findView(viewId);

		return fetchedView;
	}

	/**
	 * @param viewId the view id
	 * @param secondaryId the secondary id of the view
	 * @return the view, or null if it is not open
	 */
	private IViewPart getView(String viewId, String secondaryId) {

		IViewPart fetchedView = null;
		IWorkbenchPage  p = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// getView(false) does not restore a view that is only referenced, so such a view gives
		// null.
		IViewReference ref = p.findViewReference(viewId, secondaryId);	
		if(ref!=null) {
			fetchedView = ref.getView(false);
		}
		return fetchedView;
	}

	/**
	 * A listener already registered is not added again, so it is notified once per event.
	 */
	public void addScenarioChangeListener(ScenarioControllerListener listener) {
		if (!scenarioControllerListeners.contains(listener)) {
			scenarioControllerListeners.add(listener);
		}
	}

	public void removeScenarioChangeListener(ScenarioControllerListener listener) {
		scenarioControllerListeners.remove(listener);
	}

	/**
	 * Each listener gets scenarioChanged in registration order.
	 */
	public void notifyScenarioChanged() {
		for (int i = 0; i < scenarioControllerListeners.size(); i++) {
			scenarioControllerListeners.get(i).scenarioChanged();
		}
	}

	/**
	 * Keys each scenario by its id, so with duplicate ids the later scenario wins; a null list
	 * gives null.
	 */
	private HashMap<Long, Scenario> createScenarioMap(List<Scenario> scenarios) {
		if (scenarios != null) {
			HashMap<Long, Scenario> scenarioMap = new HashMap<Long, Scenario>(scenarios.size());
			for (Scenario scenario : scenarios) {
				scenarioMap.put(scenario.getId(), scenario);
			}
			return scenarioMap;
		}
		return null;
	}

	public ProjectType getProjectType() {
		return projectType;
	}

	public ScenarioProject getScenarioProject() {
		return project;
	}

	/**
	 * Loads the scenario project of the module's test object "Scenarios" in the open project,
	 * with a scenario for each of its scenario test cases.
	 */
	private ScenarioProject initScenarioProject() {
		// The factory is cleared before it loads, so nothing from an earlier load stays in it.
		TestObject testObject = scenariosTestObject();
		factory = ScenarioFactory.getInstance(testObject);
		factory.clear();
		factory.initScenarioProject(testObject);
		for (ScenarioTestCase testCase : factory.getScenarioTestCases(testObject)) {
			factory.getScenario(testCase);
		}
		return factory.getScenarioProject();
	}

	/** The "Scenarios" test object of the module at the working path. */
	private static TestObject scenariosTestObject() {
		// The working path is the module folder; the project's document list is searched for the
		// module at that folder.
		File workFolder = new File(SCEActivator.getDefault().getWorkingPath());
		TestObject testObject = findTestObject(Services.require(TessyService.class).getProject().getDocumentList(), workFolder);
		if (testObject == null) {
			throw new IllegalStateException("No test object `Scenarios` in the module at " + workFolder);
		}
		return testObject;
	}

	/**
	 * Searches depth first: a container's own modules are checked before its subfolders, and the
	 * first module whose working folder equals workFolder by absolute path decides. A matching
	 * module without a test object named "Scenarios" does not stop the search.
	 */
	private static TestObject findTestObject(List<? extends FolderContainer<?>> containers, File workFolder) {
		for (FolderContainer<?> container : containers) {
			for (Module module : container.getModuleList()) {
				if (workFolder.getAbsoluteFile().equals(module.getWorkingFolder().getAbsoluteFile())) {
					for (TestObject testObject : module.getTestObjects()) {
						if ("Scenarios".equals(testObject.getName())) {
							return testObject;
						}
					}
				}
			}
			TestObject testObject = findTestObject(container.getFolderList(), workFolder);
			if (testObject != null) {
				return testObject;
			}
		}
		return null;
	}

	/**
	 * A new scenario test case of the project's test object, with the content of the copied
	 * scenario if one is given.
	 */
	private Scenario createScenario(String name, Scenario copiedScenario) {
		// The test case is created in the project's test object. A copied scenario is persisted
		// first, so its delegate test case holds its current content before that content is taken
		// over.
		ScenarioTestCase testCase = project.getTestObject().createScenarioTestCase(name);
		if (copiedScenario != null) {
			copiedScenario.persist(false);
			testCase.setScenario(copiedScenario.getDelegateTestCase().getScenario());
		}
		Scenario scenario = factory.getScenario(testCase);
		scenario.setName(name);
		return scenario;
	}

	/** Writes every scenario into its test case, the project into the test object, and the test data. */
	private void saveChanges() {
		// Order: each scenario into its test case, then the project into the test object, then the
		// test data.
		for (Scenario scenario : project.getScenarioList()) {
			scenario.persist(false);
		}
		project.persistToTestObject();
		factory.saveTdbTestData();
	}

	/**
	 * Creating saves at once, so unsaved edits need a confirmation; Cancel returns null and
	 * creates nothing. The ITE test case is created first, the scenario takes its name (or the
	 * copied scenario's), and the two are linked by the scenario id as foreign id.
	 */
	public Scenario createScenario(Scenario copiedScenario) {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		boolean confirmed = true;
		if (this.isDirty()) {
			// Save Changes
			confirmed = MessageDialog.openConfirm(shell, "Save Changes",
			"Creating a scenario requires a save of changes.\n" +
			"Press OK to save now, or Cancel to abort.");
		}
		if (confirmed) {
			Scenario scenario = null;
			TestcaseXMLEntity testcase = IteApiHelper.getInstance().createTestcase();
			scenario = createScenario(copiedScenario == null ? testcase.getName() : copiedScenario.getName(), copiedScenario);
			testcase.setForeignId(scenario.getId());
			testcase.setName(scenario.getName());
			// When nothing was dirty, this clears the executed flags of the scenarios already in
			// the map; doSave then clears the dirty flag again.
			setDirty(true);
			scenarios.put(scenario.getId(), scenario);
			doSave();
			// The new scenario's navigation view opens after the save, with the new id as
			// secondary id.
			openScenario(scenario.getId());		
			return scenario;
		}	
		return null;
	}

	/**
	 * Ignores null; otherwise makes the scenario current for ID, the document controller and the
	 * call trace view.
	 */
	public void setCurrentScenario(Scenario scenario) {
		if (scenario == null) {
			return;
		}
		ID = scenario.getId();
		scdController.setScenario(scenario);
		this.refreshCallTraceView(scenario);
	}

	public void refreshCallTraceView(Scenario scenario)
	{		
		// The call trace view is refreshed only if it is open.
		IViewPart viewPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.obbebex.tessy.scenarioeditor.calltraceview");
		if (viewPart != null) {
			((CallTraceView)viewPart).refreshTree(scenario);
		}
	}

	public void clearCallTraceView()
	{		
		IViewPart viewPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.obbebex.tessy.scenarioeditor.calltraceview");
		if (viewPart != null) {
			((CallTraceView)viewPart).clear();
		}
	}

	/**
	 * Deleting saves at once, so unsaved edits need a confirmation. Nothing happens on Cancel or
	 * when the project refuses the delete; otherwise the test item, the map entry, the scenario's
	 * navigation view and its ITE test case are removed before doSave.
	 */
	public void deleteScenario(Scenario scenario) {
		boolean confirmed = true;
		if (isDirty()) {
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			confirmed = MessageDialog.openConfirm(shell, "Save Changes",
			"Delete requires a save of changes.\n" +
			"Press OK to save now, or Cancel to abort.");
		}
		if (confirmed) {
			if (project.deleteScenario(scenario)) {
				scenario.getTestObject().removeTestItem(scenario.getDelegateTestCase());
				setDirty(true);
				scenarios.remove(scenario.getId());
				hideView(VIEW_ID, Long.toString(scenario.getId()));
				IteApiHelper.getInstance().removeTestcase(scenario.getId());
				doSave();
			}
		}
	}

	public IViewPart getActiveView()
	{
		// Returns null when the active part is not a view.
		IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IWorkbenchPart activePart = activePage.getActivePart();
		if (activePart instanceof IViewPart)
			return (IViewPart)activePart;
		return null;		
	}

	/**
	 * Builds a new scenario from the copied one with a new linked ITE test case, moves it behind
	 * the target and registers it in the map.
	 */
	public void copyScenario(Scenario targetScenario,
			Scenario copiedScenario) {
		TestcaseXMLEntity testcase = IteApiHelper.getInstance().createTestcase();
		Scenario newScenario = createScenario(copiedScenario.getName(), copiedScenario);
		testcase.setForeignId(newScenario.getId());
		testcase.setName(newScenario.getName());
		// moveScenario moves only a scenario already in the project list and returns false
		// otherwise; its result is not checked here.
		moveScenario(targetScenario, newScenario);
		if (newScenario != null) {
			scenarios.put(newScenario.getId(), newScenario);
			setDirty(true);
		}

	}

	/**
	 * Takes the moved scenario out and inserts it right after the target, whose index is taken
	 * after the removal. E.g. moving A behind C in [A,B,C] gives [B,C,A]. Returns false with the
	 * list unchanged when the target is missing or the moved scenario is not in the list.
	 */
	public boolean moveScenario(Scenario targetScenario, Scenario movedScenario) {
		List<Scenario> list = project.getScenarioList();
		boolean success = list.contains(targetScenario) && list.remove(movedScenario);
		if (success) {
			list.add(list.indexOf(targetScenario) + 1, movedScenario);
		}
		if (success) {
			setDirty(true);
		}
		return success;
	}

	/**
	 * Replaces the target's content with the copied scenario's. The target keeps its test case and
	 * list position, and the new Scenario object the factory builds for it takes the old object's
	 * place in the list and the map. Null for either argument does nothing.
	 */
	public void pasteScenario(Scenario targetScenario, Scenario copiedScenario) {
		if ((targetScenario != null) && (copiedScenario != null)) {
			copiedScenario.persist(false);
			targetScenario.getDelegateTestCase().setScenario(copiedScenario.getDelegateTestCase().getScenario());
			Scenario pasted = factory.getScenario(targetScenario.getDelegateTestCase(), true);
			List<Scenario> list = project.getScenarioList();
			list.set(list.indexOf(targetScenario), pasted);
			scenarios.put(pasted.getId(), pasted);
			refreshScenarioViews();
			setDirty(true);
		}
	}

	/**
	 * Sets the flag on the scenarios of the id map, not on the project list.
	 */
	public void setExecuted(boolean b) {
		Collection<Scenario> list = this.scenarios.values();
		for (Scenario s : list) {
			s.setExecuted(b);
		}
	}

	/**
	 * Result of getWorkTaskCandidateState; only OK lets addWorkTask act.
	 */
	public enum WorkTaskCandidateState {
		PARAM, /* has parameters */
		RETURN, /* has return value */
		SET,  /* is used in a time step */
		OK, /* can be work task */
	}

	/**
	 * Collects the function of each of the project's work tasks; never returns null.
	 */
	public List<Function> getWorkTaskList() {
		List<Function> functions = new ArrayList<Function>();
		for (WorkTask workTask : this.project.getWorkTasks()) {
			functions.add(workTask.getFunction());
		}
		return functions;
	}

	/**
	 * Compares by id with the getFunctionCalls list.
	 */
	public boolean isFunctionCall(Function f) {
		boolean retval = false;
		List<Function> calls = this.getFunctionCalls();
		for (Function function : calls) {
			if (f.getId() == function.getId()) {
				return true;
			}
		}
		return retval;
	}

	/**
	 * Uses Function.equals, while the long overload compares ids.
	 */
	public boolean isWorkTask(Function f ) {
		return getWorkTaskList().contains(f);
	}

	public boolean isWorkTask(long id) {
		boolean retval = false;
		List<Function> list = getWorkTaskList();
		for (Function f : list) {
			if (f.getId() == id) {
				retval = true; 		
				break;
			}
		}
		return retval;
	}

	/**
	 * Checks in order: any parameter gives PARAM, and a non-void return type gives RETURN. A void
	 * function that is a child of a time step in any scenario gives SET; otherwise the result is
	 * OK. E.g. a void function without parameters used in one time step of the second scenario
	 * gives SET.
	 */
	public WorkTaskCandidateState getWorkTaskCandidateState(Function f) {
		WorkTaskCandidateState state = WorkTaskCandidateState.OK; 
		if (f.getParameters() != null && f.getParameters().size() != 0) {
			// function has parameters
			return WorkTaskCandidateState.PARAM;
		}
		// the scenario API gives every function a return value, a void one for none
		if (f.getReturnValue() == null || "void".equals(f.getReturnValue().getType())) {
			// function may set return
			for (Scenario sc : project.getScenarioList()) {
				// The labelled break below leaves only this scenario's time steps; the outer loop
				// still visits the remaining scenarios, which cannot turn SET back.
				List<TimeStepElement> tsList = sc.getTimeSteps();
				loop:
					for (Object elem : tsList) {
						if (elem instanceof TimeStep) {
							TimeStep ts = (TimeStep)elem;
							List<TimeStepChildElement> children = ts.getChildren();
							if (children  != null) {
								for (Object childElem : children) {
									if (childElem instanceof Function) {
										Function f2 = (Function)childElem;
										if (f2.getId() == f.getId()) {
											// candidate may set return
											state = WorkTaskCandidateState.SET;
											// no need to search this scenario further
											break loop; 
										}
									}
								}
							}
						}
					}
			}
		} else {
			// function has return
			return WorkTaskCandidateState.RETURN;								
		}	
		return state;
	}

	public boolean canBeWorkTask(Function f) {
		if (WorkTaskCandidateState.OK == getWorkTaskCandidateState(f)) {
			return true;			
		}
		return false;
	}

	/**
	 * A function whose state is not OK is ignored without notice.
	 */
	public void addWorkTask(Function f) {
		if (canBeWorkTask(f)) {
			factory.getTimeBasedWorkTask(f.getId());
		}
	}

	/**
	 * Removal has no candidate check.
	 */
	public void removeWorkTask(Function f) {
		factory.removeWorkTask(f);
	}

	/**
	 * Refreshes the tree of each navigation view that is already created; references without a
	 * created view are skipped.
	 */
	public void refreshNavigationViews() {
		List<IViewReference> views = getViewReferences(VIEW_ID);
		for (IViewReference viewRef : views) {
			IViewPart viewPart = viewRef.getView(false);
			if (viewPart != null 
					&& viewPart instanceof NavigationView) {					
				((NavigationView) viewPart).getTreeViewer().refresh();
			}
		}
	}

	/**
	 * Returns null for an unknown id.
	 */
	public Scenario getScenarioByID(long ID2) {
		return scenarios.get(ID2);
	}
	
	/**
	 * Rebinds each created navigation view to the project's scenario with the same id, and hides
	 * views whose scenario the project no longer has.
	 */
	private void refreshScenarioViews() {
		List<IViewReference> refs = getViewReferences(VIEW_ID);
		int count = 0;
		for (IViewReference viewRef : refs) {
			IViewPart viewPart = viewRef.getView(false);
			if (viewPart != null && viewPart instanceof NavigationView) {
				Scenario scenario = ((NavigationView) viewPart).getScenario();
				// a view restored before its module was opened has no scenario yet, only its secondary id (the scenario id)
				long id = scenario != null ? scenario.getId() : Long.parseLong(viewRef.getSecondaryId());
				// find scenario in project (refresh)
				boolean found = false;
				// Matching is by id, so after a reload views get the new Scenario objects; a
				// secondary id that is not a number makes Long.parseLong throw.
				List<Scenario> list = this.project.getScenarioList();
				for (Scenario s : list) {
					if (id == s.getId()) {
						((NavigationView) viewPart).setScenario(s);
						found = true;
						count++;
						break;
					}
				}
				if (!found) {
					// hide view
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().hideView(viewPart);
				}
			}
		}
		// With no view bound, bLaunched is set so that the next full initProject opens the first
		// scenario again.
		if (count == 0) {		
			// next time open new
			bLaunched = true;
		}
	}



}
