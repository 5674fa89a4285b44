/*
 * Compares an old and a new test object interface of one module in two trees, lets the user assign
 * the old one to the new one, and commits that reuse. setInterface opens a compare database for
 * the new interface once, then assigns or clears the old one, and the two trees are rebuilt from
 * the compare function that results. Event, project and preference listeners registered in
 * createPartControl keep the trees and two removal flags current; the flags take effect through
 * updateInterfaces, which acts only in the interface-analysis perspective. commit runs the reuse
 * under a progress dialog, where a background thread does the work and the progress count comes
 * from datagrams on a loopback socket. saveState and restoreState keep both interfaces as name
 * paths from the project root.
 */
package com.obbebex.tessy.ida.view;

import com.obbebex.event.api.EventBatch;
import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventService;
import com.obbebex.event.api.EventType;
import com.obbebex.event.util.EventFilterBuilder;
import com.obbebex.ite.common.util.stringconversion.ListUtilities;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.preferences.api.PreferenceAdapter;
import com.obbebex.preferences.api.PreferenceListener;
import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.idb.api.IDBCmpDatabaseFactory;
import com.obbebex.tessy.idb.api.compare.IDBCmpFunction;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.project.api.TessyProject;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.sce.controller.ScenarioFactory;
import com.obbebex.tessy.services.TessyModuleService;
import com.obbebex.tessy.services.testdata.TestStepGenerator;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.ui.commons.AbstractRefreshableView;
import com.obbebex.ui.commons.EventHandler;
import com.obbebex.ui.commons.UI;

import java.lang.reflect.InvocationTargetException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Implements IPerspectiveListener so that perspectiveActivated can apply pending removals;
 * perspectiveChanged does nothing.
 */
public class CompareView extends AbstractRefreshableView<CompareComposite> implements IPerspectiveListener {

	/**
	 * Holds the two trees, newTree and oldTree; updateViewer fills both from fCmpFunction.
	 */
	private CompareComposite fViewer;
	/**
	 * Null until setInterface first opens the database; each successful assignment replaces it.
	 * commit does nothing while it is null or unassigned.
	 */
	private IDBCmpFunction fCmpFunction;

	/**
	 * May be null, meaning no old interface is assigned.
	 */
	private TestObject fOldInterface;
	/**
	 * Set by the first successful setInterface call; later calls keep this object and skip the
	 * database open.
	 */
	private TestObject fNewInterface;

	/**
	 * Resolved from the memento by restoreState and kept apart from the current pair.
	 */
	private TestObject fInitialOldInterface;
	private TestObject fInitialNewInterface;

	/**
	 * Written by the event listener and read by updateInterfaces and saveState.
	 */
	private volatile boolean fOldInterfaceRemoved;
	private volatile boolean fNewInterfaceRemoved;

	private IMemento fMemento;

	private final EventService fEventService;

	private final EventHandler fEventListener;
	private final EventHandler fProjectListener;

	private final PreferenceListener fPreferenceListener;

	public CompareView() {
		fEventService = Services.require(EventService.class);
		fEventListener = new EventListener();
		fProjectListener = new ProjectEventListener();
		// Created once here so that dispose removes the same instance it registered.
		fPreferenceListener = createTessyPreferencesAdapter();
	}

	private PreferenceAdapter createTessyPreferencesAdapter() {
		return new PreferenceAdapter() {

			@Override
			public void valueChanged(PreferenceService service, String key, String oldValue, String newValue) {
				// Sorting is switched by setting or clearing the shared comparator on both trees;
				// JFace re-sorts a viewer when its comparator is set.
				if (key.equals("interface.sort")) {
					if (service.getBoolean(key)) {
						fViewer.newTree.setComparator(fComparator);
						fViewer.oldTree.setComparator(fComparator);
					} else {
						fViewer.newTree.setComparator(null);
						fViewer.oldTree.setComparator(null);
					}
				} else if (key.equals("interface.hideTypeNames") || key.equals("interface.showAliasNames")	|| key.equals("interface.showAsapUnit")) {
					// These options change only labels, so a refresh is enough and the model is
					// kept.
					fViewer.newTree.refresh();
					fViewer.oldTree.refresh();
				} else if (key.equals("interface.hideEmptySections") || key.equals("interface.oneSectionForGlobalsAndExternals")) {
					// These options change which sections exist, so the model is rebuilt through
					// createModel.
					updateViewer();
				}
			}
		};
	}

	/**
	 * One comparator instance is shared by both trees.
	 */
	private final ViewerComparator fComparator = new IDAViewerComparator();
	/**
	 * Set by the progress runnable, by the reuse thread and by commit itself; commit reads it
	 * after the dialog returns.
	 */
	private boolean failed;

	@Override
	public void createPartControl(Composite parent) {
		final IWorkbenchPartSite workbenchSite = getSite();

		fViewer = new CompareComposite(parent, this);
		final PreferenceService preferences = Services.require(PreferenceService.class); 
		// Applies the sort preference at startup; later changes arrive through the preference
		// listener.
		if (preferences.getBoolean("interface.sort")) {
			fViewer.newTree.setComparator(fComparator);
			fViewer.oldTree.setComparator(fComparator);
		}

		//setup context menu
		final MenuManager menuManager = new MenuManager();
		fViewer.newTree.getControl().setMenu(menuManager.createContextMenu(fViewer.newTree.getControl()));
		// Both trees register under the same menu id, so contributions appear in both trees.
		workbenchSite.registerContextMenu("com.obbebex.tessy.ida.CompareView", menuManager, fViewer.newTree);
		final MenuManager oldMenuManager = new MenuManager(); // one manager per tree: a shared one got every item twice
		fViewer.oldTree.getControl().setMenu(oldMenuManager.createContextMenu(fViewer.oldTree.getControl()));
		workbenchSite.registerContextMenu("com.obbebex.tessy.ida.CompareView", oldMenuManager, fViewer.oldTree);

		// Forwards the selection of whichever tree changed last to the workbench.
		final IDASelectionProvider provider = new IDASelectionProvider();
		fViewer.oldTree.addSelectionChangedListener(provider);
		fViewer.newTree.addSelectionChangedListener(provider);
		workbenchSite.setSelectionProvider(provider);

		UI.addPerspectiveListener(this);

		// Deletion, interface, lock and structure events on model objects go to EventListener.
		final EventFilter filter = new EventFilterBuilder().types(new EventType[] { CommonEvent.DELETED, TessyEvent.INTERFACE, TessyEvent.LOCK, CommonEvent.STRUCTURE }).classes(TessyObject.class).build();
		fEventService.addBatchListener(fEventListener, filter);

		// A project load runs restoreState again, so a memento can still be applied when the
		// project opens after the view.
		final EventFilter projectFilter = new EventFilterBuilder().types(new EventType[] { TessyEvent.LOADED }).classes(Project.class).build();
		fEventService.addBatchListener(fProjectListener, projectFilter);

		preferences.addListener(fPreferenceListener);
		// Runs last because restoring calls setInterface, which needs the trees and listeners in
		// place.
		restoreState();
	}

	private void restoreState() {
		// Without a memento or an open project there is nothing to resolve; fMemento is kept for a
		// later project load.
		if (fMemento == null || TessyProject.getCurrent() == null) {
			return;
		}

		final Boolean newInterfaceRemoved = fMemento.getBoolean("IDA_NEW_INTERFACE_REMOVED");
		// A stored removal only sets the flag, so the view is hidden the next time the perspective
		// is activated.
		if (newInterfaceRemoved != null && newInterfaceRemoved.booleanValue()) {
			fNewInterfaceRemoved = true;
			return;
		}

		final String newInterfacePath = fMemento.getString("IDA_NEW_INTERFACE");
		final List<String> newInterfaceParentNames = ListUtilities.<String> ListFromString(newInterfacePath, ",");
		fInitialNewInterface = findTestObject(newInterfaceParentNames);
		// The stored path no longer leads to a test object, so nothing is shown.
		if (fInitialNewInterface == null) {
			return;
		}

		final Boolean oldInterfaceRemoved = fMemento.getBoolean("IDA_OLD_INTERFACE_REMOVED");
		// A stored old-interface removal returns before setInterface, so neither interface is
		// shown.
		if (oldInterfaceRemoved != null && oldInterfaceRemoved.booleanValue()) {
			return;
		}

		final String oldInterfacePath = fMemento.getString("IDA_OLD_INTERFACE");
		final List<String> oldInterfaceParentNames = ListUtilities.<String> ListFromString(oldInterfacePath, ",");
		fInitialOldInterface = findTestObject(oldInterfaceParentNames);

		// If the flag was set meanwhile, the view is hidden later on the UI thread instead of
		// showing the pair.
		if (fNewInterfaceRemoved) {
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run() {
					getSite().getPage().hideView(CompareView.this);
				}
			});
			return;
		}

		// Clearing the memento makes later project loads return at the first check.
		fMemento = null;
		if (fInitialNewInterface != null) {
			// The old interface may be null here, which leaves the new one unassigned.
			setInterface(fInitialOldInterface, fInitialNewInterface);
		}
	}

	public CompareComposite getViewer() {
		return fViewer;
	}

	@Override
	public void setFocus() {
	}

	@Override
	public void dispose() {
		// The compare database was opened for the new interface, so it is closed with that object
		// as key.
		if (fNewInterface != null) {
			IDBCmpDatabaseFactory.getInstance().close(fNewInterface);
		}
		UI.removePerspectiveListener(this);
		fEventService.removeBatchListener(fEventListener);
		fEventService.removeBatchListener(fProjectListener);
		Services.require(PreferenceService.class).removeListener(fPreferenceListener);
		super.dispose();
	}

	public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
		updateInterfaces();
	}

	public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {
	}

	private void updateInterfaces() {
		// Outside the interface-analysis perspective the flags stay set until it is activated
		// again.
		if (!UI.getActivePage().getPerspective().getId().equals("com.obbebex.tessy.perspective.ida")) {
			return;
		}

		// A removed new interface takes precedence and closes the view; a removed old interface
		// only clears the assignment and resets its flag.
		if (fNewInterfaceRemoved) {
			UI.getActivePage().hideView(this);
		} else if (fOldInterfaceRemoved) {
			setOldInterface(null);
			fOldInterfaceRemoved = false;
		}
	}

	public void commit() {
		// There is nothing to commit until an old interface has been assigned.
		if (fCmpFunction == null || !fCmpFunction.isAssigned()) {
			return;
		}

		// Cleared before each run because the background threads only ever set it.
		failed = false; 
		// Check whether there will be unassigned
		if (!fViewer.isComplete()) {
			final Shell shell = fViewer.newTree.getControl().getShell();
			if (!MessageDialog.openQuestion(shell, "Commit assignments", "There are unassigned interface objects.\nDo you really want to commit?")) {
				return;
			}
		}

		
		// Runs in a forked thread because the dialog is run with fork set to true.
		final IRunnableWithProgress runnable = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				try {
					monitor.beginTask("Reusing test object", 100);
					try {
						// Component tests count one unit per scenario test case plus one, so three
						// scenarios give a work of 4. The reuse gets 33 of the 100 ticks and
						// verification gets 67.
						if (TestType.COMPONENT == fNewInterface.getModule().getTestType()) {
							ScenarioFactory factory =  ScenarioFactory.getInstance(fOldInterface);
							int work = 1; // execute tdb verification
							for (TestItem<?> i : fOldInterface.getTestCaseList()) {
								if (i instanceof ScenarioTestCase) {
									work++;
								}
							}

							new ReuseWithProgress(new SubProgressMonitor(monitor, 33), work).run();
							// The factory is fetched after the reuse and then used to verify the
							// test data.
							factory = ScenarioFactory.getInstance(fOldInterface);
							factory.verifyTestData(new SubProgressMonitor(monitor, 67));
						} else {
							// Other tests count one unit per test step plus one, so two test cases
							// with 5 and 3 steps give a work of 9. Master test cases are collected
							// so their steps can be generated again after the reuse.
							int work = 1; // reuse
							final List<TestCase> generatorTCs = new ArrayList<TestCase>(); 
							// count test steps
							for (TestItem<?> i : fOldInterface.getTestCaseList()) {
								if (i instanceof TestCase) {
									work += ((TestCase) i).getTestStepList().size();
									if (i.getTestItemType().contains(TestItemType.MASTER)) {
										generatorTCs.add((TestCase) i);
									}
								}
							}
							
							// do reuse first
							new ReuseWithProgress(new SubProgressMonitor(monitor, 33), work).run();
							
							// Stays null when there are no master test cases and is passed to
							// verifyTestData either way.
							TDBTestobject tdbTestObject = null;
							if (!generatorTCs.isEmpty()) {
								tdbTestObject = TDBFactory.createTestObject(fOldInterface);
								for (TestCase testcase : generatorTCs) {
									// Each generator computes steps from the test case's generator
									// step, then generates them on a sub-monitor of 0 ticks, so
									// the parent monitor does not advance.
									final TestStepGenerator generator = new TestStepGenerator(testcase);
									final TDBTestStep tdbTestStep = tdbTestObject.getTestStep(testcase.getGeneratorTestStep());
									generator.calculateTestSteps(tdbTestStep);
									generator.generateTestSteps(new SubProgressMonitor(monitor, 0));
								}
							}

							// verify the test data
							TDBFactory.verifyTestData(fOldInterface,tdbTestObject, new SubProgressMonitor(monitor, 67));
						}
					} catch (final Exception e) {
						// The wrapped exception carries this message; ProgressMonitorDialog throws
						// it back to commit, which sets failed.
						final String message = String.format("Error assigning %s to %s.\n%s", //
								fCmpFunction.getAssigned().getName(), //
								fCmpFunction.getName(), //
								e.getMessage());
						e.printStackTrace();
						throw new InvocationTargetException(e, message);
					}
				} finally {
					// The view is hidden whether the reuse succeeded or failed. asyncExec is used
					// because this code runs outside the UI thread.
					monitor.done();
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							UI.getActivePage().hideView(CompareView.this);							
						}
					});
				}
			}
		};

		// The dialog cannot be cancelled, because run is called with cancelable set to false.
		try {
			// run this operation
			new ProgressMonitorDialog(fViewer.newTree.getControl().getShell()).run(true, false, runnable);
		} catch (RuntimeException e) {
			// Runtime exceptions also print their trace; the checked InvocationTargetException or
			// InterruptedException only sets the flag.
			failed = true;
			e.printStackTrace();
		} catch (final Exception e) {
			failed = true;
		}

		// inform the user whether the operation really succeeded
		if (failed) {
			// failed may have been set here or by the reuse thread, so a failure on either side
			// produces this message.
			final StringBuilder sb = new StringBuilder("Failed to reuse test object ");
			sb.append(fCmpFunction.getName());
			sb.append("\n");

			MessageDialog.openError(Display.getCurrent().getActiveShell(), "IDA Error", sb.toString());
		}
	}

	public void setInterface(TestObject oldInterface, /* @NonNull */final TestObject newInterface) {
		// The new interface is required because the compare database is opened for it.
		if (newInterface == null) {
			throw new NullPointerException("newInterface");
		}

		// On the first call the reuse database is opened for the new interface's module. If that
		// fails, the error is rethrown unchecked and fNewInterface stays null, so the next call
		// tries again.
		if (fNewInterface == null) {
			// open new data base
			try {
				fCmpFunction = IDBCmpDatabaseFactory.getInstance().openReuseDatabase(newInterface.getModule(), newInterface);
				// remember the new interface
				fNewInterface = newInterface;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			// Passing the same old interface again, compared by identity, does nothing, so
			// repeated selections do not reassign or rebuild.
			if (fOldInterface == oldInterface) {
				return;
			}
		}

		// only accept reuse in same module
		if (oldInterface == null || oldInterface.getModule() == newInterface.getModule()) {
			// The return value is not used.
			isModified();

			if (oldInterface == null) {
				// remove the assignment
				fCmpFunction.assignTestObject(null);
			} else {
				// try to assign new interface
				try {
					// Assigning returns a new compare function that replaces the previous one.
					fCmpFunction = IDBCmpDatabaseFactory.getInstance().assignTestobject(oldInterface, newInterface);
				} catch (Exception e) {
					final String message = String.format("Error assigning %s to %s.\n%s", //
							oldInterface.getName(), //
							newInterface.getName(), //
							e.getMessage());
					MessageDialog.openError(fViewer.newTree.getControl().getShell(), "Error assigning testobject", message);
					e.printStackTrace();
					// On failure fOldInterface, the trees and the title keep their previous state.
					return;
				}
			}

			// remember the old interface
			fOldInterface = oldInterface;
		}

		// update the view elements
		updateViewer();
		// If an old interface from another module was passed, the assignment was skipped, so the
		// trees are rebuilt and the title still shows the previous pair.
		updateTitle();
	}
	
	public void setNewInterface(TestObject newInterface) {
		// Keeps the current old interface; this changes fNewInterface only if none is set yet.
		setInterface(fOldInterface, newInterface);
	}

	public void setOldInterface(TestObject oldInterface) {
		// Ignored until a new interface exists, because setInterface needs one to open the
		// database.
		if (fNewInterface == null) {
			return;
		}
		// old interface may be null
		setInterface(oldInterface, fNewInterface);
	}

	/** returns the old interface, may be null */
	public TestObject getOldInterface() {
		return fOldInterface;
	}

	/** Returns the new interface, null until an interface has been set */
	public TestObject getNewInterface() {
		return fNewInterface;
	}

	public boolean isModified() {
		// Always returns false, so updateTitle never adds the "*" prefix.
		return false;
	}

	@SuppressWarnings("unused")
	void setModified(final boolean hasChanged) {
	}

	private void updateViewer() {
		// Rebuilds both trees from the current compare function.
		fViewer.createModel(fCmpFunction);
	}

	private void updateTitle() {
		// A missing side shows as "??", for example "?? --> B" before any assignment and "A --> B"
		// after one.
		final String oldName = fOldInterface == null ? "??" : fOldInterface.getName();
		final String newName = fNewInterface == null ? "??" : fNewInterface.getName();
		final String modified = isModified() ? "*" : ""; 
		final String title = String.format("%s%s --> %s", modified, oldName, newName);

		setPartName(title);
	}

	public void saveState(IMemento memento) {
		// With no memento nothing is saved.
		if (memento == null) {
			return;
		}

		// Only the flag is written, and restoreState stops at this flag.
		if (fNewInterfaceRemoved) {
			memento.putBoolean("IDA_NEW_INTERFACE_REMOVED", true);
			return;
		}

		final List<String> newInterfaceParentNames = getPath(fNewInterface);
		// restoreState reads this string back by splitting it on commas.
		final String newInterfacePath = ListUtilities.<String> ListToString(newInterfaceParentNames, null);
		memento.putString("IDA_NEW_INTERFACE", newInterfacePath);

		// Without an assignment no old entry is written.
		if (fOldInterface == null) {
			return;
		}

		// The removal flag is written in place of the old path.
		if (fOldInterfaceRemoved) {
			memento.putBoolean("IDA_OLD_INTERFACE_REMOVED", true);
			return;
		}

		final List<String> oldInterfaceParentNames = getPath(fOldInterface);
		final String oldInterfacePath = ListUtilities.<String> ListToString(oldInterfaceParentNames, null);
		memento.putString("IDA_OLD_INTERFACE", oldInterfacePath);
	}

	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		super.init(site, memento);
		// Kept until restoreState, which runs from createPartControl or from a later project load.
		fMemento = memento;
	}

	/**
	 * Walks the current project's tree one name per level and takes the first child with a
	 * matching name. It returns the first TestObject it meets, even if names remain. It returns
	 * null if a name is missing or the path runs out without a TestObject. The list is consumed by
	 * remove(0), so the caller's list ends up shorter.
	 */
	public static TestObject findTestObject(List<String> path) {
		if (path == null || path.isEmpty()) {
			return null;
		}

		List<? extends TessyTreeItem> items = TessyProject.getCurrent().getDocumentList();

		while (!path.isEmpty()) {
			final String name = path.remove(0);
			TessyTreeItem element = null;
			for (TessyTreeItem item : items) {
				if (!item.getName().equals(name)) {
					continue;
				}

				element = item;
				if (element instanceof TestObject) {
					return (TestObject) element;
				}

				break;
			}
			if (element == null) {
				return null;
			}

			items = element.getChilds();
		}

		return null;
	}

	/**
	 * Climbs parent links from the test object, putting each name at the front, and stops at the
	 * Project or at a null parent, so the project name is left out. For example, object O in
	 * module M in folder F gives [F, M, O].
	 */
	public static List<String> getPath(TestObject testObject) {
		final List<String> result = new LinkedList<>();
		for (Object o = testObject; o != null && !(o instanceof Project); o = ((TessyTreeItem) o).getParent()) {
			result.add(0, ((TessyTreeItem) o).getName());
		}
		return result;
	}

	/**
	 * Checks run in order, and each match except the old-interface deletion returns. So a
	 * structure event in the same batch is still handled after an old deletion.
	 */
	private class EventListener extends EventHandler {
		@Override
		protected void handleInUIThread(EventBatch batch) {
			// Before any interface is set there is nothing to track.
			if (fNewInterface == null) {
				return;
			}

			// A lock event counts only if the new interface is locked now.
			if (batch.hasEvents(fNewInterface, TessyEvent.LOCK) && fNewInterface.getLocked()) {
				fNewInterfaceRemoved = true;
				updateInterfaces();
				return;
			}

			// Deleting the module, changing its interface, or deleting the new interface all mark
			// it removed. updateInterfaces then hides the view, or defers this until the
			// perspective is activated.
			if (batch.hasEvents(fNewInterface.getModule(), CommonEvent.DELETED)) {
				fNewInterfaceRemoved = true;
				updateInterfaces();
				return;
			}

			// the interface of the module changed
			if (batch.hasEvents(fNewInterface.getModule(), TessyEvent.INTERFACE)) {
				fNewInterfaceRemoved = true;
				updateInterfaces();
				return;
			}

			// new interface was deleted
			if (batch.hasEvents(fNewInterface, CommonEvent.DELETED)) {
				fNewInterfaceRemoved = true;
				updateInterfaces();
				return;
			}

			// oldInterface was deleted
			if (batch.hasEvents(fOldInterface, CommonEvent.DELETED)) {
				fOldInterfaceRemoved = true;
				updateInterfaces();
			}

			// A structure change of the module clears the removal flag, which can undo a flag set
			// by an earlier batch.
			if (batch.hasEvents(fNewInterface.getModule(), CommonEvent.STRUCTURE)) {
				fNewInterfaceRemoved = false;
				updateInterfaces();
				return;
			}
		}
	}

	private class ProjectEventListener extends EventHandler {
		@Override
		protected void handleInUIThread(EventBatch batch) {
			// Runs on every project load; once restoreState has applied or dropped the memento,
			// this does nothing.
			restoreState();
		}
	}

	/**
	 * Serves as the view's selection provider and listens to both trees.
	 */
	private static class IDASelectionProvider implements ISelectionProvider, ISelectionChangedListener {
		private ISelection selection;
		private final Set<ISelectionChangedListener> listeners;
		
		public IDASelectionProvider() {
			listeners = new HashSet<ISelectionChangedListener>();
		}

		public void selectionChanged(SelectionChangedEvent event) {
			// The stored selection is replaced by whichever tree fired last.
			selection = event.getSelection();
			fireSelectionChanged();
		}
		
		@Override
		public void addSelectionChangedListener(ISelectionChangedListener listener) {
			if (listener != null) {
				listeners.add(listener);
			}
		}

		@Override
		public ISelection getSelection() {
			return selection;
		}

		@Override
		public void removeSelectionChangedListener(ISelectionChangedListener listener) {
			if (listener != null) {
				listeners.remove(listener);
			}
		}

		@Override
		public void setSelection(ISelection selection) {
		}

		private void fireSelectionChanged() {
			// Listeners are called in HashSet order, which is not defined.
			final SelectionChangedEvent event = new SelectionChangedEvent(this, selection);
			for (ISelectionChangedListener listener : listeners) {
				listener.selectionChanged(event);
			}
		}

	}

	
	/**
	 * Runs the reuse in a separate thread. The local socket's port is published
	 * in the preferences; every datagram received on it counts as one unit of
	 * progress until the socket is closed.
	 */
	private class ReuseWithProgress {
		private final IProgressMonitor fMonitor;
		private final int fWork;

		/** work consists of test steps and one for the verification step */
		ReuseWithProgress(IProgressMonitor monitor, int work) {
			fMonitor = monitor;
			fWork = work;
		}

		/**
		 * Publishes the socket's port, starts the reuse thread, and counts one tick per datagram
		 * until the thread closes the socket.
		 */
		void run() {
			// The port is kept under this user preference node only while the reuse runs; the
			// finally block removes it.
			final Preferences node = Preferences.userRoot().node("Obbebex/Tessy-31/TDBCP");
			final DatagramSocket socket;
			int length;

			Thread thread = null;
			try {
				// The socket binds to any free loopback port, so no fixed port number is needed.
				socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
				// The buffer is sized to the socket's receive buffer; the packet contents are
				// ignored and only the count matters.
				length = socket.getReceiveBufferSize();
				node.put("Port", "" + socket.getLocalPort());
			} catch (Throwable t) {
				// A socket failure is thrown before beginTask, so the monitor is never started.
				throw new RuntimeException(String.format("Failed to create server socket; %s", FileUtilities.getMessage(t)));
			}

			fMonitor.beginTask("Reusing test data", fWork);
			if (fMonitor instanceof SubProgressMonitor) {
				// The subtask label is set only for sub-monitors.
				fMonitor.subTask("Reusing test data");
			}
			try {
				// prepare server
				thread = new Thread(new ReuseWithProgressRunner(socket));
				// The reuse runs on its own thread while this thread blocks on receive.
				thread.start();

				// wait for responses
				DatagramPacket in_packet = null;
				byte buffer[] = new byte[length];
				in_packet = new DatagramPacket(buffer, buffer.length);
				try {
					// The loop has no exit condition; receive throwing after the socket is closed
					// is the normal way out.
					for (;;) {
						socket.receive(in_packet);
						// collect information
						fMonitor.worked(1);
					}
				} catch (Throwable t) {
					// the socket is closed when the reuse has finished
				}
			} catch (Exception t) {
				// Marks the failure for commit before rethrowing.
				failed = true;
				throw new RuntimeException(String.format("Failed to reuse test object; %s", FileUtilities.getMessage(t)));
			} finally {
				fMonitor.done();
				// The published port is removed so no stale value stays in the preferences.
				node.remove("Port");
				// Closes the socket if the loop ended for any reason other than the runner closing
				// it.
				if (!socket.isClosed()) {
					try {
						socket.close();
					} catch (Throwable t) {
					}
				}
			}
		}
	}
	
	/**
	 * Performs the reuse on the background thread and closes the socket when done, which ends the
	 * receive loop.
	 */
	private class ReuseWithProgressRunner implements Runnable {
		/** The socket to close when the reuse has finished */
		private final DatagramSocket fSocket;

		ReuseWithProgressRunner(DatagramSocket socket) {
			fSocket = socket;
		}

		@Override
		public void run() {
			try {
				// Uses the view's current new interface and compare function, which must not
				// change while the reuse runs.
				Services.require(TessyModuleService.class).reuse(fNewInterface, fCmpFunction);
			} catch (Throwable t) {
				t.printStackTrace();
				// report problem to dialog
				failed = true;
				// This exception ends only the reuse thread; commit learns of the failure through
				// failed.
				throw new RuntimeException(String.format("Failed to reuse test object; %s", FileUtilities.getMessage(t)));
			} finally {
				try {
					// Closing here, even after an error, is what releases run() from its blocking
					// receive.
					fSocket.close();
				} catch (Throwable t) {
				}
			}
		}
	}
}
