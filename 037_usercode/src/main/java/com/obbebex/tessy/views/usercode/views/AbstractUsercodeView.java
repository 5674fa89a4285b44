/*
 * An abstract workbench view that shows and edits the user code of the module, test object, test
 * case or test step selected in the tracked views. Each selection goes through handleSelection
 * into setInput. setInput resolves a TDBUsercodeProvider for the owning module or test object,
 * caches one UsercodeEntry per displayed object, passes it to the subclass through doSetInput and
 * then runs update() to refresh dirty state, title, controls and command handlers. Text edits come
 * back through UsercodeModifyListener, which records undo operations and dispatches the
 * modification state. Saving applies every cached entry, persists the provider and fires STATE
 * events, and the event listener answers these by reloading unmodified entries. Subclasses supply
 * the provider class, the controls, the entries and the handler manager, while inner classes add
 * content assist, composite undo, navigation handlers and a test-step selection dialog.
 */
package com.obbebex.tessy.views.usercode.views;

import com.obbebex.event.api.EventBatch;
import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventService;
import com.obbebex.event.api.EventType;
import com.obbebex.event.util.EventFilterBuilder;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.tessy.idb.api.IDBDatabase;
import com.obbebex.tessy.idb.api.IDBDatabaseFactory;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.defines.IFDefine;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFEnumValue;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFStructure;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ModuleState;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBProvider;
import com.obbebex.tessy.tdb.api.TDBUsercodeProvider;
import com.obbebex.tessy.ui.commons.highlight.C_StyledText;
import com.obbebex.tessy.ui.commons.service.TessySaveException;
import com.obbebex.tessy.ui.commons.service.TessySaveRequestListener;
import com.obbebex.tessy.ui.commons.service.TessySaveService;
import com.obbebex.tessy.ui.undo.api.TessyOperation;
import com.obbebex.tessy.ui.undo.api.TessyOperationService;
import com.obbebex.tessy.views.usercode.UsercodeDescriptor;
import com.obbebex.tessy.views.usercode.event.UsercodeEvent;
import com.obbebex.tessy.views.usercode.event.UsercodeEventDispatcher;
import com.obbebex.ui.commons.ColorDescriptor;
import com.obbebex.ui.commons.EventHandler;
import com.obbebex.ui.commons.UI;
import com.obbebex.ui.commons.dialog.PersistableDialog;
import com.obbebex.ui.icons.common.Icon;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ContentProposal;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalListener;
import org.eclipse.jface.fieldassist.IContentProposalListener2;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.IControlContentAdapter;
import org.eclipse.jface.fieldassist.IControlContentAdapter2;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PerspectiveAdapter;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.menus.IMenuService;
import org.eclipse.ui.part.ViewPart;

/**
 * T is the provider type one subclass edits and E is the entry type that wraps it, so the entry
 * cache and every abstract hook stay typed to that subclass's data.
 */
public abstract class AbstractUsercodeView<T extends TDBProvider, E extends AbstractUsercodeView.UsercodeEntry<T>>
		extends
			ViewPart implements ISelectionListener {

	/**
	 * Selections from these views drive the input; handleInitialSelection checks them in this
	 * order and takes the first non-empty selection.
	 */
	private static final String[] trackedViewIds = { "com.obbebex.tessy.views.UsercodeOutlineView",
			"com.obbebex.tessy.views.TestItemView", "com.obbebex.tessy.views.DocumentTreeView" };

	/**
	 * Created in createPartControl before the first setInput call; setInput returns at once when
	 * this form is disposed.
	 */
	private Form form;

	private final TessyOperationService operationService = Services.require(TessyOperationService.class);
	private final TessySaveService saveService = Services.require(TessySaveService.class);
	/**
	 * Holds one listener per text control registered through setupTextControl; ignoreModify and
	 * handleModify switch all of them together, so text the view writes itself is not taken as a
	 * user edit.
	 */
	private final Set<UsercodeModifyListener> modifyListeners = new HashSet<AbstractUsercodeView<T, E>.UsercodeModifyListener>();
	/**
	 * Registered with the save service; updateSaveListener keeps its dirty flag equal to
	 * isModified().
	 */
	private final TessySaveRequestListener saveListener = new UsercodeSaveRequestListener();
	/**
	 * Built during this class's field initialisation, so the subclass's
	 * createHandlerActivationManager runs before the subclass's own field initialisers and
	 * constructor body; the update and disable methods still check it for null.
	 */
	private final HandlerActivationManager handlerActivation = createHandlerActivationManager();

	/**
	 * Keyed by the object the provider reports, which holds each object's unsaved edits; it is
	 * emptied when the usercode provider changes, after a save and on dispose.
	 */
	private final Map<Object, E> usercodeEntries = new HashMap<Object, E>();

	private final IPartListener contextListener = new ContextActivationListener();
	/**
	 * Non-null only while this view's context is active; activateContext and deactivateContext use
	 * it as their guard.
	 */
	private IContextActivation contextActivation;

	// the currently selected object
	private Object object;

	// the module or test object of the object currently displayed
	private TessyObject<?> tessyObject;

	// the user code provider for the current object
	private TDBUsercodeProvider usercodeProvider;

	// All TestItems (TestCases or TestSteps) for next/previous handling
	private List<TestItem<?>> testItems = new ArrayList<TestItem<?>>();

	private final EventService eventService = Services.require(EventService.class);
	private final EventHandler tessyEventListener = new TessyEventListener();
	private final EventHandler lockEventListener = new LockEventListener();

	// ----------
	// overrides
	// ----------

	@Override
	public void createPartControl(Composite parent) {
		// The form must exist before the toolbar is populated and before createControls, because
		// both read from it.
		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		Composite body = createForm(toolkit, parent);

		IMenuService menuService = getSite().getService(IMenuService.class);
		ToolBarManager toolbar = (ToolBarManager) form.getToolBarManager();
		menuService.populateContributionManager(toolbar, getToolbarId());
		toolbar.update(true);

		createControls(menuService, toolkit, body);
		// allowSameInput is true because object is already null; without it setInput would return
		// early and the form would get no title, message or handler state.
		setInput(null, null, true, true);
		addListeners();
		// Deferred so that the first selection is read after the part has been created and the
		// listeners are in place.
		UI.asyncExec(new Runnable() {
			@Override
			public void run() {
				handleInitialSelection();
			}
		});
	}

	@Override
	public void dispose() {
		// Entries are cleared first so that IS_MODIFIED=false is dispatched for every cached
		// object before the listeners are removed.
		clearUsercodeEntries();
		clearUndoHistory(getUndoTag());
		removeListeners();
		deactivateContext();
		disableHandlerActivation();
		super.dispose();
	}

	/**
	 * Returns true only when a provider exists, some entry is modified and the save service's
	 * prompt returns true; setInput calls it only for the prompt and ignores the result.
	 */
	private boolean querySave() {
		if (usercodeProvider == null) {
			return false;
		}
		if (isModified()) {
			if (saveService.querySave("com.obbebex.tessy.views.UsercodeOutlineView", false)) {
				return true;
			}
		}
		return false;
	}

	// This method only creates the initial form, the buttons and textboxes are
	// created in createControls() which calls the subclass.
	private Composite createForm(FormToolkit toolkit, Composite parent) {
		form = toolkit.createForm(parent);
		toolkit.decorateFormHeading(form);
		form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite body = form.getBody();
		body.setLayout(new GridLayout());
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		return body;
	}

	protected abstract void createControls(IMenuService menuService, FormToolkit toolkit,
			Composite body);

	protected abstract String getToolbarId();

	private void addListeners() {
		for (String viewId : trackedViewIds) {
			UI.addPostSelectionListener(viewId, this);
		}
		saveService.registerSaveListener(saveListener);
		EventFilter filter = new EventFilterBuilder().types(CommonEvent.PROPERTY, CommonEvent.CREATED,
				TessyEvent.TESTDATA, CommonEvent.DELETED, CommonEvent.STATE, TessyEvent.INTERFACE,
				TessyEvent.USERCODE).build();
		eventService.addBatchListener(tessyEventListener, filter);
		EventFilter lockFilter = new EventFilterBuilder().types(TessyEvent.LOCK).classes(
				TessyTreeItem.class).build();
		eventService.addBatchListener(lockEventListener, lockFilter);
		UI.addPartListener(contextListener);
		UI.addPerspectiveListener(perspectiveListener);
	}

	private void removeListeners() {
		for (String viewId : trackedViewIds) {
			UI.removePostSelectionListener(viewId, this);
		}
		saveService.unregisterSaveListener(saveListener);
		eventService.removeBatchListener(tessyEventListener);
		eventService.removeBatchListener(lockEventListener);
		UI.removePartListener(contextListener);
		UI.removePerspectiveListener(perspectiveListener);
	}

	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// Only the document tree may clear the input: an empty selection in the other tracked
		// views leaves the current user code on screen.
		String partId = (part == null ? "" : part.getSite().getId());
		boolean allowNullInput = partId.equals("com.obbebex.tessy.views.DocumentTreeView");
		handleSelection(selection, allowNullInput);
	}

	private void handleSelection(ISelection selection, boolean allowNullInput) {
		// A UsercodeDescriptor is unwrapped to its object and type. A non-null type makes setInput
		// run even for the object already shown, and a ScenarioTestCase is mapped to its test
		// object.
		Object object = UI.getSelectedElement(selection, Object.class);
		UsercodeDescriptor.Type type = null;
		if (object instanceof UsercodeDescriptor) {
			UsercodeDescriptor descriptor = (UsercodeDescriptor) object;
			object = descriptor.getObject();
			type = descriptor.getType();
		} else if (object instanceof ScenarioTestCase) {
			object = ((ScenarioTestCase) object).getTestObject();
		}
		if (object == null && allowNullInput == false) {
			return;
		}
		setInput(object, type, false, true);
	}

	/**
	 * Takes the first tracked view that has a non-empty selection; allowNullInput is false, so a
	 * selection that resolves to null changes nothing.
	 */
	private void handleInitialSelection() {
		for (String viewId : trackedViewIds) {
			ISelection selection = UI.getSelection(viewId);
			if (selection.isEmpty() == false) {
				handleSelection(selection, false);
				return;
			}
		}
	}

	@Override
	public void setFocus() {
	}

	// ------------
	// new methods
	// ------------

	protected abstract Set<UsercodeDescriptor.Type> getSupportedTypes();

	protected void update() {
		updateUsercodeEntry(); // first, otherwise the state values aren't
		// there for the following calls
		updateSaveListener();
		updateTitle();
		updateControls();
		updateHandlerActivation();
	}

	protected void updateUsercodeEntry() {
		E entry = getCurrentUsercodeEntry();
		if (entry != null) {
			entry.update();
		}
	}

	/**
	 * setDirty is called only when the flag actually changes; with isModified true and the service
	 * already dirty, nothing happens.
	 */
	private void updateSaveListener() {
		boolean isModified = isModified();
		if (isModified == saveService.isDirty(saveListener)) {
			return;
		}
		saveService.setDirty(saveListener, isModified);
	}

	/**
	 * The part name gets a leading "*" while any cached entry is modified, e.g. a title "Usercode"
	 * becomes "*Usercode".
	 */
	private void updateTitle() {
		String title = getViewTitle();
		if (isModified()) {
			title = "*" + title;
		}
		setPartName(title);
	}

	protected abstract void updateControls();

	protected void updateHandlerActivation() {
		if (handlerActivation != null) {
			handlerActivation.updateHandlers();
		}
	}

	protected void disableHandlerActivation() {
		if (handlerActivation != null) {
			handlerActivation.disableHandlers();
		}
	}

	/**
	 * Does nothing without a provider. The work runs in busyCursorWhile, and any exception from it
	 * is rethrown as a RuntimeException.
	 */
	private void save() {
		if (usercodeProvider == null) {
			return;
		}
		try {
			PlatformUI.getWorkbench().getProgressService().busyCursorWhile(new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException,
						InterruptedException {
					try {
						// One unit for each entry's apply and three more for clearing, saving and
						// removing modified markers; with 4 cached entries the task has 7 units.
						monitor.beginTask("Save user code", usercodeEntries.size() + 3);
						PersistenceHelper.getInstance().startBulkOperation();
						// The loop iterates over a snapshot of the values, so changes made to the
						// map while entries apply do not affect it.
						Set<E> entries = new HashSet<E>(usercodeEntries.values());
						for (E entry : entries) {
							entry.apply();
							monitor.worked(1);
						}
						// The entry cache is cleared on the display thread because
						// clearUsercodeEntries dispatches user code events; syncExec waits for it
						// before the provider is saved.
						form.getDisplay().syncExec(new Runnable() {
							public void run() {
								clearUsercodeEntries();
							}
						});
						monitor.worked(1);
						usercodeProvider.save(getProviderClass());
						monitor.worked(1);
						usercodeProvider.removeModified(getProviderClass(), null);
						monitor.worked(1);
						// This is the normal stop; the finally block stops the bulk operation
						// again only when an exception left it running.
						PersistenceHelper.getInstance().stopBulkOperation();
					} finally {
						if (PersistenceHelper.getInstance().isBulkOperation()) {
							PersistenceHelper.getInstance().stopBulkOperation();
						}
						monitor.done();
					}
				}
			});
			// Runs on the calling thread after the runnable has finished, so the STATE events see
			// the saved provider.
			fireObjectChanged();
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A test item contributes its one test object, a module contributes all of its test objects,
	 * and any other object fires nothing; TessyEventListener reacts to these STATE events.
	 */
	private void fireObjectChanged() {
		Object object = usercodeProvider.getObject();
		List<TestObject> testObjects = new ArrayList<TestObject>();
		if (object instanceof TestItem) {
			testObjects.add(((TestItem<?>) object).getTestObject());
		} else if (object instanceof Module) {
			testObjects.addAll(((Module) object).getTestObjects());
		}
		for (TestObject testObject : testObjects) {
			Services.require(EventService.class)
					.fireEvent(testObject, CommonEvent.STATE);
		}
	}

	/**
	 * Dropping the cached entry for the current object makes setInput build a fresh one from the
	 * provider, and allowSameInput=true forces setInput to run for the same object. Each supported
	 * type is then dispatched so that listeners see the reloaded EXISTS and IS_MODIFIED states.
	 */
	private void reload(boolean clearUndoHistory) {
		if (object != null) {
			usercodeEntries.remove(object);
			if (clearUndoHistory) {
				clearUndoHistory(getUndoTag(object));
			}
		}
		setInput(object, null, true, true);
		for (UsercodeDescriptor.Type type : getSupportedTypes()) {
			dispatchEvent(type);
		}
	}

	/**
	 * Works by position in testItems: for [a, b, c], b is at index 1, which is below 2, so true,
	 * while c gives false. An object not in the list, such as a module, gives false.
	 */
	protected boolean hasNext() {
		if (testItems.isEmpty() || object == null) {
			return false;
		}
		int index = testItems.indexOf(object);
		if (index == -1) {
			return false;
		} else if (index < testItems.size() - 1) {
			return true;
		}
		return false;
	}

	private void next() {
		if (hasNext() == false) {
			return;
		}
		// hasNext guarantees that indexOf + 1 is a valid index here.
		TestItem<?> testItem = testItems.get(testItems.indexOf(object) + 1);
		setInput(testItem, null, false, true);
	}

	protected boolean hasPrevious() {
		if (testItems.isEmpty() || object == null) {
			return false;
		}
		// indexOf returns -1 for an object not in the list, so it falls through to false just as
		// the first item does.
		if (testItems.indexOf(object) > 0) {
			return true;
		}
		return false;
	}

	private void previous() {
		if (hasPrevious() == false) {
			return;
		}
		TestItem<?> testItem = testItems.get(testItems.indexOf(object) - 1);
		setInput(testItem, null, false, true);
	}

	protected void clearUndoHistory(String... tags) {
		operationService.clearHistory(tags);
	}

	/**
	 * The central input switch. The entry shown so far is read before this.object changes, so
	 * inputChanging receives both the old and the new entry. When updateUI is false only the state
	 * is changed and the controls are left alone.
	 */
	protected void setInput(Object object, UsercodeDescriptor.Type type, boolean allowSameInput,
			boolean updateUI) {
		if (form.isDisposed()) {
			return;
		}
		// For example, reselecting the same test case with no descriptor type returns here, while
		// reload passes allowSameInput=true to get past it.
		if (this.object == object && type == null && allowSameInput == false) {
			return;
		}
		E currentEntry = getCurrentUsercodeEntry();
		this.object = object;
		// This call also sets this.tessyObject as a side effect and returns the current provider
		// when the owning object has not changed.
		TDBUsercodeProvider usercodeProvider = getUsercodeProvider(object);
		// A different module or test object: the user is prompted to save pending edits, then the
		// view-wide undo history and the cached entries are dropped and the next/previous list is
		// rebuilt, before the new provider is stored.
		if (this.usercodeProvider != usercodeProvider) {
			querySave();
			clearUndoHistory(getUndoTag());
			clearUsercodeEntries();
			createTestItemList(object);
			this.usercodeProvider = usercodeProvider;
		}
		T provider = getProvider(usercodeProvider, object, getProviderClass());
		E entry = getUsercodeEntry(usercodeProvider, provider);
		if (updateUI) {
			// Listeners are muted while the subclass fills the controls, so that text is not
			// recorded as an edit or undo step; finally turns them back on even when filling
			// fails.
			try {
				ignoreModify();
				inputChanging(currentEntry, entry);
				doSetInput(entry);
				updateFormTitle();
				update();
			} finally {
				handleModify();
			}
		}
	}

	protected void inputChanging(E currentEntry, E newEntry) {
	}

	/**
	 * Maps the object to its owner: a module only when analyzed and a unit test, a test object
	 * itself, and the test object of a test case or step. A read-only owner counts as none. The
	 * same owner as now reuses the current provider, otherwise TDBFactory creates a new one, and
	 * null is returned for anything else.
	 */
	private TDBUsercodeProvider getUsercodeProvider(Object object) {
		Object tessyObject = null;
		if (object instanceof Module) {
			Module module = (Module) object;
			// get user code only for analyzed unit modules
			if (module.getModuleState().contains(ModuleState.ANALYZED)
					&& module.getTestType() == TestType.UNIT) {
				tessyObject = module;
			}
		} else if (object instanceof TestObject) {
			tessyObject = (TessyObject<?>) object;
		} else if (object instanceof TestCase) {
			tessyObject = ((TestCase) object).getTestObject();
		} else if (object instanceof TestStep) {
			tessyObject = ((TestStep) object).getTestObject();
		}
		if (tessyObject != null && ((TessyObject<?>) tessyObject).isReadOnly()) {
			tessyObject = null;
		}
		if (this.tessyObject == tessyObject) {
			return usercodeProvider;
		}
		this.tessyObject = (TessyObject<?>) tessyObject;
		TDBUsercodeProvider usercodeProvider = null;
		if (tessyObject instanceof Module) {
			usercodeProvider = TDBFactory.createUsercodeProvider((Module) tessyObject);
		} else if (tessyObject instanceof TestObject) {
			usercodeProvider = TDBFactory.createUsercodeProvider((TestObject) tessyObject);
		}
		return usercodeProvider;
	}

	/**
	 * A null object, another type or a read-only TestObject gives an empty list, so hasNext and
	 * hasPrevious return false.
	 */
	private void createTestItemList(Object object) {
		if (object == null) {
			testItems = new ArrayList<TestItem<?>>();
			return;
		}
		TestObject testObject = null;
		if (object instanceof TestObject) {
			testObject = (TestObject) object;
			if (testObject.isReadOnly()) {
				testObject = null;
			}
		} else if (object instanceof TestCase) {
			testObject = ((TestCase) object).getTestObject();
		} else if (object instanceof TestStep) {
			testObject = ((TestStep) object).getTestObject();
		}
		if (testObject == null) {
			testItems = new ArrayList<TestItem<?>>();
			return;
		}
		testItems = doCreateTestItemList(testObject);
	}

	/**
	 * The view wraps the list held at call time; a later rebuild assigns a new list, which the
	 * returned view does not follow.
	 */
	protected List<TestItem<?>> getTestItemList() {
		return Collections.unmodifiableList(testItems);
	}

	protected abstract List<TestItem<?>> doCreateTestItemList(TestObject testObject);

	protected void handleModify() {
		for (UsercodeModifyListener listener : modifyListeners) {
			listener.handleModify();
		}
	}

	protected void ignoreModify() {
		for (UsercodeModifyListener listener : modifyListeners) {
			listener.ignoreModify();
		}
	}

	protected abstract void doSetInput(E entry);

	protected TDBUsercodeProvider getUsercodeProvider() {
		return usercodeProvider;
	}

	/**
	 * Returns null when either argument is null or when the usercode provider gives back something
	 * that is not of the requested type.
	 */
	protected T getProvider(TDBUsercodeProvider usercodeProvider, Object object, Class<T> type) {
		if (object == null || usercodeProvider == null) {
			return null;
		}
		TDBProvider provider = usercodeProvider.getProvider(object, type);
		if (type.isInstance(provider) == false) {
			return null;
		}
		return type.cast(provider);
	}

	protected abstract Class<T> getProviderClass();

	/**
	 * Read-only tree items come back as null; this value is what undo tags and TextModifyOperation
	 * record.
	 */
	protected Object getObject() {
		if (object instanceof TessyTreeItem && ((TessyTreeItem) object).isReadOnly()) {
			return null;
		}
		return object;
	}

	/**
	 * Falls back to UNIT when no module or test object is being shown.
	 */
	protected TestType getTestType() {
		if (tessyObject instanceof Module) {
			return ((Module) tessyObject).getTestType();
		} else if (tessyObject instanceof TestObject) {
			return ((TestObject) tessyObject).getModule().getTestType();
		}
		return TestType.UNIT;
	}

	/**
	 * The cache key is the provider's object, but getCurrentUsercodeEntry looks entries up by the
	 * selected object, so the current entry is found only when both are the same object. Entries
	 * are created on first access and then reused, so edits survive switching between items of the
	 * same provider.
	 */
	private E getUsercodeEntry(TDBUsercodeProvider usercodeProvider, T provider) {
		if (usercodeProvider == null || provider == null) {
			return null;
		}
		Object object = provider.getObject();
		E entry = usercodeEntries.get(object);
		if (entry == null) {
			entry = createUsercodeEntry(usercodeProvider, provider);
			usercodeEntries.put(object, entry);
		}
		return entry;
	}

	protected abstract E createUsercodeEntry(TDBUsercodeProvider usercodeProvider, T provider);

	protected E getCurrentUsercodeEntry() {
		if (object == null) {
			return null;
		}
		return usercodeEntries.get(object);
	}

	/**
	 * Without a current entry the title stays empty and the subclass's info message is shown. For
	 * example, step 3 of test case 2 named "init" gives "Test Step 2.3 : init", and an empty name
	 * gives "Test Step 2.3".
	 */
	private void updateFormTitle() {
		String title = "";
		Icon icon = null;
		E entry = getCurrentUsercodeEntry();
		if (entry != null) {
			if (object instanceof Module) {
				title = String.format("Module '%s'", ((Module) object).getName());
				icon = Icon.MODULE;
			} else if (object instanceof TestObject) {
				TestObject testObject = (TestObject) object;
				// For component tests the test object stands for the scenarios, so its own name is
				// not shown.
				if (testObject.getModule().getTestType() == TestType.COMPONENT) {
					title = "Scenarios";
				} else {
					title = String.format("Test Object '%s'", ((TestObject) object).getName());
				}
				icon = Icon.TESTOBJECT_GRAY;
			} else if (object instanceof TestCase) {
				TestCase testCase = (TestCase) object;
				String name = testCase.getName();
				// A null or empty name drops the suffix, so test case 5 without a name is titled
				// "Test Case 5".
				title = String.format("Test Case %d%s", testCase.getTestCaseNumber(), (name == null
						|| name.isEmpty() ? "" : " : " + name));
				icon = Icon.CUBE_GRAY;
			} else if (object instanceof TestStep) {
				TestStep testStep = (TestStep) object;
				String name = testStep.getName();
				title = String.format("Test Step %d.%d%s", testStep.getTestCaseNumber(),
						testStep.getTestStepNumber(), (name == null || name.isEmpty() ? "" : " : "
								+ name));
				icon = Icon.VARIABLE_GRAY;
			}
		}
		form.setText(title);
		form.setImage(icon == null ? null : icon.getImage());
		if (title.isEmpty()) {
			form.setMessage(getInfoMessage(), IMessageProvider.INFORMATION);
		} else {
			form.setMessage(null);
		}
	}

	protected abstract String getInfoMessage();

	protected abstract String getViewTitle();

	/**
	 * True as soon as one cached entry reports the value computed at its last update().
	 */
	private boolean isModified() {
		for (E entry : usercodeEntries.values()) {
			if (entry.isModified()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The listener's handleModify flag starts out false, so edits are ignored until the next
	 * handleModify() call, which setInput's finally block makes.
	 */
	protected void setupTextControl(C_StyledText text, UsercodeDescriptor.Type type,
			boolean enableUndo, TestStepProposalProvider testStepProposalProvider) {
		UsercodeModifyListener listener = createUsercodeModifyListener(type, enableUndo);
		text.addExtendedModifyListener(listener);
		modifyListeners.add(listener);
		UsercodeContentProposalSupport.enableFor(text, testStepProposalProvider);
	}

	protected void setTextEnabled(C_StyledText text, boolean enable) {
		text.setEnabled(enable);
		// Disabled text takes the widget background colour; null restores the control's default
		// background.
		text.setBackground(enable ? null : text.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
	}

	protected abstract HandlerActivationManager createHandlerActivationManager();

	/**
	 * Sends two events per type, EXISTS from doGetVisible and IS_MODIFIED from doGetModified;
	 * nothing is sent when no entry is shown.
	 */
	protected void dispatchEvent(UsercodeDescriptor.Type type) {
		E entry = getCurrentUsercodeEntry();
		if (entry == null) {
			return;
		}
		dispatchEvent(object, type, UsercodeEvent.State.EXISTS, isVisible(entry, type));
		dispatchEvent(object, type, UsercodeEvent.State.IS_MODIFIED, isModified(entry, type));
	}

	private void dispatchEvent(Object object, UsercodeDescriptor.Type type,
			UsercodeEvent.State state, boolean flag) {
		UsercodeEventDispatcher.getInstance().usercodeChanged(object, type, state, flag);
	}

	private boolean isModified(E entry, UsercodeDescriptor.Type type) {
		return doGetModified(entry, type);
	}

	/**
	 * Sends IS_MODIFIED=false for every cached object and supported type before emptying the
	 * cache; 2 entries and 3 types give 6 events.
	 */
	private void clearUsercodeEntries() {
		for (Object object : usercodeEntries.keySet()) {
			for (UsercodeDescriptor.Type type : getSupportedTypes()) {
				dispatchEvent(object, type, UsercodeEvent.State.IS_MODIFIED, false);
			}
		}
		usercodeEntries.clear();
	}

	protected abstract String getUndoTag();

	/**
	 * The provider class's simple name, a dot and the object's toString(). Each recorded edit
	 * carries this tag and the view-wide getUndoTag(), so history can be cleared per object or for
	 * the whole view.
	 */
	protected String getUndoTag(Object object) {
		return getProviderClass().getSimpleName() + "." + object.toString();
	}

	protected abstract boolean doGetModified(E entry, UsercodeDescriptor.Type type);

	private boolean isVisible(E entry, UsercodeDescriptor.Type type) {
		return doGetVisible(entry, type);
	}

	protected abstract boolean doGetVisible(E entry, UsercodeDescriptor.Type type);

	protected UsercodeModifyListener createUsercodeModifyListener(UsercodeDescriptor.Type type,
			boolean enableUndo) {
		return new UsercodeModifyListener(type, enableUndo);
	}

	protected TessyOperationService getOperationService() {
		return operationService;
	}

	// --------------
	// context stuff
	// --------------

	private void activateContext() {
		// The early return keeps repeated part activations from stacking up context activations.
		if (contextActivation != null) {
			return;
		}
		IContextService contextService = UI.getService(IContextService.class);
		contextActivation = contextService.activateContext(getContextId());
	}

	private void deactivateContext() {
		if (contextActivation == null) {
			return;
		}
		IContextService contextService = UI.getService(IContextService.class);
		contextService.deactivateContext(contextActivation);
		contextActivation = null;
	}

	protected abstract String getContextId();

	/**
	 * Initialised together with the other instance fields at construction, so it is set before
	 * addListeners registers it.
	 */
	private final IPerspectiveListener perspectiveListener = new PerspectiveListener();

	// ----------------------
	// inner classes / enums
	// ----------------------

	protected static abstract class UsercodeEntry<T extends TDBProvider> {
		protected final TDBUsercodeProvider usercodeProvider;
		protected final T provider;
		private boolean isModified;

		protected UsercodeEntry(TDBUsercodeProvider usercodeProvider, T provider) {
			this.usercodeProvider = usercodeProvider;
			this.provider = provider;
			initialize();
		}

		public T getProvider() {
			return provider;
		}

		public Object getObject() {
			return provider.getObject();
		}

		protected abstract void initialize();

		/**
		 * The modified flag is computed only here, so isModified() returns the value from the last
		 * update() and not the live text state.
		 */
		public void update() {
			doUpdate();
			isModified = doGetModified();
		}

		protected abstract void doUpdate();

		public boolean isModified() {
			return isModified;
		}

		protected abstract boolean doGetModified();

		/**
		 * After doApply writes the edits, updateProvider brings the provider's modified marker
		 * into line with this entry's flag.
		 */
		public void apply() {
			if (isModified == false) {
				return; // TDBProvider will be saved on TDBUsercodeProvider
				// level
			}
			doApply();
			updateProvider();
		}

		protected abstract void doApply();

		/**
		 * The provider's runtime class is the key for the modified marker, and nothing is changed
		 * when the marker already matches isModified.
		 */
		private void updateProvider() {
			if (usercodeProvider == null) {
				return;
			}
			Class<?> type = provider.getClass();
			if (isModified == usercodeProvider.getModified(type, provider.getObject())) {
				return;
			}
			if (isModified) {
				usercodeProvider.setModified(type, provider);
			} else {
				usercodeProvider.removeModified(type, provider);
			}

		}
	} // UsercodeEntry

	/**
	 * Creates one handler per command id in the constructor, which calls the abstract
	 * getCommandIds and createHandler. handlerActivations stores at most one activation per
	 * command, so activating twice registers once and deactivating an inactive command does
	 * nothing.
	 */
	protected abstract static class HandlerActivationManager {
		private final Map<String, IHandler> handlers;
		private final Map<String, IHandlerActivation> handlerActivations;
		private final IHandlerService handlerService;

		protected HandlerActivationManager() {
			handlers = new HashMap<String, IHandler>();
			handlerActivations = new HashMap<String, IHandlerActivation>();
			handlerService = UI.getService(IHandlerService.class);
			for (String command : getCommandIds()) {
				handlers.put(command, createHandler(command));
			}
		}

		protected abstract String[] getCommandIds();

		protected abstract IHandler createHandler(String commandId);

		/**
		 * Called through updateHandlerActivation at the end of every update(); implementations
		 * decide per command and call updateHandler.
		 */
		public abstract void updateHandlers();

		public void disableHandlers() {
			for (String command : getCommandIds()) {
				updateHandler(command, false);
			}
		}

		protected void updateHandler(String commandId, boolean activate) {
			if (activate) {
				activateHandler(commandId);
			} else {
				deactivateHandler(commandId);
			}
		}

		private void activateHandler(String commandId) {
			if (handlerActivations.get(commandId) != null) {
				return;
			}
			IHandler handler = handlers.get(commandId);
			IHandlerActivation activation = handlerService.activateHandler(commandId, handler);
			handlerActivations.put(commandId, activation);
		}

		private void deactivateHandler(String commandId) {
			IHandlerActivation activation = handlerActivations.remove(commandId);
			if (activation == null) {
				return;
			}
			handlerService.deactivateHandler(activation);
		}
	} // HandlerActivationManager

	/**
	 * One listener per text control and user code type; its handleModify flag starts false.
	 */
	protected class UsercodeModifyListener implements ExtendedModifyListener {

		private final UsercodeDescriptor.Type type;
		private final boolean enableUndo;

		private boolean handleModify;

		public UsercodeModifyListener(UsercodeDescriptor.Type type, boolean enableUndo) {
			this.type = type;
			this.enableUndo = enableUndo;
		}

		@Override
		public void modifyText(ExtendedModifyEvent e) {
			// The flag is false while setInput fills the controls and while replaceText replays an
			// undo or redo.
			if (handleModify == false) {
				return;
			}
			if (enableUndo) {
				// The operation is recorded under the view-wide tag and under the tag of the
				// object shown now.
				TextModifyOperation operation = createTextModifyOperation(e);
				operationService.add(operation,
						new String[] { getUndoTag(), getUndoTag(getObject()) });
			}
			// update() recomputes the entry's modified state before the event, so the dispatched
			// IS_MODIFIED value is current.
			update();
			dispatchEvent(type);
		}

		public void handleModify() {
			handleModify = true;
		}

		public void ignoreModify() {
			handleModify = false;
		}

		protected TextModifyOperation createTextModifyOperation(ExtendedModifyEvent e) {
			return new TextModifyOperation(e);
		}

		/**
		 * Records one text change. Replacing "ab" at offset 4 with "xyz" gives start 4,
		 * replacedText "ab" and insertedText "xyz", which is read back from the widget over the
		 * event's length of 3.
		 */
		protected class TextModifyOperation implements TessyOperation {

			private final Object object;
			private final StyledText text;
			private final int start;
			private final String replacedText;
			private final String insertedText;

			public TextModifyOperation(ExtendedModifyEvent e) {
				this.object = getObject();
				this.text = (StyledText) e.widget;
				this.start = e.start;
				this.replacedText = e.replacedText;
				this.insertedText = text.getTextRange(start, e.length);
			}

			@Override
			public IStatus execute() {
				// If the user has moved to another object, the recorded one is shown first;
				// passing a type makes setInput run. Redo then replaces 2 characters at 4 with
				// "xyz".
				if (object != getObject()) {
					setInput(object, type, false, true);
				}
				prepareText();
				replaceText(replacedText, insertedText);
				return Status.OK_STATUS;
			}

			@Override
			public IStatus undo() {
				if (object != getObject()) {
					setInput(object, type, false, true);
				}
				prepareText();
				// Undo replaces the 3 inserted characters at 4 with "ab" again.
				replaceText(insertedText, replacedText);
				return Status.OK_STATUS;
			}

			protected void prepareText() {
			}

			@Override
			public String getLabel() {
				return "Edit text";
			}

			/**
			 * Listeners are muted so the replay is not recorded as a new operation, so update and
			 * dispatch are called by hand here. The caret ends after the new text, at 4 + 3 = 7
			 * for a redo.
			 */
			private void replaceText(String oldText, String newText) {
				ignoreModify();
				this.text.replaceTextRange(start, oldText.length(), newText);
				this.text.setSelection(start + newText.length());
				handleModify();
				update();
				dispatchEvent(type);
			}
		} // TextModifyOperation
	} // UsercodeModifyListener

	// -----------------
	// inner classes...
	// -----------------

	private class ContextActivationListener implements IPartListener {

		/**
		 * The view's key binding context is active only while this view is the active part;
		 * activating any other part deactivates it.
		 */
		@Override
		public void partActivated(IWorkbenchPart part) {
			if (part != AbstractUsercodeView.this) {
				deactivateContext();
			} else {
				activateContext();
			}
		}

		@Override
		public void partBroughtToTop(IWorkbenchPart part) {
		}

		@Override
		public void partClosed(IWorkbenchPart part) {
			if (part == AbstractUsercodeView.this) {
				deactivateContext();
			}
		}

		@Override
		public void partDeactivated(IWorkbenchPart part) {
		}

		@Override
		public void partOpened(IWorkbenchPart part) {
		}
	} // ContextActivationListener

	/**
	 * Lets the workbench save service save this view's edits under the view title.
	 */
	private class UsercodeSaveRequestListener implements TessySaveRequestListener {
		@Override
		public String getName() {
			return getViewTitle();
		}

		@Override
		public List<String> getTags() {
			return Arrays.asList("com.obbebex.tessy.views.DocumentTreeView",
					"com.obbebex.tessy.views.UsercodeOutlineView");
		}

		@Override
		public void saveRequested() throws TessySaveException {
			// Acts only when the service marks this listener dirty. reload(false) then rereads the
			// saved code but keeps the undo history.
			if (saveService.isDirty(this)) {
				save();
				reload(false);
			}
		}
	} // UsercodeSaveRequestListener

	/**
	 * Adds Ctrl+Space content assist to one text control. Proposals come from interface variables,
	 * defines, test-step names and optionally evaluation macros, and the instance stays reachable
	 * through the adapter and listeners it registers.
	 */
	private static class UsercodeContentProposalSupport {
		private static final List<String> baseTestStepProposals = Collections.unmodifiableList(Arrays.asList("TS_CURRENT_TESTCASE"));
		/**
		 * Accepting one of these inserts the macro name followed by a call template.
		 */
		private static final List<String> evalMacroProposals = Collections.unmodifiableList(
				Arrays.asList("TESSY_EVAL_U8",
				"TESSY_EVAL_S8",
				"TESSY_EVAL_U16",
				"TESSY_EVAL_S16",
				"TESSY_EVAL_U32",
				"TESSY_EVAL_S32",
				"TESSY_EVAL_U64",
				"TESSY_EVAL_S64",
				"TESSY_EVAL_FLOAT",
				"TESSY_EVAL_DOUBLE",
				"TESSY_EVAL_LONGDOUBLE"
				));
		/**
		 * Starts with the base entries; applyFilter resets it to them and adds the provider's
		 * extras on every request.
		 */
		private final List<String> testStepProposals = new ArrayList<String>(baseTestStepProposals);
		private final List<String> variableProposals = new ArrayList<String>();
		private final List<String> defineProposals = new ArrayList<String>();
		/**
		 * The order of the lists sets the popup order: variables, defines, test steps, then
		 * evaluation macros when they are enabled.
		 */
		private final List<List<String>> proposalLists;
		private final C_StyledText text;
		private final TestStepProposalProvider testStepProposalProvider;

		public static void enableFor(C_StyledText text,
				TestStepProposalProvider testStepProposalProvider) {
			new UsercodeContentProposalSupport(text, testStepProposalProvider);
		}

		private UsercodeContentProposalSupport(C_StyledText text,
				TestStepProposalProvider testStepProposalProvider) {
			this.text = text;
			this.testStepProposalProvider = testStepProposalProvider;
			proposalLists = new ArrayList<List<String>>();
			proposalLists.add(variableProposals);
			proposalLists.add(defineProposals);
			proposalLists.add(testStepProposals);
			ContentProposalAdapter adapter = new ContentProposalAdapter(text.getStyledText(),
					new StyledTextContentAdapter(), new UsercodeContentProposalProvider(text.getStyledText()),
					KeyStroke.getInstance(SWT.CTRL, ' '), null);
			adapter.setLabelProvider(new UsercodeLabelProvider());
			adapter.addContentProposalListener(new UsercodeContentProposalListener(
					text.getStyledText()));
			adapter.addContentProposalListener(new UsercodeContentProposalListener2());
			// The adapter itself filters nothing; applyFilter does all the matching and the
			// fallback.
			adapter.setFilterStyle(ContentProposalAdapter.FILTER_NONE);
			EventService eventService = Services.require(EventService.class);
			// Its constructor fills the variable and define lists at once from the current
			// document tree selection.
			InterfaceSelectionListener listener = new InterfaceSelectionListener(
					"com.obbebex.tessy.views.DocumentTreeView");
			UI.addPostSelectionListener("com.obbebex.tessy.views.DocumentTreeView", listener);
			EventFilter filter = new EventFilterBuilder().types(TessyEvent.INTERFACE).classes(
					TessyTreeItem.class).build();
			eventService.addBatchListener(listener, filter);
			// Both registrations are tied to this text control and are removed when it is
			// disposed.
			text.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent e) {
					UI.removePostSelectionListener("com.obbebex.tessy.views.DocumentTreeView", listener);
					eventService.removeBatchListener(listener);
				}
			});
		}

		/**
		 * Keeps the variable and define proposals and the editor's extra keywords in line with the
		 * module or test object selected in the document tree.
		 */
		private class InterfaceSelectionListener extends EventHandler implements ISelectionListener {

			/**
			 * The last module and test object seen, used to skip rebuilding when an unrelated
			 * selection change leaves them the same.
			 */
			private Module module;
			private TestObject testObject;

			public InterfaceSelectionListener(String partId) {
				// selectionChanged ignores its arguments, since doUpdate reads the document tree
				// selection itself.
				selectionChanged(null, UI.getSelection(partId));
			}

			@Override
			public void selectionChanged(IWorkbenchPart part, ISelection selection) {
				doUpdate(false);
			}

			/**
			 * force=true skips the unchanged-selection check and is used for INTERFACE events. A
			 * module alone contributes its globals and externals, a test object its function's
			 * globals, externals, parameters and return value. A read-only test object is handled
			 * as a selection of its module.
			 */
			private void doUpdate(boolean force) {
				Module module = null;
				TestObject testObject = null;
				TessyTreeItem item = UI.getSelectedElement("com.obbebex.tessy.views.DocumentTreeView",
						TessyTreeItem.class);
				if (item instanceof Module) {
					module = (Module) item;
				} else if (item instanceof TestObject) {
					testObject = (TestObject) item;
					module = testObject.getModule();
					if (testObject.isReadOnly()) {
						testObject = null;
					}
				}
				if (force == false && this.module == module && this.testObject == testObject) {
					return;
				}
				this.module = module;
				this.testObject = testObject;
				List<IFObject> variables = new ArrayList<IFObject>();
				List<IFDefine> defines = new ArrayList<IFDefine>();
				if (module != null && module.getModuleState().contains(ModuleState.ANALYZED)) {
					try {
						IDBDatabase database = IDBDatabaseFactory.getInstance().openDatabase(module);
						List<IFObject> ifObjects = new LinkedList<IFObject>();
						if (database != null) {
							defines.addAll(database.getDefines().values());
							if (testObject == null) {
								ifObjects.addAll(database.getGlobals());
								ifObjects.addAll(database.getExternals());
							} else {
								IDBFunction function = IDBDatabaseFactory.getInstance().openTestObject(
										testObject);
								if (function != null) {
									ifObjects.addAll(function.getGlobals());
									ifObjects.addAll(function.getExternals());
									ifObjects.addAll(function.getParameter());
									ifObjects.add(function.getReturn());
								}
							}
						}
						// Breadth-first walk. Enum values and objects whose passing is not
						// IRRELEVANT are kept, arrays are unwrapped to their element type, and
						// structures queue their children. A parameter s of struct type with
						// member a adds s and then a, while children of an irrelevant structure
						// are never visited.
						while (ifObjects.isEmpty() == false) {
							IFObject ifObject = ifObjects.remove(0);
							if (ifObject instanceof IFEnumValue
									|| ifObject.getPassing() != IFPass.IRRELEVANT) {
								variables.add(ifObject);
								if (ifObject instanceof IFArray) {
									ifObject = ((IFArray) ifObject).getArrayType();
								}
								if (ifObject instanceof IFStructure) {
									ifObjects.addAll(((IFStructure) ifObject).getChildren());
								}
							}
						}
					} catch (Exception e) {
						// Any exception is printed, and whatever was collected before it is still
						// sorted and offered.
						e.printStackTrace();
					}
				}
				// Enum values come first, and everything else is ordered by qualified name.
				Collections.sort(variables, new Comparator<IFObject>() {
					@Override
					public int compare(IFObject o1, IFObject o2) {
						if (o1 instanceof IFEnumValue && !(o2 instanceof IFEnumValue)) {
							return -1;
						} else if (o2 instanceof IFEnumValue && !(o1 instanceof IFEnumValue)) {
							return 1;
						}
						return o1.getQualifiedName(true).compareTo(o2.getQualifiedName(true));
					}
				});
				Collections.sort(defines, new Comparator<IFDefine>() {
					@Override
					public int compare(IFDefine o1, IFDefine o2) {
						return o1.getName().compareTo(o2.getName());
					}
				});
				variableProposals.clear();
				for (IFObject variable : variables) {
					String name;
					// Enum values are offered by their plain name, all other objects by their
					// qualified name.
					if (variable instanceof IFEnumValue) {
						name = variable.getName();
					} else {
						name = variable.getQualifiedName(true);
					}
					variableProposals.add(name);
				}
				defineProposals.clear();
				for (IFDefine define : defines) {
					defineProposals.add(define.getName());
				}
				// Qualified names lose "[]" and are split at dots, so "s.b[].c" yields the
				// keywords s, b and c; define names are added unchanged.
				if (text != null) {
					Set<String> keywords = new HashSet<String>();
					for (String proposal : variableProposals) {
						String keyword = proposal.replaceAll("\\[\\]", "");
						for (String token : keyword.split("\\.")) {
							keywords.add(token);
						}
					}
					keywords.addAll(defineProposals);
					text.setAdditionalKeywords(keywords);
				}
			}

			@Override
			public void handleInUIThread(EventBatch batch) {
				List<?> objects = batch.getObjects();
				if (objects.contains(module) || objects.contains(testObject)) {
					doUpdate(true);
				}
			}

		} // InterfaceSelectionListener

		private class UsercodeContentProposalListener2 implements IContentProposalListener2 {

			@Override
			public void proposalPopupOpened(ContentProposalAdapter adapter) {
				// move the focus into the proposal popup when it opens
				adapter.setProposalPopupFocus();
			}

			@Override
			public void proposalPopupClosed(ContentProposalAdapter adapter) {
			}
		}

		private class UsercodeContentProposalListener implements IContentProposalListener {

			private final StyledText text;

			public UsercodeContentProposalListener(StyledText text) {
				this.text = text;
			}

			@Override
			public void proposalAccepted(IContentProposal proposal) {
				// Removes the filter text that had been typed before the caret. For "x = s->a"
				// with the caret at 8, filterStart 4 and length 4 remove "s->a". Fallback
				// proposals have length 0 and remove nothing.
				if (proposal instanceof UsercodeContentProposal) {
					UsercodeContentProposal usercodeProposal = (UsercodeContentProposal) proposal;
					int length = usercodeProposal.getFilterLength();
					if (length > 0) {
						text.replaceTextRange(usercodeProposal.getFilterStart(), length, "");
					}
				}
			}

		} // UsercodeContentProposalListener

		private class UsercodeContentProposalProvider implements IContentProposalProvider {

			private final StyledText text;

			public UsercodeContentProposalProvider(StyledText text) {
				this.text = text;
			}

			@Override
			public IContentProposal[] getProposals(String contents, int position) {
				// The filter ends at the start of the widget's selection, and position is used for
				// the proposals' offsets.
				String filter = getFilter(contents, text.getSelection().x);
				return applyFilter(filter, position);
			}

			/**
			 * Takes the text from the last '{', '(', ';' or whitespace before the caret up to
			 * the caret, so "x = s->a[3" yields "s->a[3".
			 */
			private String getFilter(String contents, int position) {
				String string = contents.substring(0, position);
				if (string.isEmpty()) {
					return "";
				}
				// With no delimiter before the caret the index stays 0, so the whole prefix is the
				// filter; with a delimiter directly before the caret the filter is empty.
				int length = string.length();
				int index = 0;
				for (int i = length - 1; i >= 0; i--) {
					char c = string.charAt(i);
					if (c == '{' || c == '(' || c == ';' || Character.isWhitespace(c)) {
						index = i + 1;
						break;
					}
				}
				if (index == length) {
					return "";
				}
				return string.substring(index, length);
			}

			/**
			 * A proposal matches only when it is longer than the match and starts with it,
			 * ignoring case: "s.a" offers "s.abc" but not "s.a". An empty match offers everything.
			 */
			private IContentProposal[] applyFilter(String filter, int position) {
				// Array indices are dropped and "->" becomes "." to match qualified names, so
				// "s->a[3" matches "s.a[]"; an accepted proposal replaces the typed filter.
				String match = filter.replaceAll("\\[\\d+", "[").replaceAll("-\\>", ".");
				List<IContentProposal> result = new ArrayList<IContentProposal>();
				List<IContentProposal> allProposals = new ArrayList<IContentProposal>();
				if (testStepProposalProvider != null) {
					// retainAll drops the extras added on the previous request and keeps the base
					// entries, so the extras do not pile up.
					testStepProposals.retainAll(baseTestStepProposals);
					testStepProposals.add(testStepProposalProvider.getAdditionalTestTypeProposal());
					testStepProposals.addAll(testStepProposalProvider.getAdditionalTestStepProposals());
					if (testStepProposalProvider.enableEvalMacros()) {
						// The containment check keeps the macro list from being added twice across
						// requests.
						if (!proposalLists.contains(evalMacroProposals)) {
							proposalLists.add(evalMacroProposals);
						}
					} else {
						proposalLists.remove(evalMacroProposals);
					}
				}
				for (List<String> proposalList : proposalLists) {
					Icon icon;
					if (proposalList == testStepProposals) {
						icon = Icon.VARIABLE_GRAY;
					} else if (proposalList == variableProposals) {
						icon = Icon.VALUE;
					} else if (proposalList == defineProposals) {
						icon = Icon.HASH;
					} else if (proposalList == evalMacroProposals) {
						icon = Icon.CHECKED;
					} else {
						icon = null; // must not happen
					}
					for (String proposal : proposalList) {
						String label = proposal;
						String content = proposal;
						if (proposalList == evalMacroProposals) {
							content += "(\"name\", actual, ==, expected);\n";
						}
						if (match.isEmpty()
								|| (proposal.length() > match.length() && proposal.toLowerCase().startsWith(
										match.toLowerCase()))) {
							// The proposal records where the typed filter starts and how long it
							// is, so acceptance can remove it.
							result.add(new UsercodeContentProposal(content, label, icon,
									position - filter.length(), filter.length()));
						}
						// Every entry is also collected as a fallback that inserts at the caret
						// and replaces nothing.
						allProposals.add(new UsercodeContentProposal(content, label, icon, position, 0));
					}
				}
				// When nothing matches, the full list is shown instead of an empty popup.
				if (result.isEmpty()) {
					result = allProposals;
				}
				return result.toArray(new IContentProposal[result.size()]);
			}
		} // UsercodeContentProposalProvider

		private class UsercodeLabelProvider extends LabelProvider {

			@Override
			public String getText(Object element) {
				if (element instanceof IContentProposal) {
					return ((IContentProposal) element).getLabel();
				}
				return super.getText(element);
			}

			@Override
			public Image getImage(Object element) {
				if (element instanceof UsercodeContentProposal) {
					return ((UsercodeContentProposal) element).getImage();
				}
				return super.getImage(element);
			}
		}

		/**
		 * Carries the icon and the range of the typed filter text that proposalAccepted removes.
		 */
		private class UsercodeContentProposal extends ContentProposal {

			private final Icon icon;
			private final int filterStart;
			private final int filterLength;

			public UsercodeContentProposal(String content, String label, Icon icon, int filterStart,
					int filterLength) {
				super(content, label, null);
				this.icon = icon;
				this.filterStart = filterStart;
				this.filterLength = filterLength;
			}

			public int getFilterStart() {
				return filterStart;
			}

			public int getFilterLength() {
				return filterLength;
			}

			public Image getImage() {
				return icon == null ? null : icon.getImage();
			}
		}

		private class StyledTextContentAdapter implements IControlContentAdapter,
				IControlContentAdapter2 {

			@Override
			public String getControlContents(Control control) {
				return ((StyledText) control).getText();
			}

			@Override
			public int getCursorPosition(Control control) {
				return ((StyledText) control).getCaretOffset();
			}

			@Override
			public Rectangle getInsertionBounds(Control control) {
				StyledText text = (StyledText) control;
				Point caretOrigin = text.getLocationAtOffset(text.getCaretOffset());
				// The popup is anchored at the caret location shifted by the client-area origin
				// and 3 pixels down, 1 pixel wide and one line high.
				return new Rectangle(caretOrigin.x + text.getClientArea().x, caretOrigin.y
						+ text.getClientArea().y + 3, 1, text.getLineHeight());
			}

			@Override
			public void insertControlContents(Control control, String contents, int cursorPosition) {
				StyledText text = (StyledText) control;
				text.insert(contents);
				// keep the cursor within the inserted text
				cursorPosition = Math.min(cursorPosition, contents.length());
				// cursorPosition is capped at the content length: for 10 inserted characters and a
				// requested position of 50 the caret moves forward 10.
				text.setCaretOffset(text.getCaretOffset() + cursorPosition);
			}

			@Override
			public void setControlContents(Control control, String contents, int cursorPosition) {
				((StyledText) control).setText(contents);
				((StyledText) control).setCaretOffset(cursorPosition);
			}

			@Override
			public void setCursorPosition(Control control, int index) {
				((StyledText) control).setCaretOffset(index);
			}

			@Override
			public Point getSelection(Control control) {
				return ((StyledText) control).getSelection();
			}

			@Override
			public void setSelection(Control control, Point range) {
				((StyledText) control).setSelection(range);
			}
		}

	}

	/**
	 * Handles each batch in a fixed order. Interface changes rebuild the provider and end
	 * handling, property events update the title, new items or test data rebuild the navigation
	 * list, deletions purge the caches, user code events reload or drop entries, and state events
	 * reload unmodified entries.
	 */
	private class TessyEventListener extends EventHandler {

		@Override
		protected void handleInUIThread(EventBatch batch) {
			if (tessyObject != null && tessyObject.isReadOnly()) {
				return;
			}
			if (batch.hasEvents(TessyEvent.INTERFACE) && tessyObject != null) {
				// When the owner is a test object, its module is the one checked for interface
				// events.
				Module module = (tessyObject instanceof Module) ? (Module) tessyObject
						: ((TestObject) tessyObject).getModule();
				if (batch.hasEvents(module, TessyEvent.INTERFACE)) {
					reloadUsercodeProvider();
					// Nothing else is handled, because reloadUsercodeProvider has rebuilt the
					// provider, the cache and the input.
					return;
				}
			}
			if (batch.hasEvents(object, CommonEvent.PROPERTY)) {
				updateFormTitle();
			}
			for (Object object : batch.getObjects(CommonEvent.CREATED, TessyEvent.TESTDATA)) {
				if (object instanceof TestItem<?> == false) {
					continue;
				}
				TestObject testObject = ((TestItem<?>) object).getTestObject();
				if (tessyObject == testObject) {
					createTestItemList(testObject);
					updateHandlerActivation();
					// One matching item is enough, because the rebuild covers the whole test
					// object's list.
					break;
				}
			}
			// For every deleted object the cached entry, its undo history and its place in the
			// navigation list are dropped; this changes nothing for objects that were never
			// cached.
			for (Object object : batch.getObjects(CommonEvent.DELETED)) {
				usercodeEntries.remove(object);
				clearUndoHistory(getUndoTag(object));
				testItems.remove(object);
			}
			if (batch.hasEvents(object, CommonEvent.DELETED)) {
				setInput(null, null, true, true);
			}
			if (usercodeProvider != null) {
				// The provider's cache is invalidated for every object with a user code event.
				// Cached objects also lose their undo history; the shown one is reloaded, and
				// others are dropped so they are read again on their next visit.
				for (Object object : batch.getObjects(TessyEvent.USERCODE)) {
					usercodeProvider.invalidateCache(object);
					E entry = usercodeEntries.get(object);
					if (entry == null) {
						continue;
					}
					clearUndoHistory(getUndoTag(object));
					if (object == AbstractUsercodeView.this.object) {
						reload(false);
					} else {
						usercodeEntries.remove(object);
					}
				}
			}
			for (Object object : batch.getObjects(CommonEvent.STATE)) {
				E entry = usercodeEntries.get(object);
				// Modified entries are skipped, so a state change never discards unsaved edits.
				if (entry == null || entry.isModified()) {
					continue;
				}
				// unmodified entries are reloaded, e.g. after
				// save() -> fireObjectChanged()
				if (object == AbstractUsercodeView.this.object) {
					reload(false);
				} else {
					usercodeEntries.remove(object);
				}
			}
		}
	} // TessyEventListener

	/**
	 * Clears the input when the owner being shown becomes locked. When nothing is shown, a lock
	 * event on the document tree's selected module, or else its test object, shows that object
	 * again if it is not read-only.
	 */
	private class LockEventListener extends EventHandler {
		@Override
		public void handleInUIThread(EventBatch batch) {
			if (batch.hasEvents(tessyObject, TessyEvent.LOCK) && tessyObject.getLocked()) {
				setInput(null, null, true, true);
			} else if (tessyObject == null) {
				ISelection selection = UI.getSelection("com.obbebex.tessy.views.DocumentTreeView");
				Module module = UI.getSelectedElement(selection, Module.class);
				TestObject testObject = UI.getSelectedElement(selection,
						TestObject.class);
				Object o = module == null ? testObject : module;
				if (batch.hasEvents(o, TessyEvent.LOCK) && !((TessyObject<?>) o).isReadOnly()) {
					setInput(o, null, true, true);
				}
			}
		}
	}

	/**
	 * Leaving the perspective clears the input; allowSameInput is true so the clear runs even when
	 * nothing is shown.
	 */
	private class PerspectiveListener extends PerspectiveAdapter {
		@Override
		public void perspectiveDeactivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
			setInput(null, null, true, true);
		}
	}

	/**
	 * Asked on every proposal request, so the extra test-step names and the macro switch may
	 * change between requests.
	 */
	protected interface TestStepProposalProvider {
		boolean enableEvalMacros();
		List<String> getAdditionalTestStepProposals();
		String getAdditionalTestTypeProposal();
	}

	/**
	 * Runs several operations as one undo step under a busy cursor, each on the display thread,
	 * and then shows object again.
	 */
	protected final class CompositeOperation implements TessyOperation {
		private final String label;
		private final Object object;
		private final List<TessyOperation> operations;

		public CompositeOperation(String label, Object object, Collection<? extends TessyOperation> operations) {
			this.label = label;
			this.object = object;
			// A copy is taken, so later changes to the caller's collection do not affect this
			// operation.
			this.operations = new ArrayList<TessyOperation>(operations);
		}

		@Override
		public IStatus execute() {
			apply(false);
			return Status.OK_STATUS;
		}

		@Override
		public IStatus undo() {
			apply(true);
			return Status.OK_STATUS;
		}

		private void apply(final boolean undo) {
			// Must be called on the UI thread: the worker uses this display for every syncExec,
			// and Display.getCurrent() is null elsewhere.
			final Display display = Display.getCurrent();
			IRunnableWithProgress runnable = new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException,
						InterruptedException {
					try {
						// One unit per operation plus one for restoring the input; 3 operations
						// give 4. Cancelling skips the remaining operations, but the input is
						// still restored.
						monitor.beginTask(undo ? "Undo" : "Redo", operations.size() + 1);
						for (TessyOperation operation : operations) {
							if (monitor.isCanceled()) {
								break;
							}
							Runnable runnable = undo ? getRunnableForUndo(operation)
									: getRunnableForExecute(operation);
							display.syncExec(runnable);
							monitor.worked(1);
						}
						display.syncExec(new Runnable() {
							@Override
							public void run() {
								// allowSameInput is false, so nothing happens when the operations
								// have already switched to this object.
								setInput(object, null, false, true);
							}
						});
						monitor.worked(1);
					} finally {
						monitor.done();
					}
				}
			};
			try {
				PlatformUI.getWorkbench().getProgressService().busyCursorWhile(runnable);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}

		private Runnable getRunnableForExecute(final TessyOperation operation) {
			return new Runnable() {
				@Override
				public void run() {
					operation.execute();
				}
			};
		}

		private Runnable getRunnableForUndo(final TessyOperation operation) {
			return new Runnable() {
				@Override
				public void run() {
					operation.undo();
				}
			};
		}

		@Override
		public String getLabel() {
			return label;
		}
	}

	protected class NextHandler extends AbstractHandler {
		@Override
		public Object execute(ExecutionEvent event) throws ExecutionException {
			next();
			return null;
		}
	}

	protected class PreviousHandler extends AbstractHandler {
		@Override
		public Object execute(ExecutionEvent event) throws ExecutionException {
			previous();
			return null;
		}
	}

	protected class ReloadHandler extends AbstractHandler {
		@Override
		public Object execute(ExecutionEvent event) throws ExecutionException {
			// Only a confirmed reload runs, and reload(true) also clears the undo history of the
			// current object.
			if (MessageDialog.openConfirm(form.getShell(), "Reload",
					"All changes made to the current element will be lost. Continue?")) {
				reload(true);
			}
			return null;
		}
	}

	/**
	 * Clearing both fields makes getUsercodeProvider create a new provider even for the same
	 * owner. Since the old provider is now null, querySave returns false without a prompt, and
	 * every cached entry is dropped.
	 */
	private void reloadUsercodeProvider() {
		tessyObject = null;
		usercodeProvider = null;
		reload(true);
	}

	/**
	 * Asks whether to cover all test cases or only the current one, and whether existing data is
	 * overwritten; the chosen test steps are computed when OK is pressed.
	 */
	protected static final class SelectTestStepsDialog extends PersistableDialog {
		private enum DialogSelection {
			ALL_TESTCASES_OVERWRITE("All test steps of all test cases - overwrite existing data"),
			CURRENT_TESTCASE_OVERWRITE("All test steps of selected test case - overwrite existing data"),
			ALL_TESTCASES_NO_OVERWRITE(
					"All test steps of all test cases - do not overwrite existing data"),
			CURRENT_TESTCASE_NO_OVERWRITE(
					"All test steps of selected test case - do not overwrite existing data");

			private final String label;

			private DialogSelection(String label) {
				this.label = label;
			}

			private String getLabel() {
				return label;
			}
		}

		private static final String KEY_SELECTION = "selection";
		private final TestItem<?> testItem;
		private final TestDataState flag;
		private Button allTestCasesOverwriteButton;
		private Button currentTestCaseOverwriteButton;
		private Button allTestCasesNoOverwriteButton;
		private Button currentTestCaseNoOverwriteButton;
		private List<TestStep> testSteps;
		public SelectTestStepsDialog(Shell parentShell, Object item, TestDataState flag) {
			super(parentShell);
			this.testItem = item instanceof TestItem<?> ? (TestItem<?>) item : null;
			this.flag = flag;
		}

		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText("Select Test Steps");
		}

		@Override
		protected Point getDefaultSize() {
			return new Point(400, 180);
		}

		@Override
		protected void applyDialogSettings(IDialogSettings settings) {
			// With no stored setting the first option is used. A stored choice whose button is
			// hidden, because no test case or step is selected, falls back to the same option.
			String selectionString = settings.get(KEY_SELECTION);
			DialogSelection selection;
			if (selectionString == null) {
				selection = DialogSelection.ALL_TESTCASES_OVERWRITE;
			} else {
				selection = DialogSelection.valueOf(selectionString);
			}
			Button button;
			switch (selection) {
			case ALL_TESTCASES_OVERWRITE:
				button = allTestCasesOverwriteButton;
				break;
			case CURRENT_TESTCASE_OVERWRITE:
				button = currentTestCaseOverwriteButton;
				break;
			case ALL_TESTCASES_NO_OVERWRITE:
				button = allTestCasesNoOverwriteButton;
				break;
			case CURRENT_TESTCASE_NO_OVERWRITE:
				button = currentTestCaseNoOverwriteButton;
				break;
			default:
				button = allTestCasesOverwriteButton;
			}
			if (button.isVisible() == false) {
				button = allTestCasesOverwriteButton;
			}
			button.setSelection(true);
		}

		@Override
		protected void saveDialogSettings(IDialogSettings settings) {
			settings.put(KEY_SELECTION, getSelection().name());
		}

		@Override
		protected Control createButtonBar(Composite parent) {
			Control buttonBar = super.createButtonBar(parent);
			buttonBar.setBackground(ColorDescriptor.WHITE.getColor());
			parent.setBackground(ColorDescriptor.WHITE.getColor());
			return buttonBar;
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			Composite body = new Composite(parent, SWT.NONE);
			body.setLayout(new GridLayout());
			body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			body.setBackground(ColorDescriptor.WHITE.getColor());

			allTestCasesOverwriteButton = new Button(body, SWT.RADIO);
			allTestCasesOverwriteButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			allTestCasesOverwriteButton.setText(DialogSelection.ALL_TESTCASES_OVERWRITE.getLabel());
			allTestCasesOverwriteButton.setBackground(ColorDescriptor.WHITE.getColor());

			allTestCasesNoOverwriteButton = new Button(body, SWT.RADIO);
			allTestCasesNoOverwriteButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			allTestCasesNoOverwriteButton.setText(DialogSelection.ALL_TESTCASES_NO_OVERWRITE.getLabel());
			allTestCasesNoOverwriteButton.setBackground(ColorDescriptor.WHITE.getColor());

			currentTestCaseOverwriteButton = new Button(body, SWT.RADIO);
			currentTestCaseOverwriteButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			currentTestCaseOverwriteButton.setText(DialogSelection.CURRENT_TESTCASE_OVERWRITE.getLabel());
			currentTestCaseOverwriteButton.setBackground(ColorDescriptor.WHITE.getColor());

			currentTestCaseNoOverwriteButton = new Button(body, SWT.RADIO);
			currentTestCaseNoOverwriteButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			currentTestCaseNoOverwriteButton.setText(DialogSelection.CURRENT_TESTCASE_NO_OVERWRITE.getLabel());
			currentTestCaseNoOverwriteButton.setBackground(ColorDescriptor.WHITE.getColor());

			// Without a test case or step there is no current test case, so both current-test-case
			// options are hidden and excluded from the layout.
			if (testItem instanceof TestCase == false && testItem instanceof TestStep == false) {
				for (Button button : new Button[] { currentTestCaseOverwriteButton,
						currentTestCaseNoOverwriteButton }) {
					button.setVisible(false);
					GridDataFactory.createFrom((GridData) button.getLayoutData()).exclude(true).applyTo(
							button);
				}
			}
			return parent;
		}

		@Override
		protected void okPressed() {
			// The result is computed before super.okPressed closes the dialog, while the radio
			// buttons can still be read.
			testSteps = calculateTestSteps();
			super.okPressed();
		}

		public List<TestStep> getTestSteps() {
			return Collections.unmodifiableList(testSteps);
		}

		private DialogSelection getSelection() {
			if (allTestCasesOverwriteButton.getSelection()) {
				return DialogSelection.ALL_TESTCASES_OVERWRITE;
			} else if (currentTestCaseOverwriteButton.getSelection()) {
				return DialogSelection.CURRENT_TESTCASE_OVERWRITE;
			} else if (allTestCasesNoOverwriteButton.getSelection()) {
				return DialogSelection.ALL_TESTCASES_NO_OVERWRITE;
			} else if (currentTestCaseNoOverwriteButton.getSelection()) {
				return DialogSelection.CURRENT_TESTCASE_NO_OVERWRITE;
			}
			return DialogSelection.ALL_TESTCASES_OVERWRITE;
		}

		private boolean isAllTestCases() {
			if (allTestCasesOverwriteButton.getSelection()
					|| allTestCasesNoOverwriteButton.getSelection()) {
				return true;
			}
			return false;
		}

		private boolean isOverwrite() {
			if (allTestCasesOverwriteButton.getSelection()
					|| currentTestCaseOverwriteButton.getSelection()) {
				return true;
			}
			return false;
		}

		/**
		 * An empty list without a test item. Otherwise, for step 2.3 with the current test case
		 * and no overwrite, the result is every other step of test case 2 whose data state does
		 * not contain flag.
		 */
		private List<TestStep> calculateTestSteps() {
			if (testItem == null) {
				return Collections.emptyList();
			}
			List<TestCase> testCases = new ArrayList<TestCase>();
			if (isAllTestCases()) {
				for (TestItem<?> testCase : testItem.getTestObject().getTestCaseList()) {
					if (testCase instanceof TestCase) {
						testCases.add((TestCase) testCase);
					}
				}
			} else {
				if (testItem instanceof TestCase) {
					testCases.add(((TestCase) testItem));
				} else if (testItem instanceof TestStep) {
					testCases.add(((TestStep) testItem).getTestCase());
				}
			}
			List<TestStep> testSteps = new ArrayList<TestStep>();
			for (TestCase testCase : testCases) {
				for (TestStep testStep : testCase.getTestStepList()) {
					// The selected step itself is never included; without overwrite, steps that
					// already carry flag are skipped as well.
					if (testStep != testItem && (isOverwrite() || testStep.getTestDataState().contains(flag) == false)) {
						testSteps.add(testStep);
					}
				}
			}
			return testSteps;
		}
	}
}
