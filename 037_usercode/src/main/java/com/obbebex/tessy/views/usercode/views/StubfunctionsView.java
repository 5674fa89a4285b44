/*
 * Implements an Eclipse view that lists the functions of the current stub code provider in a table
 * and edits the stub body of the selected function. It also shows read-only bodies inherited from
 * the enclosing test case and test object in extra tabs. Selecting a function runs
 * FunctionsSelectionListener, which fills the signature and body texts and rebuilds the tabs.
 * StubfunctionsEntry keeps the loaded and edited stub bodies as maps keyed by function, and
 * doApply writes the difference back to the provider. StubCodeMemento remembers the selected
 * function, the tab and the text selection per provider, for at most ten providers, and is
 * persisted through the IMemento passed to init and saveState.
 */
package com.obbebex.tessy.views.usercode.views;

import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.tdb.api.TDBStubCode;
import com.obbebex.tessy.tdb.api.TDBStubCodeProvider;
import com.obbebex.tessy.tdb.api.TDBUsercodeProvider;
import com.obbebex.tessy.ui.commons.highlight.C_StyledText;
import com.obbebex.tessy.views.usercode.UsercodeDescriptor;
import com.obbebex.ui.commons.Activator;
import com.obbebex.ui.commons.ColorDescriptor;
import com.obbebex.ui.commons.UI;
import com.obbebex.ui.icons.common.Icon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.menus.IMenuService;

/**
 * <p>Implements the UI for editing stub functions.</p>
 */
public class StubfunctionsView extends AbstractUsercodeView<TDBStubCodeProvider, StubfunctionsView.StubfunctionsEntry> {

	/**
	 * Provider-keyed view state, separate from the IMemento parameters of init and saveState; it
	 * is filled in init and written in saveState.
	 */
	private final StubCodeMemento memento;

	/**
	 * Its selection is the single source of the selected function, read through
	 * getSelectedFunction by the listeners, handlers and entry.
	 */
	private TableViewer functionsViewer;
	private C_StyledText signatureText;
	/**
	 * The only editable text. Its StyledText is compared against tab controls to tell the editable
	 * tab from the read-only ones.
	 */
	private C_StyledText bodyText;
	/**
	 * Read-only copies of inherited bodies; updateTabs refills and reattaches them to tabs each
	 * time a function is selected.
	 */
	private C_StyledText inheritedTestCaseBodyText;
	private C_StyledText inheritedTestObjectBodyText;
	/**
	 * Its items are disposed and recreated by updateTabs, so tab indices depend on which inherited
	 * bodies exist for the selected function.
	 */
	private CTabFolder tabFolder;
	/**
	 * Kept as a field because updateStubCodeSectionTitle rewrites its title when the selected tab
	 * changes.
	 */
	private Section bodySection;

	public StubfunctionsView() {
		super();

		// Created in the constructor so that init can load saved state into it before any input is
		// set.
		memento = new StubCodeMemento();
	}

	@Override
	protected void createControls(IMenuService menuService, FormToolkit toolkit, Composite parent) {
		// The complete view is drawn in two columns. We create them with a SashForm so that
		// they can be resized with the mouse.
		final Composite parentComposite = new SashForm(parent, SWT.HORIZONTAL);
		parentComposite.setLayout(new GridLayout(2, true));
		parentComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Create the sections for the functions table (left column).
		final Section functionSection = toolkit.createSection(parentComposite, Section.TITLE_BAR | Section.EXPANDED);
		functionSection.setLayoutData(new GridData(GridData.FILL_BOTH));
		functionSection.setText("Functions");

		// SWT.SINGLE keeps at most one function selected, so the table selection maps to exactly
		// one function or none.
		final Table functionsTable = toolkit.createTable(functionSection, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE | SWT.V_SCROLL);
		functionSection.setClient(functionsTable);

		functionsViewer = new TableViewer(functionsTable);
		functionsViewer.setContentProvider(new FunctionsContentProvider());
		functionsViewer.setLabelProvider(new FunctionsLabelProvider());
		// This listener drives the right column: every selection change reloads the signature, the
		// body and the tabs.
		functionsViewer.addSelectionChangedListener(new FunctionsSelectionListener());

		// Create the controls for editing the body of the selected function (right column).
		final Composite bodyComposite = toolkit.createComposite(parentComposite);

		final GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		bodyComposite.setLayout(layout);
		bodyComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		final Section signatureSection = toolkit.createSection(bodyComposite, Section.TITLE_BAR | Section.EXPANDED);
		signatureSection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		signatureSection.setText("Signature");

		signatureText = new C_StyledText(signatureSection, SWT.BORDER);
		// Shows the declaration of the selected function; it is never edited here.
		signatureText.setEditable(false);
		signatureSection.setClient(signatureText.getStyledText());

		bodySection = toolkit.createSection(bodyComposite, Section.TITLE_BAR | Section.EXPANDED);
		bodySection.setLayout(new FillLayout());
		bodySection.setLayoutData(new GridData(GridData.FILL_BOTH));
		bodySection.setText("Stub Code");

		// The three texts below are children of this folder but get no tab until updateTabs runs,
		// so the folder has no items before a function is selected.
		tabFolder = new CTabFolder(bodySection, SWT.BORDER | SWT.BOTTOM);
		tabFolder.setBackground(ColorDescriptor.WHITE.getColor());

		bodyText = new C_StyledText(tabFolder, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		inheritedTestCaseBodyText = new C_StyledText(tabFolder, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY);
		inheritedTestObjectBodyText = new C_StyledText(tabFolder, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY);

		bodySection.setClient(tabFolder);

		// Switching tabs changes whether the section is read-only and whether Delete may run, so
		// both are refreshed.
		tabFolder.addSelectionListener(new TabSelectionListener());

		final ToolBarManager bodyToolbar = new ToolBarManager(SWT.FLAT);
		// Fills the section toolbar with whatever contributions are registered for this location
		// id.
		menuService.populateContributionManager(bodyToolbar, "toolbar:com.obbebex.tessy.uce.parts.stubfunctions.stubcode");
		bodySection.setTextClient(bodyToolbar.createControl(bodySection));

		final boolean macroProposals = true;
		// Only the editable body is set up with proposals; the inherited texts are read-only and
		// are not passed to setupTextControl.
		setupTextControl(bodyText, UsercodeDescriptor.Type.STUBFUNCTIONS, macroProposals, new StubfunctionsTestStepProposalProvider());
	}

	@Override
	protected String getToolbarId() {
		return "toolbar:com.obbebex.tessy.uce.parts.stubfunctions.header";
	}

	@Override
	protected Set<UsercodeDescriptor.Type> getSupportedTypes() {
		return EnumSet.of(UsercodeDescriptor.Type.STUBFUNCTIONS);
	}

	@Override
	protected void updateControls() {
		// Refreshes only the selected row, so its label follows edits, for example turning bold
		// once the function gets stub code.
		final IDBFunction selectedFunction = getSelectedFunction();
		if (selectedFunction != null) {
			functionsViewer.update(selectedFunction, null);
		}
	}

	@Override
	protected List<TestItem<?>> doCreateTestItemList(TestObject object) {
		final List<TestItem<?>> result = new ArrayList<TestItem<?>>();
		result.add(object);

		for (final TestItem<?> item : object.getTestCaseList()) {
			if (item instanceof TestCase) {
				final TestCase testCase = (TestCase) item;
				result.add(testCase);

				for (final TestStep testStep : testCase.getTestStepList()) {
					result.add(testStep);
				}
			}
		}

		return result;
	}

	@Override
	protected void inputChanging(StubfunctionsEntry currentEntry, StubfunctionsEntry newEntry) {
		// Stores the outgoing provider's function, tab and caret before the input switches, so
		// that coming back to that provider restores them.
		saveState(currentEntry);
	}

	@Override
	protected void doSetInput(StubfunctionsEntry entry) {
		// Chooses the function to select from a fallback chain: the saved state for this provider,
		// then the entry's last selection, then the first function that already has stub code,
		// then the current table selection, and finally the first function in the sorted list.
		boolean enableFunctions = false;

		final TDBStubCodeProvider provider = (entry == null) ? null : entry.getProvider();

		List<IDBFunction> functionList = Collections.emptyList();
		IDBFunction function = null;
		ISelection selection = StructuredSelection.EMPTY;

		if (provider != null) {
			functionList = entry.getFunctionList();
			// An empty function list leaves the table disabled, and nothing is revealed or
			// restored below.
			enableFunctions = !functionList.isEmpty();

			// Determine the function to select.
			function = memento.getFunction(provider);
			if (function == null) {
				function = entry.getSelectedFunction();
			}
			if (function == null) {
				function = getFirstStubFunction();
			}
			if (function == null) {
				function = getSelectedFunction();
			}
			if ((function == null) && !functionList.isEmpty()) {
				function = functionList.get(0);
			}

			if (function != null) {
				selection = new StructuredSelection(function);
			}
		}

		functionsViewer.getControl().setEnabled(enableFunctions);

		// The input is set before the selection so that the selected function is among the table
		// elements. Setting the selection notifies the selection listener, which rebuilds the tabs
		// before the saved tab index is applied below.
		functionsViewer.setInput(functionList);
		functionsViewer.setSelection(selection);

		if (enableFunctions && !selection.isEmpty()) {
			try {
				functionsViewer.reveal(function);
				// Restores the saved tab and text selection on top of the tabs the listener just
				// built. Any exception from this restore is logged so that the input switch still
				// completes.
				tabFolder.setSelection(memento.getTabIndex(provider));
				((StyledText) tabFolder.getSelection().getControl()).setSelection(memento.getTextSelection(provider));
			} catch (final Exception e) {
				// The status uses the ui.commons plug-in id and only the exception message.
				IStatus status = new Status(IStatus.ERROR, "com.obbebex.ui.commons", e.getMessage());
				Activator.getDefault().getLog().log(status);
			}
		}
	}

	@Override
	protected Class<TDBStubCodeProvider> getProviderClass() {
		return TDBStubCodeProvider.class;
	}

	@Override
	protected StubfunctionsEntry createUsercodeEntry(TDBUsercodeProvider usercodeProvider, TDBStubCodeProvider provider) {
		return new StubfunctionsEntry(usercodeProvider, provider);
	}

	@Override
	protected String getViewTitle() {
		return "Stub Functions";
	}

	@Override
	protected HandlerActivationManager createHandlerActivationManager() {
		return new StubfunctionsHandlerActivationManager();
	}

	@Override
	protected boolean doGetModified(StubfunctionsEntry entry, UsercodeDescriptor.Type type) {
		// A single STUBFUNCTIONS type is handled, matching getSupportedTypes. The entry counts as
		// modified when the edited map differs from the loaded map by keys or bodies.
		if (type == UsercodeDescriptor.Type.STUBFUNCTIONS) {
			return !areEqual(entry.getCurrentStubCode(), entry.getInitialStubCode());
		} else {
			throw new IllegalArgumentException("Unsupported type: " + type);
		}
	}

	@Override
	protected boolean doGetVisible(StubfunctionsEntry entry, UsercodeDescriptor.Type type) {
		if (type == UsercodeDescriptor.Type.STUBFUNCTIONS) {
			// Visible as soon as at least one function has stub code in the edited map.
			return !entry.getCurrentStubCode().isEmpty();
		} else {
			throw new IllegalArgumentException("Unsupported type: " + type);
		}
	}

	@Override
	protected String getUndoTag() {
		return "stubfunctions";
	}

	@Override
	protected UsercodeModifyListener createUsercodeModifyListener(UsercodeDescriptor.Type type, boolean enableUndo) {
		return new StubCodeModifyListener(type, enableUndo);
	}

	@Override
	protected String getContextId() {
		return "com.obbebex.tessy.views.usercode.stubfunctions-context";
	}

	@Override
	protected String getInfoMessage() {
		return "Select a module (unit test), test object, test case, or test step to edit its stub functions.";
	}

	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		// The parameter shadows the field, so this.memento is the provider-keyed state, filled
		// from the same IMemento after the base class has read its part.
		super.init(site, memento);

		this.memento.load(memento);
	}

	@Override
	public void saveState(IMemento memento) {
		super.saveState(memento);

		// Copies the live selection of the current entry into the state map before it is written,
		// so the persisted state matches what is on screen.
		saveState(getCurrentUsercodeEntry());

		this.memento.save(memento);
	}

	/**
	 * Remember the current function, selected text, and active tab (inherited stub codes) for
	 * each user code provider/entry.
	 *
	 * @param entry
	 *            The current user code entry (provider).
	 */
	protected void saveState(StubfunctionsEntry entry) {
		// Records the function name, the tab index and the selection of whichever tab text is
		// active. Without a selected tab the text selection is null, and setTextSelection stores
		// it as (0,0).
		if (entry != null) {
			final TDBStubCodeProvider provider = entry.getProvider();
			final IDBFunction function = getSelectedFunction();
			final int tabIndex = tabFolder.getSelectionIndex();
			final CTabItem tabItem = tabFolder.getSelection();
			final StyledText textControl = (tabItem == null) ? null : (StyledText) tabItem.getControl();
			final Point textSelection = (textControl == null) ? null : textControl.getSelection();

			memento.setFunction(provider, function);
			memento.setTabIndex(provider, tabIndex);
			memento.setTextSelection(provider, textSelection);
		}
	}

	/**
	 * Get the currently selected {@link IDBFunction}.
	 *
	 * @return The selected function or <i>null</i> if none is selected.
	 */
	private IDBFunction getSelectedFunction() {
		return UI.getSelectedElement(functionsViewer.getSelection(), IDBFunction.class);
	}

	/**
	 * Get the first function in the function list for which a stub code exists.
	 *
	 * @return The function with an existing stub code or <i>null</i> if none exists.
	 */
	private IDBFunction getFirstStubFunction() {
		// Walks the sorted function list instead of the map, so "first" follows case-insensitive
		// name order.
		final StubfunctionsEntry entry = getCurrentUsercodeEntry();
		if (entry == null) {
			return null;
		}

		final Map<IDBFunction, String> stubCodes = entry.getCurrentStubCode();
		for (final IDBFunction function : entry.getFunctionList()) {
			if (stubCodes.containsKey(function)) {
				return function;
			}
		}

		return null;
	}

	private void updateTabs(StubfunctionsEntry entry,
							IDBFunction selectedFunction) {
		// Clears the inherited texts and disposes all tab items. The text controls are children of
		// the folder, not of the items, so they remain for reuse.
		inheritedTestCaseBodyText.setText("");
		inheritedTestObjectBodyText.setText("");

		for (final CTabItem item : tabFolder.getItems()) {
			item.dispose();
		}

		// Without an entry or a selected function the folder stays empty, and the body section
		// keeps its previous title.
		if ((entry == null) || (selectedFunction == null)) {
			return;
		}

		final Object object = entry.getObject();
		CTabItem activeTab = null;
		CTabItem inheritedTestCaseTab = null;
		CTabItem inheritedTestObjectTab = null;

		// The editable tab is the first item whenever the entry has an object. Inherited tabs
		// follow it: Test Case only for a test step, Test Object for a step or a case, each only
		// when its inherited body is non-empty. Example: a test step whose body exists only at
		// test object level gets tabs [Test Step, Test Object], so tab index 1 means Test Object.
		if (object != null) {
			activeTab = new CTabItem(tabFolder, SWT.NONE);
			activeTab.setControl(bodyText.getStyledText());
		}

		if (object instanceof TestStep) {
			activeTab.setText("Test Step");
			activeTab.setImage(Icon.VARIABLE_GRAY.getImage());

			final TestStep testStep = (TestStep) object;
			final TestCase testCase = testStep.getTestCase();
			final Map<IDBFunction, String> inheritedTestCaseStubCode = entry.getInheritedStubCode(testCase);

			// A missing or empty inherited body creates no tab, so the read-only tabs shown differ
			// from function to function.
			final String testCaseBody = inheritedTestCaseStubCode.get(selectedFunction);
			if ((testCaseBody != null) && !testCaseBody.isEmpty()) {
				inheritedTestCaseBodyText.setText(testCaseBody);

				inheritedTestCaseTab = new CTabItem(tabFolder, SWT.NONE);
				inheritedTestCaseTab.setText("Test Case");
				inheritedTestCaseTab.setImage(Icon.CUBE_GRAY.getImage());
				inheritedTestCaseTab.setControl(inheritedTestCaseBodyText.getStyledText());
			}
		} else if (object instanceof TestCase) {
			activeTab.setText("Test Case");
			activeTab.setImage(Icon.CUBE_GRAY.getImage());
		} else if (object instanceof TestObject) {
			activeTab.setText("Test Object");
			activeTab.setImage(Icon.TESTOBJECT_GRAY.getImage());
		} else if (object instanceof Module) {
			activeTab.setText("Module");
			activeTab.setImage(Icon.MODULE.getImage());
		}

		// Both test steps and test cases inherit from their test object, so both branches reach
		// this lookup.
		if ((object instanceof TestStep) || (object instanceof TestCase)) {
			final TestItem<?> testItem = (TestItem<?>) object;
			final TestObject testObject = testItem.getTestObject();
			final Map<IDBFunction, String> inheritedTestObjectXStubCode = entry.getInheritedStubCode(testObject);

			final String testObjectBody = inheritedTestObjectXStubCode.get(selectedFunction);
			if ((testObjectBody != null) && !testObjectBody.isEmpty()) {
				inheritedTestObjectBodyText.setText(testObjectBody);

				inheritedTestObjectTab = new CTabItem(tabFolder, SWT.NONE);
				inheritedTestObjectTab.setText("Test Object");
				inheritedTestObjectTab.setImage(Icon.TESTOBJECT_GRAY.getImage());
				inheritedTestObjectTab.setControl(inheritedTestObjectBodyText.getStyledText());
			}
		}

		if (activeTab != null) {
			// The editable tab is always selected after a rebuild; doSetInput may then override
			// this with the saved index.
			tabFolder.setSelection(activeTab);

			updateStubCodeSectionTitle();
		}
	}

	/**
	 * Update the title of the "Stub Code" section/text area. Whenever a read-only tab is selected,
	 * the string <em>(read-only)</em> is added to the section title.
	 */
	private void updateStubCodeSectionTitle() {
		// Compares controls rather than indices, so the title stays correct whatever number of
		// inherited tabs exists.
		final CTabItem tabItem = tabFolder.getSelection();

		String title = "Stub Code";
		if ((tabItem != null) && (tabItem.getControl() != bodyText.getStyledText())) {
			title += " (read-only)";
		}

		bodySection.setText(title);
	}

	/**
	 * Check if the content of the specified stub code maps are equal.
	 *
	 * @param map1
	 *            The first map.
	 * @param map2
	 *            The second map.
	 * @return <i>true</i> if the maps are equal, otherwise <i>false</i>.
	 */
	private static boolean areEqual(Map<IDBFunction, String> map1, Map<IDBFunction, String> map2) {
		// Check the number of entries in each map.
		if (map1.size() != map2.size()) {
			return false;
		}

		// Compare all entries.
		for (final IDBFunction function : map1.keySet()) {
			if (!map2.containsKey(function)) {
				return false;
			}

			final String value1 = map1.get(function);
			final String value2 = map2.get(function);

			if (value1 != value2) {
				if (value1 == null) {
					return false;
				}

				if (!value1.equals(value2)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Provides the elements of a collection input as the rows of the functions table.
	 */
	private static class FunctionsContentProvider implements IStructuredContentProvider {

		public void dispose() {
			// Nothing to do.
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// Nothing to do.
		}

		/**
		 * Any Collection input becomes the rows; doSetInput always passes a List, possibly an
		 * empty one.
		 */
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof Collection<?>) {
				return ((Collection<?>) inputElement).toArray();
			}

			return null;
		}

	}

	private class FunctionsLabelProvider extends ColumnLabelProvider {

		@Override
		public String getText(Object element) {
			if (element instanceof IDBFunction) {
				final IDBFunction function = (IDBFunction) element;
				return function.getName();
			}

			return super.getText(element);
		}

		/**
		 * Shows a function in bold when the current entry has stub code for it; updateControls
		 * refreshes the row so this follows edits.
		 */
		@Override
		public Font getFont(Object element) {
			if (element instanceof IDBFunction) {
				final StubfunctionsEntry entry = getCurrentUsercodeEntry();
				if ((entry != null) && entry.getCurrentStubCode().containsKey(element)) {
					return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
				}
			}

			return super.getFont(element);
		}

		@Override
		public Image getImage(Object element) {
			if (element instanceof IDBFunction) {
				return Icon.GEAR_OUT_BLUE.getImage();
			}

			return super.getImage(element);
		}

	}

	/**
	 * Listens for selection changes of the function viewer allowing to immediately update the
	 * signature and text controls.
	 */
	private class FunctionsSelectionListener implements ISelectionChangedListener {

		/**
		 * Fills both texts from the selected function, then rebuilds the tabs and refreshes
		 * handler enablement.
		 */
		public void selectionChanged(SelectionChangedEvent event) {
			// Get the entry for the currently selected user code provider.
			boolean enableSignature = false;
			boolean enableBody = false;
			String signature = null;
			String body = null;
			final StubfunctionsEntry entry = getCurrentUsercodeEntry();

			// Update the function info lines with the one of the selected function (if any).
			final IDBFunction function = UI.getSelectedElement(event.getSelection(), IDBFunction.class);
			if ((entry != null) && (function != null)) {
				enableSignature = true;
				enableBody = true;
				signature = function.getDeclaration();
				body = entry.getCurrentStubCode().get(function);

				// Remembered in the entry so that doSetInput can reselect this function later
				// through getSelectedFunction of the entry.
				entry.setSelectedFunction(function);
			}

			// Avoid emitting "null".
			if (signature == null) {
				signature = "";
			}
			if (body == null) {
				body = "";
			}

			setTextEnabled(signatureText, enableSignature);
			setTextEnabled(bodyText, enableBody);

			// Both texts are replaced between ignoreModify() and handleModify(); keep any further
			// programmatic setText inside this pair.
			ignoreModify();
			signatureText.setText(signature);
			bodyText.setText(body);
			handleModify();

			// Tabs are rebuilt after bodyText holds the new body, and handler activation runs last
			// so Delete sees the rebuilt tab selection.
			updateTabs(entry, function);

			updateHandlerActivation();
		}

	}

	private class TabSelectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			updateStubCodeSectionTitle();
			updateHandlerActivation();
		}
	}

	/**
	 * Holds the stub bodies as loaded (initialStubCode) and as edited (currentStubCode), both
	 * keyed by function. It also holds the bodies inherited from the parent test case and test
	 * object, keyed by that item.
	 */
	protected class StubfunctionsEntry extends UsercodeEntry<TDBStubCodeProvider> {

		private Map<IDBFunction, String> initialStubCode;
		private Map<IDBFunction, String> currentStubCode;
		private Map<TestItem<?>, Map<IDBFunction, String>> inheritedStubCode;
		private IDBFunction selectedFunction;

		protected StubfunctionsEntry(TDBUsercodeProvider usercodeProvider, TDBStubCodeProvider provider) {
			super(usercodeProvider, provider);
		}

		@Override
		protected void initialize() {
			initialStubCode = new HashMap<IDBFunction, String>();
			for (final TDBStubCode stubCode : provider.getStubFunctionList()) {
				initialStubCode.put(stubCode.getFunction(), stubCode.getBody());
			}
			// The edited map starts as a copy, so edits never touch the loaded map, and comparing
			// the two detects modifications.
			currentStubCode = new HashMap<IDBFunction, String>(initialStubCode);

			inheritedStubCode = new HashMap<TestItem<?>, Map<IDBFunction, String>>();
			final Object object = provider.getObject();

			if (object instanceof TestStep) {
				final TestStep testStep = (TestStep) object;
				final TestCase testCase = testStep.getTestCase();
				// If the test case has no stub code provider, no inherited map is stored, and
				// getInheritedStubCode later returns an empty map for it.
				final TDBStubCodeProvider testCaseProvider = (TDBStubCodeProvider) usercodeProvider.getProvider(testCase, TDBStubCodeProvider.class);

				if (testCaseProvider != null) {
					final Map<IDBFunction, String> inheritedTestCaseCode = new HashMap<IDBFunction, String>();
					for (final TDBStubCode stubCode : testCaseProvider.getStubFunctionList()) {
						inheritedTestCaseCode.put(stubCode.getFunction(), stubCode.getBody());
					}
					inheritedStubCode.put(testCase, inheritedTestCaseCode);
				}
			}

			if ((object instanceof TestStep) || (object instanceof TestCase)) {
				final TestObject testObject = ((TestItem<?>) object).getTestObject();
				final TDBStubCodeProvider testObjectProvider = (TDBStubCodeProvider) usercodeProvider.getProvider(testObject, TDBStubCodeProvider.class);

				if (testObjectProvider != null) {
					final Map<IDBFunction, String> inheritedTestObjectCode = new HashMap<IDBFunction, String>();
					for (final TDBStubCode stubCode : testObjectProvider.getStubFunctionList()) {
						inheritedTestObjectCode.put(stubCode.getFunction(), stubCode.getBody());
					}
					inheritedStubCode.put(testObject, inheritedTestObjectCode);
				}
			}
		}

		@Override
		protected void doUpdate() {
			// Check which function is currently selected. If there is none, stop immediately.
			selectedFunction = getSelectedFunction();
			if (selectedFunction == null) {
				return;
			}

			// Determine the text for the selected function and update the internal hash map. If
			// the text area is empty, the function is removed because no stub code exists for it.
			final String body = bodyText.getText();
			// An empty text means "no stub code", so clearing the body, as the Delete handler
			// does, removes the function from the edited map. A body of only whitespace is kept.
			if (body.isEmpty()) {
				currentStubCode.remove(selectedFunction);
			} else {
				currentStubCode.put(selectedFunction, body);
			}
		}

		@Override
		protected boolean doGetModified() {
			return !areEqual(currentStubCode, initialStubCode);
		}

		@Override
		protected void doApply() {
			// Apply all changes.
			for (final Map.Entry<IDBFunction, String> entry : currentStubCode.entrySet()) {
				final IDBFunction function = entry.getKey();
				final String body = entry.getValue();

				final TDBStubCode stubCode = provider.createStubCode(function);
				stubCode.setBody(body);
			}

			// Detect all functions for which a stub code was removed and remove their stub codes
			// from the database.
			final Map<IDBFunction, String> removedCode = new HashMap<IDBFunction, String>(initialStubCode);
			removedCode.keySet().removeAll(currentStubCode.keySet());

			for (final IDBFunction function : removedCode.keySet()) {
				final TDBStubCode stubCode = provider.createStubCode(function);
				provider.remove(stubCode);
			}
		}

		public Map<IDBFunction, String> getInitialStubCode() {
			return initialStubCode;
		}

		public Map<IDBFunction, String> getCurrentStubCode() {
			return currentStubCode;
		}

		public IDBFunction getSelectedFunction() {
			return selectedFunction;
		}

		public void setSelectedFunction(IDBFunction selectedFunction) {
			this.selectedFunction = selectedFunction;
		}

		public Map<IDBFunction, String> getInheritedStubCode(Object object) {
			// Returns a fresh copy, empty when no inherited code was loaded for the given item, so
			// callers cannot change the entry's maps.
			Map<IDBFunction, String> result = inheritedStubCode.get(object);
			if (result == null) {
				result = Collections.emptyMap();
			}

			return new HashMap<IDBFunction, String>(result);
		}

		public List<IDBFunction> getFunctionList() {
			// Builds a new sorted copy on each call by lower-cased name, for example "beta" and
			// "Alpha" sort as Alpha, beta; the provider's own list order is not changed.
			final List<IDBFunction> functionList = new ArrayList<IDBFunction>(provider.getFunctionList());

			// Sort the functions (without case-sensitivity)
			Collections.sort(functionList, new Comparator<IDBFunction>() {

				public int compare(IDBFunction function1, IDBFunction function2) {
					return function1.getName().toLowerCase().compareTo(function2.getName().toLowerCase());
				}

			});

			return functionList;
		}
	}

	/**
	 * Adds TS_CALL_COUNT to the test-step proposals, and TS_CURRENT_TIMESTEP for component tests
	 * or TS_CURRENT_TESTSTEP otherwise.
	 */
	protected class StubfunctionsTestStepProposalProvider implements TestStepProposalProvider {

		public boolean enableEvalMacros() {
			return true;
		}

		public List<String> getAdditionalTestStepProposals() {
			return Arrays.asList("TS_CALL_COUNT");
		}

		public String getAdditionalTestTypeProposal() {
			if (getTestType() == TestType.COMPONENT) {
				return "TS_CURRENT_TIMESTEP";
			} else {
				return "TS_CURRENT_TESTSTEP";
			}
		}

	}

	private class StubCodeModifyListener extends UsercodeModifyListener {

		public StubCodeModifyListener(UsercodeDescriptor.Type type, boolean enableUndo) {
			super(type, enableUndo);
		}

		@Override
		protected TextModifyOperation createTextModifyOperation(ExtendedModifyEvent event) {
			return new StubCodeModifyOperation(this, event);
		}
	}

	/**
	 * Captures the function selection at the time of the edit. prepareText selects it again, and
	 * through the selection listener this reloads that function's body into bodyText before the
	 * text operation is applied.
	 */
	private class StubCodeModifyOperation extends UsercodeModifyListener.TextModifyOperation {

		private final ISelection selection;

		public StubCodeModifyOperation(UsercodeModifyListener listener, ExtendedModifyEvent event) {
			listener.super(event);

			this.selection = functionsViewer.getSelection();
		}

		@Override
		protected void prepareText() {
			functionsViewer.setSelection(selection);
		}

	}

	/**
	 * Only clears the editable text; removal from the edited map happens in doUpdate, which treats
	 * an empty body as no stub code, and reaches the provider only through doApply.
	 */
	private class DeleteHandler extends AbstractHandler {

		public DeleteHandler() {
			// Nothing more to do.
		}

		public Object execute(ExecutionEvent event) throws ExecutionException {
			final StubfunctionsEntry entry = getCurrentUsercodeEntry();
			if (entry == null) {
				return null;
			}

			final IDBFunction function = getSelectedFunction();
			if (function == null) {
				return null;
			}

			bodyText.setText("");
			return null;
		}

	}

	private class StubfunctionsHandlerActivationManager extends HandlerActivationManager {

		private static final String NEXT = "com.obbebex.tessy.uce.parts.stubfunctions.NextProvider";
		private static final String PREVIOUS = "com.obbebex.tessy.uce.parts.stubfunctions.PreviousProvider";
		private static final String RELOAD = "com.obbebex.tessy.uce.parts.stubfunctions.Reload";
		private static final String DELETE = "com.obbebex.tessy.uce.parts.stubfunctions.Delete";

		public StubfunctionsHandlerActivationManager() {
			// Nothing more to do.
		}

		@Override
		protected String[] getCommandIds() {
			return new String[] {
								NEXT, PREVIOUS, RELOAD, DELETE
			};
		}

		@Override
		protected IHandler createHandler(String commandId) {
			if (commandId.equals(NEXT)) {
				return new NextHandler();
			} else if (commandId.equals(PREVIOUS)) {
				return new PreviousHandler();
			} else if (commandId.equals(RELOAD)) {
				return new ReloadHandler();
			} else if (commandId.equals(DELETE)) {
				return new DeleteHandler();
			}

			return null;
		}

		@Override
		public void updateHandlers() {
			final StubfunctionsEntry entry = getCurrentUsercodeEntry();

			updateHandler(NEXT, hasNext());
			updateHandler(PREVIOUS, hasPrevious());
			// Reload is offered only while the entry has unsaved changes.
			updateHandler(RELOAD, (entry != null) && entry.isModified());

			boolean enableDelete = false;
			// Delete requires a selected function that has stub code in the edited map and the
			// editable tab in front, so inherited read-only bodies cannot be cleared.
			if (entry != null) {
				final IDBFunction function = getSelectedFunction();
				enableDelete = (function != null) &&
						entry.getCurrentStubCode().containsKey(function) &&
						(tabFolder.getSelection().getControl() == bodyText.getStyledText());
			}
			updateHandler(DELETE, enableDelete);
		}

	}

	/**
	 * Keeps one ViewState per provider, keyed by an identifier built from module, test object and
	 * test item names. At most ten states are held; the earliest inserted key is evicted first.
	 */
	private static class StubCodeMemento {

		/**
		 * Returned by lookups that must not create a state; find never stores it in the map, so
		 * its getters always yield "", 0 and (0,0).
		 */
		private static final ViewState DEFAULT_STATE = new ViewState();

		private static final String MEMENTO_ID = "stubCodeMemento";

		private static final String MEMENTO_KEY_PROVIDER = "provider";
		private static final String MEMENTO_KEY_FUNCTION = "function";
		private static final String MEMENTO_KEY_TABINDEX = "tabIndex";
		private static final String MEMENTO_KEY_SELECTION_START = "selectionStart";
		private static final String MEMENTO_KEY_SELECTION_END = "selectionEnd";

		private final Map<String, ViewState> states = new StubCodeMap<String, ViewState>(10);

		public StubCodeMemento() {
			// Nothing to do.
		}

		public IDBFunction getFunction(TDBStubCodeProvider provider) {
			// Resolves the saved name against the provider's current functions and returns null
			// when no function with that name exists.
			final String functionName = find(provider, false).getFunctionName();

			for (final IDBFunction function : provider.getFunctionList()) {
				if (function.getName().equals(functionName)) {
					return function;
				}
			}

			return null;
		}

		public int getTabIndex(TDBStubCodeProvider provider) {
			return find(provider, false).getTabIndex();
		}

		public Point getTextSelection(TDBStubCodeProvider provider) {
			return find(provider, false).getTextSelection();
		}

		public void setFunction(TDBStubCodeProvider provider, IDBFunction function) {
			find(provider, true).setFunctionName((function == null) ? null : function.getName());
		}

		public void setTabIndex(TDBStubCodeProvider provider, int tabIndex) {
			find(provider, true).setTabIndex(tabIndex);
		}

		public void setTextSelection(TDBStubCodeProvider provider, Point textSelection) {
			// A missing text selection is stored as (0,0), so getTextSelection never returns null
			// for stored states.
			find(provider, true).setTextSelection((textSelection == null) ? new Point(0, 0) : textSelection);
		}

		public void load(IMemento source) {
			if (source == null) {
				return;
			}

			// Missing attributes default to "" and 0. Loaded states pass through the ten-entry cap
			// like any other insertion.
			for (final IMemento item : source.getChildren(MEMENTO_ID)) {
				final String key = getStringValue(item, MEMENTO_KEY_PROVIDER);
				final String functionName = getStringValue(item, MEMENTO_KEY_FUNCTION);
				final int tabIndex = getIntValue(item, MEMENTO_KEY_TABINDEX);
				final int selectionStart = getIntValue(item, MEMENTO_KEY_SELECTION_START);
				final int selectionEnd = getIntValue(item, MEMENTO_KEY_SELECTION_END);
				final Point textSelection = new Point(selectionStart, selectionEnd);

				final ViewState state = new ViewState();
				state.setFunctionName(functionName);
				state.setTabIndex(tabIndex);
				state.setTextSelection(textSelection);

				states.put(key, state);
			}
		}

		public void save(IMemento dest) {
			if (dest == null) {
				return;
			}

			// Iterates in insertion order, so states are written, and later reloaded, in the order
			// that decides eviction.
			for (final Map.Entry<String, ViewState> entry : states.entrySet()) {
				final IMemento child = dest.createChild(MEMENTO_ID);
				final String key = entry.getKey();
				final ViewState state = entry.getValue();

				child.putString(MEMENTO_KEY_PROVIDER, key);
				child.putString(MEMENTO_KEY_FUNCTION, state.getFunctionName());
				child.putInteger(MEMENTO_KEY_TABINDEX, state.getTabIndex());

				final Point textSelection = state.getTextSelection();
				child.putInteger(MEMENTO_KEY_SELECTION_START, textSelection.x);
				child.putInteger(MEMENTO_KEY_SELECTION_END, textSelection.y);
			}
		}

		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();

			builder.append(getClass().getSimpleName());
			builder.append(" { ");

			for (final Map.Entry<String, ViewState> entry : states.entrySet()) {
				builder.append("\n  ");
				builder.append(entry.getKey());
				builder.append(" = ");
				builder.append(entry.getValue());
			}

			builder.append(" }");

			return builder.toString();
		}

		/**
		 * With create true, a state is inserted only when the key is absent, so reusing a provider
		 * does not move it. Example: with states A..J inserted in that order, touching A again
		 * still lets an eleventh provider K evict A.
		 */
		private ViewState find(TDBStubCodeProvider provider, boolean create) {
			final String key = getIdentifier(provider);

			ViewState state = states.get(key);
			if (state == null) {
				if (create) {
					state = new ViewState();
					states.put(key, state);
				} else {
					state = DEFAULT_STATE;
				}
			}

			return state;
		}

		private static String getStringValue(IMemento memento, String key) {
			if ((memento == null) || (key == null)) {
				return "";
			}

			final String value = memento.getString(key);
			if (value == null) {
				return "";
			}

			return value;
		}

		private static int getIntValue(IMemento memento, String key) {
			if ((memento == null) || (key == null)) {
				return 0;
			}

			final Integer value = memento.getInteger(key);
			if (value == null) {
				return 0;
			}

			return value.intValue();
		}

		/**
		 * Produces "module#testObject#item". Example: module m, test object f, test step 3 of case
		 * 2 gives "m#f#2.3"; test case 2 gives "m#f#2". Null parts become empty strings, and a
		 * null provider gives "".
		 */
		private static String getIdentifier(TDBStubCodeProvider provider) {
			if (provider == null) {
				return "";
			}

			return String.format("%s#%s#%s",
								getIdentifier(provider.getModule()),
								getIdentifier(provider.getTestObject()),
								getIdentifier(provider.getTestItem()));
		}

		private static String getIdentifier(Module module) {
			if (module == null) {
				return "";
			}

			return module.getName();
		}

		private static String getIdentifier(TestObject testObject) {
			if (testObject == null) {
				return "";
			}

			return testObject.getName();
		}

		/**
		 * A test case yields its number and a test step "case.step"; any other item, or null,
		 * yields "".
		 */
		private static String getIdentifier(TestItem<?> item) {
			if (item instanceof TestCase) {
				final TestCase testCase = (TestCase) item;
				return String.valueOf(testCase.getTestCaseNumber());
			} else if (item instanceof TestStep) {
				final TestStep testStep = (TestStep) item;
				return String.format("%d.%d", testStep.getTestCaseNumber(), testStep.getTestStepNumber());
			}

			return "";
		}

		/**
		 * A map that keeps only a predefined number of entries.
		 * <p>
		 * Whenever an entry is added and the map holds more entries than the configured maximum,
		 * the eldest inserted entry is removed.
		 * </p>
		 */
		private static class StubCodeMap<K, V> extends LinkedHashMap<K, V> {

			/**
			 * Clamped to at least 1 by the constructor.
			 */
			private final int maxEntries;

			/**
			 * Create a new map to keep only a predefined number of entries.
			 *
			 * @param maxEntries
			 *            The maximum number of allowed map entries.
			 */
			public StubCodeMap(int maxEntries) {
				super();

				if (maxEntries < 1) {
					this.maxEntries = 1;
				} else {
					this.maxEntries = maxEntries;
				}
			}

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				if (size() > maxEntries) {
					return true;
				}

				return false;
			}

		}

		/**
		 * Represents the view state of the
		 * {@link com.obbebex.tessy.views.usercode.views.StubfunctionsView}.
		 * <p>
		 * For the stub code view we need to remember the selected function, the active tab, and the
		 * selected text of the active tab.
		 * </p>
		 */
		private static class ViewState {

			/**
			 * Null means no function; getFunctionName turns it into "", which save then writes
			 * out.
			 */
			private String functionName = null;
			private int tabIndex = 0;
			/**
			 * The text selection as start/end offsets, (0,0) until set.
			 */
			private Point textSelection = new Point(0, 0);

			/** Creates a new default view state object. */
			public ViewState() {
				super();
			}

			public String getFunctionName() {
				return (this.functionName == null) ? "" : this.functionName;
			}

			public int getTabIndex() {
				return this.tabIndex;
			}

			public Point getTextSelection() {
				return this.textSelection;
			}

			public void setFunctionName(String functionName) {
				this.functionName = functionName;
			}

			public void setTabIndex(int tabIndex) {
				this.tabIndex = tabIndex;
			}

			public void setTextSelection(Point textSelection) {
				this.textSelection = textSelection;
			}

			@Override
			public String toString() {
				final StringBuilder builder = new StringBuilder();

				builder.append("[ ");
				builder.append("function: ");
				builder.append((functionName == null) || functionName.isEmpty() ? "none" : functionName);
				builder.append(", tabIndex: ");
				builder.append(tabIndex);
				builder.append(", textSelection: ");
				builder.append(textSelection.x);
				builder.append('/');
				builder.append(textSelection.y);
				builder.append(" ]");

				return builder.toString();
			}

		}
	}

}
