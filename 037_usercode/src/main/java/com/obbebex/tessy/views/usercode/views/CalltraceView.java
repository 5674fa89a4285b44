/*
 * Edits the expected call trace of a test step. A left table holds the ordered expected calls with
 * their counts, and a right table lists the traceable functions; arrow buttons, double click, drag
 * and drop, cell editing and command handlers move entries between them. The expected table's
 * input is the live currentExpectedCalltrace list of the current CalltraceEntry, so each edit
 * mutates that list in place, usually normalizes it with updateInput, records an undoable
 * CalltraceOperation from before and after copies, and refreshes. Count -1 marks an
 * ignore-calltrace entry and count 0 a no-call-expected entry, while UnexpectedCall rows show
 * surplus actual calls for display only.
 */
package com.obbebex.tessy.views.usercode.views;

import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestExecutionState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.tdb.api.TDBCalltraceEntry;
import com.obbebex.tessy.tdb.api.TDBCalltraceProvider;
import com.obbebex.tessy.tdb.api.TDBUsercodeProvider;
import com.obbebex.tessy.ui.undo.api.TessyOperation;
import com.obbebex.tessy.ui.undo.api.TessyOperationService;
import com.obbebex.tessy.views.usercode.UsercodeDescriptor.Type;
import com.obbebex.ui.commons.ColorDescriptor;
import com.obbebex.ui.commons.UI;
import com.obbebex.ui.icons.common.Icon;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.menus.IMenuService;
import org.eclipse.ui.progress.IProgressService;

/**
 * Implements the AbstractUsercodeView hooks for the CALLTRACE usercode type and keeps the per-step
 * editing state in CalltraceEntry.
 */
public class CalltraceView extends AbstractUsercodeView<TDBCalltraceProvider, CalltraceView.CalltraceEntry> {

	/**
	 * Shows the expected trace. Its input is the same list object as the current entry's
	 * currentExpectedCalltrace, and getExpectedCalltrace reads that list back from here.
	 */
	private TableViewer expectedViewer;

	/**
	 * Shows the traceable functions; its content provider sorts the input list itself by function
	 * name.
	 */
	private TableViewer availableViewer;

	/**
	 * The four arrows are enabled only by updateControls: up and down reorder one expected row,
	 * left adds the available selection, right decrements or removes the expected selection.
	 */
	private ToolItem arrowUp;

	private ToolItem arrowLeft;

	private ToolItem arrowRight;

	private ToolItem arrowDown;


	/**
	 * Builds a three-column grid of the expected section, a narrow vertical arrow toolbar and the
	 * available section. Both tables allow multi-selection and share one drag-and-drop listener,
	 * and both viewers report selection changes to a CalltraceSelectionListener, so arrow and
	 * handler enablement follow the selection.
	 */
	@Override
	protected void createControls(final IMenuService menuService, final FormToolkit toolkit, final Composite parent) {
		final Composite top = toolkit.createComposite(parent);
		top.setLayout(new GridLayout(3, false));
		top.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// expected calls table
		final Section expectedSection = toolkit.createSection(top, Section.TITLE_BAR | Section.EXPANDED);
		expectedSection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		expectedSection.setText("Expected Calls");

		final Table expectedTable = toolkit.createTable(expectedSection, SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		expectedTable.setHeaderVisible(true);

		expectedSection.setClient(expectedTable);

		final ToolBarManager expectedToolbar = new ToolBarManager(SWT.FLAT);
		// The expected section's toolbar contributions come from the menu service under this
		// location id.
		menuService.populateContributionManager(expectedToolbar, "toolbar:com.obbebex.tessy.uce.parts.calltrace.expected");
		expectedToolbar.createControl(expectedSection);
		expectedSection.setTextClient(expectedToolbar.getControl());

		expectedViewer = new TableViewer(expectedTable);
		// false keeps the expected order as stored; a sorting provider would reorder the trace
		// itself, because it sorts its input list in place.
		expectedViewer.setContentProvider(new CalltraceContentProvider(false));

		final TableColumn functionsColumn = new TableColumn(expectedTable, SWT.NONE);
		functionsColumn.setText("Function");
		functionsColumn.setWidth(200);
		functionsColumn.setMoveable(false);
		functionsColumn.setResizable(true);

		final TableViewerColumn functionsViewerColumn = new TableViewerColumn(expectedViewer, functionsColumn);
		functionsViewerColumn.setLabelProvider(new CalltraceFunctionsLabelProvider());

		final TableColumn callCountColumn = new TableColumn(expectedTable, SWT.NONE);
		callCountColumn.setText("Calls");
		callCountColumn.setWidth(50);
		callCountColumn.setMoveable(false);
		callCountColumn.setResizable(true);

		final TableViewerColumn callCountViewerColumn = new TableViewerColumn(expectedViewer, callCountColumn);
		callCountViewerColumn.setLabelProvider(new CalltraceCallCountLabelProvider());
		// Only the Calls column is editable; the editing support reopens its editor on column
		// index 1, which is this column.
		callCountViewerColumn.setEditingSupport(new CalltraceCallCountEditingSupport(expectedViewer));

		expectedViewer.addSelectionChangedListener(new CalltraceSelectionListener());
		// Tooltip support activates the label provider's getToolTipText, which shows the actual
		// call for a failed row; the available table does not enable it.
		ColumnViewerToolTipSupport.enableFor(expectedViewer);

		// arrow buttons
		final Composite arrowComposite = toolkit.createComposite(top);
		arrowComposite.setLayout(new GridLayout());
		arrowComposite.setLayoutData(new GridData());

		// SWT.VERTICAL stacks the four arrows in one column, and the background is copied from the
		// composite so the toolbar matches it.
		final ToolBar toolbar = new ToolBar(arrowComposite, SWT.FLAT | SWT.VERTICAL);
		toolbar.setBackground(arrowComposite.getBackground());

		arrowUp = new ToolItem(toolbar, SWT.NONE);
		arrowUp.setImage(Icon.ARROW_UP.getImage());
		arrowUp.setDisabledImage(Icon.ARROW_UP_DISABLED.getImage());
		arrowUp.addSelectionListener(new ArrowUpSelectionListener());

		arrowLeft = new ToolItem(toolbar, SWT.NONE);
		arrowLeft.setImage(Icon.ARROW_LEFT.getImage());
		arrowLeft.setDisabledImage(Icon.ARROW_LEFT_DISABLED.getImage());
		arrowLeft.addSelectionListener(new ArrowLeftSelectionListener());

		arrowRight = new ToolItem(toolbar, SWT.NONE);
		arrowRight.setImage(Icon.ARROW_RIGHT.getImage());
		arrowRight.setDisabledImage(Icon.ARROW_RIGHT_DISABLED.getImage());
		arrowRight.addSelectionListener(new ArrowRightSelectionListener());

		arrowDown = new ToolItem(toolbar, SWT.NONE);
		arrowDown.setImage(Icon.ARROW_DOWN.getImage());
		arrowDown.setDisabledImage(Icon.ARROW_DOWN_DISABLED.getImage());
		arrowDown.addSelectionListener(new ArrowDownSelectionListener());

		// available functions table
		final Section availableSection = toolkit.createSection(top, Section.TITLE_BAR | Section.EXPANDED);
		availableSection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		availableSection.setText("Available Functions");

		final Table availableTable = toolkit.createTable(availableSection, SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		availableTable.setHeaderVisible(true);

		availableSection.setClient(availableTable);

		final ToolBarManager availableToolbar = new ToolBarManager(SWT.FLAT);
		menuService.populateContributionManager(availableToolbar, "toolbar:com.obbebex.tessy.uce.parts.calltrace.available");

		final ToolBar toolbarControl = availableToolbar.createControl(availableSection);
		availableSection.setTextClient(toolbarControl);
		// The available section's toolbar control is created disabled.
		toolbarControl.setEnabled(false);

		availableViewer = new TableViewer(availableTable);
		// true sorts by function name, which reorders the entry's availableFunctions list itself.
		availableViewer.setContentProvider(new CalltraceContentProvider(true));

		final TableColumn availableFunctionsColumn = new TableColumn(availableTable, SWT.NONE);
		availableFunctionsColumn.setText("Function");
		availableFunctionsColumn.setWidth(250);
		availableFunctionsColumn.setMoveable(false);
		availableFunctionsColumn.setResizable(true);

		final TableViewerColumn availableFunctionsViewerColumn = new TableViewerColumn(availableViewer, availableFunctionsColumn);
		availableFunctionsViewerColumn.setLabelProvider(new CalltraceFunctionsLabelProvider());

		availableViewer.addSelectionChangedListener(new CalltraceSelectionListener());
		// Default selection (double click or Enter) adds the selected functions. Gaining focus
		// clears the expected selection, so a following add appends at the end unless an expected
		// row is selected again.
		availableTable.addSelectionListener(new AvailableFunctionsSelectionListener());
		availableTable.addFocusListener(new AvailableFunctionsFocusListener());

		// drag and drop
		final Transfer[] transferTypes = new Transfer[] {TextTransfer.getInstance()};

		final DragSource availableSource = new DragSource(availableTable, DND.DROP_MOVE);
		availableSource.setTransfer(transferTypes);

		final DragSource expectedSource = new DragSource(expectedTable, DND.DROP_MOVE);
		expectedSource.setTransfer(transferTypes);

		final DropTarget availableTarget = new DropTarget(availableTable, DND.DROP_MOVE);
		availableTarget.setTransfer(transferTypes);

		final DropTarget expectedTarget = new DropTarget(expectedTable, DND.DROP_MOVE);
		expectedTarget.setTransfer(transferTypes);

		// One listener serves both tables as source and target, which lets dragStart record the
		// entries and drop read them back.
		final CalltraceDragDropListener listener = new CalltraceDragDropListener();
		availableSource.addDragListener(listener);
		expectedSource.addDragListener(listener);
		availableTarget.addDropListener(listener);
		expectedTarget.addDropListener(listener);
	}

	@Override
	protected String getToolbarId() {
		return "toolbar:com.obbebex.tessy.uce.parts.calltrace.header";
	}

	@Override
	protected Set<Type> getSupportedTypes() {
		// Only CALLTRACE is handled; doGetModified and doGetVisible throw IllegalArgumentException
		// for any other type.
		return EnumSet.of(Type.CALLTRACE);
	}

	/**
	 * Recomputes the four arrow states from the current selections; with no object all four stay
	 * disabled. Up and down need exactly one selected expected row, no selected UnexpectedCall and
	 * at least two rows, and down is also refused when the next row is an UnexpectedCall. Right
	 * needs a selection with no special entry. Left accepts any normal selection, or a single
	 * special entry unless the trace already is that same special kind.
	 */
	@Override
	protected void updateControls() {
		boolean enableArrowUp = false;
		boolean enableArrowLeft = false;
		boolean enableArrowRight = false;
		boolean enableArrowDown = false;

		if (getObject() != null) {
			final List<TDBCalltraceEntry> expectedCalltrace = getExpectedCalltrace();
			final List<TDBCalltraceEntry> expectedSelection = UI.getSelectedElements(expectedViewer.getSelection(), TDBCalltraceEntry.class);
			final List<TDBCalltraceEntry> availableSelection = UI.getSelectedElements(availableViewer.getSelection(), TDBCalltraceEntry.class);
			final List<UnexpectedCall> unexpectedCallsSelection = UI.getSelectedElements(expectedViewer.getSelection(), UnexpectedCall.class, false);

			// Example: with three rows and the middle one selected, index is 1, so up is enabled
			// and down is enabled unless row 2 is an UnexpectedCall.
			if (unexpectedCallsSelection.isEmpty() && expectedSelection.size() == 1 && expectedCalltrace.size() > 1) {
				final TDBCalltraceEntry entry = expectedSelection.get(0);
				final int index = expectedCalltrace.indexOf(entry);
				enableArrowUp = index > 0;

				enableArrowDown = index < expectedCalltrace.size() - 1 && //
						!(expectedCalltrace.get(index + 1) instanceof UnexpectedCall);
			}

			if (unexpectedCallsSelection.isEmpty() && !expectedSelection.isEmpty()) {
				enableArrowRight = !isIgnoreCalltrace(expectedSelection) && !isNoCallExpected(expectedSelection);
			}

			if (!availableSelection.isEmpty()) {
				if (!isIgnoreCalltrace(availableSelection) && !isNoCallExpected(availableSelection)) {
					enableArrowLeft = true;
				} else if (availableSelection.size() == 1) {
					// Example: a trace holding only the ignore entry and a selected ignore entry
					// make both operands of the first clause false, so left stays disabled;
					// selecting the no-call entry instead enables it.
					enableArrowLeft = (!isIgnoreCalltrace(expectedCalltrace) || !isIgnoreCalltrace(availableSelection))
							&& (!isNoCallExpected(expectedCalltrace) || !isNoCallExpected(availableSelection));
				}
			}
		}

		arrowUp.setEnabled(enableArrowUp);
		arrowLeft.setEnabled(enableArrowLeft);
		arrowRight.setEnabled(enableArrowRight);
		arrowDown.setEnabled(enableArrowDown);
	}

	/**
	 * A null entry gives both tables immutable empty lists and disables them. Otherwise the
	 * viewers receive the entry's own lists, not copies, which is what lets the edit methods
	 * change the entry through getExpectedCalltrace.
	 */
	@Override
	protected void doSetInput(final CalltraceEntry entry) {

		boolean enableExpected = false;
		boolean enableAvailable = false;
		List<TDBCalltraceEntry> expectedCalltrace = Collections.emptyList();
		List<TDBCalltraceEntry> availableFunctions = Collections.emptyList();

		if (entry != null) {
			enableExpected = true;
			enableAvailable = true;

			expectedCalltrace = entry.getCurrentExpectedCalltrace();
			availableFunctions = entry.getAvailableFunctions();
		}

		expectedViewer.getControl().setEnabled(enableExpected);
		availableViewer.getControl().setEnabled(enableAvailable);
		expectedViewer.setInput(expectedCalltrace);
		availableViewer.setInput(availableFunctions);
	}

	@Override
	protected Class<TDBCalltraceProvider> getProviderClass() {
		return TDBCalltraceProvider.class;
	}

	@Override
	protected CalltraceEntry createUsercodeEntry(final TDBUsercodeProvider usercodeProvider, final TDBCalltraceProvider provider) {
		return new CalltraceEntry(usercodeProvider, provider);
	}

	@Override
	protected String getViewTitle() {
		return "Call Trace";
	}

	@Override
	protected HandlerActivationManager createHandlerActivationManager() {
		return new CalltraceHandlerActivationManager();
	}

	/**
	 * Compares current and initial lists entry by entry, by function reference and count. Unlike
	 * CalltraceEntry.doGetModified, this version keeps UnexpectedCall rows in both lists.
	 */
	@Override
	protected boolean doGetModified(final CalltraceEntry entry, final Type type) {
		if (type == Type.CALLTRACE) {
			return !areEqual(entry.getCurrentExpectedCalltrace(), entry.getInitialExpectedCalltrace());
		} else {
			throw new IllegalArgumentException("Unsupported type: " + type);
		}
	}

	@Override
	protected boolean doGetVisible(final CalltraceEntry entry, final Type type) {
		// One ignore entry anywhere in the current trace is enough to make the type not visible.
		if (type == Type.CALLTRACE) {
			// visible if the expected calltrace is not an ignore calltrace
			return !isIgnoreCalltrace(entry.getCurrentExpectedCalltrace());
		} else {
			throw new IllegalArgumentException("Unsupported type: " + type);
		}
	}

	/**
	 * Flattens the object's test cases into their test steps in case order; items in the test case
	 * list that are not TestCase instances contribute nothing.
	 */
	@Override
	protected List<TestItem<?>> doCreateTestItemList(final TestObject testObject) {
		final List<TestItem<?>> result = new ArrayList<TestItem<?>>();

		for (final TestItem<?> testItem : testObject.getTestCaseList()) {
			if (testItem instanceof TestCase) {
				final TestCase testCase = (TestCase) testItem;
				result.addAll(testCase.getTestStepList());
			}
		}

		return result;
	}

	@Override
	protected String getUndoTag() {
		// Also the first of the two tags every CalltraceOperation is registered with.
		return "calltrace";
	}

	@Override
	protected String getContextId() {
		return "com.obbebex.tessy.views.usercode.calltrace-context";
	}

	@Override
	protected String getInfoMessage() {
		return "Select a test step to edit its call trace";
	}

	/**
	 * Moves one position toward the start. For the first row the index becomes -1, which setIndex
	 * rejects.
	 */
	private void moveUp(final TDBCalltraceEntry entry) {
		setIndex(entry, getExpectedCalltrace().indexOf(entry) - 1);
	}

	/**
	 * Moves one position toward the end. For the last row the index equals the size, which
	 * setIndex rejects; an entry missing from the list gives index 0 here, but setIndex also
	 * checks containment.
	 */
	private void moveDown(final TDBCalltraceEntry entry) {
		setIndex(entry, getExpectedCalltrace().indexOf(entry) + 1);
	}

	/**
	 * Moves entry to index, where index is a position in the list as it stands before the move. It
	 * rejects null, unknown entries, lists under two rows, out-of-range indexes and moves to the
	 * same place. A row counted once is removed and reinserted; a row with a larger count has only
	 * one call split off as a clone, and the original keeps the rest. The snapshots taken before
	 * and after the edit feed the undo operation.
	 */
	private void setIndex(TDBCalltraceEntry entry, int index) {
		final List<TDBCalltraceEntry> expectedCalltrace = getExpectedCalltrace();
		if (entry == null || index < 0 || !expectedCalltrace.contains(entry)) {
			return;
		}

		final int size = expectedCalltrace.size();
		if (size < 2 || index >= size) {
			return;
		}

		final int oldIndex = expectedCalltrace.indexOf(entry);
		if (oldIndex == index) {
			return;
		}

		final List<TDBCalltraceEntry> oldCalltrace = copy(expectedCalltrace);

		final int count = entry.getCount();
		// Example: moving b(3) down in [a, b(3), c] gives oldIndex 1 and index 2. b keeps 2 calls
		// in place, and the clone goes to index 3, after c, because the original was not removed
		// and later rows keep their positions.
		if (count > 1) {
			entry.setCount(count - 1);
			entry = entry.clone();

			if (index > oldIndex) {
				index++;
			}
		} else {
			// Removing first shifts later rows down by one, so the requested index already names
			// the right slot: moving b down in [a, b, c] gives [a, c] and then [a, c, b].
			expectedCalltrace.remove(entry);
		}

		// clone() gives the split-off call a count of 1 whatever the original's count.
		expectedCalltrace.add(index, entry);

		// Normalizing can merge the moved row with a neighbour whose getFunction returns the same
		// object.
		updateInput();

		final List<TDBCalltraceEntry> newCalltrace = copy(expectedCalltrace);
		addOperation(oldCalltrace, newCalltrace);

		update();
		expectedViewer.refresh();
		// The selection follows the moved row, which after a split is the single-call clone, so
		// further clicks move that clone whole.
		expectedViewer.setSelection(new StructuredSelection(entry));
		expectedViewer.reveal(entry);
	}

	/**
	 * Puts the live expected list into canonical form. It strips every UnexpectedCall, merges
	 * adjacent rows whose getFunction returns the same object by summing their counts, and then
	 * lets the current entry rebuild the unexpected rows against the actual trace. Stripping must
	 * come first because UnexpectedCall rows all have a null function and ignore setCount, so two
	 * adjacent ones would be merged into one with the second row lost.
	 */
	private void updateInput() {
		final List<TDBCalltraceEntry> expectedCalltrace = getExpectedCalltrace();

		// remove all unexpected calls as they cannot be part of the saved tessy calltrace
		// they are defined by tessy itself by dynamic comparing..
		ListIterator<TDBCalltraceEntry> iterator = expectedCalltrace.listIterator();
		while (iterator.hasNext()) {
			final TDBCalltraceEntry call = iterator.next();
			if (call instanceof UnexpectedCall) {
				iterator.remove();
			}
		}

		// merge consecutive entries of the same function
		TDBCalltraceEntry previousEntry = null;
		// Example: [f(1), f(2), g(1)] becomes [f(3), g(1)]. The index steps back after a removal,
		// so the row that slid into place is compared with the same previous entry.
		for (int i = 0; i < expectedCalltrace.size(); i++) {
			final TDBCalltraceEntry currentEntry = expectedCalltrace.get(i);

			if (previousEntry != null && currentEntry.getFunction() == previousEntry.getFunction()) {
				previousEntry.setCount(previousEntry.getCount() + currentEntry.getCount());

				expectedCalltrace.remove(currentEntry);
				i--;
			} else {
				previousEntry = currentEntry;
			}
		}

		getCurrentUsercodeEntry().updateUnexpectedCalls();
	}

	/**
	 * Inserts copies of entries before targetEntry, or appends them when targetEntry is null or
	 * not in the trace. With move set, the original entries are then removed, which is how drag
	 * and drop reorders rows inside the expected table. A special entry anywhere in entries
	 * replaces the whole trace with the provider's special entry instead, and ignore is checked
	 * before no-call.
	 */
	private void addCalltrace(final List<TDBCalltraceEntry> entries, final TDBCalltraceEntry targetEntry, final boolean move) {
		if (entries.isEmpty()) {
			return;
		}

		if (isIgnoreCalltrace(entries)) {
			setIgnoreCalltrace();
			return;
		}

		if (isNoCallExpected(entries)) {
			setNoCallExpected();
			return;
		}

		final List<TDBCalltraceEntry> expectedCalltrace = getExpectedCalltrace();
		final List<TDBCalltraceEntry> oldCalltrace = copy(expectedCalltrace);

		// clear a special expected entry
		if (isIgnoreCalltrace(expectedCalltrace) || isNoCallExpected(expectedCalltrace)) {
			// A normal call added to a trace that holds a special entry replaces it, so this path
			// never leaves a special entry next to normal calls.
			expectedCalltrace.clear();
		}

		// copy the entries so that the final result does not contain any reference to the available functions
		final List<TDBCalltraceEntry> copy = new ArrayList<TDBCalltraceEntry>(entries.size());
		for (final TDBCalltraceEntry entry : entries) {
			copy.add(copy(entry));
		}

		// The index is looked up before the originals are removed, so a move still finds
		// targetEntry even when it is one of the dragged rows.
		final int index = expectedCalltrace.indexOf(targetEntry);
		if (index >= 0 && index < expectedCalltrace.size()) {
			expectedCalltrace.addAll(index, copy);
		} else {
			expectedCalltrace.addAll(copy);
		}

		if (move) {
			expectedCalltrace.removeAll(entries);
		}

		updateInput();

		final List<TDBCalltraceEntry> newCalltrace = copy(expectedCalltrace);
		addOperation(oldCalltrace, newCalltrace);

		update();
		dispatchEvent(Type.CALLTRACE);
		expectedViewer.refresh();
	}

	/**
	 * Replaces the whole trace with a copy of the provider's no-call-expected entry.
	 */
	private void setNoCallExpected() {
		setExpectedCalltrace(getCurrentUsercodeEntry().getProvider().getNoCallExpected());
	}

	/**
	 * Replaces the whole trace with a copy of the provider's ignore-calltrace entry.
	 */
	private void setIgnoreCalltrace() {
		setExpectedCalltrace(getCurrentUsercodeEntry().getProvider().getIgnoreCallTrace());
	}

	/**
	 * Makes a copy of entry the only row of the trace and records the change for undo. updateInput
	 * is not called here, since a single row has nothing to merge.
	 */
	private void setExpectedCalltrace(final TDBCalltraceEntry entry) {
		final List<TDBCalltraceEntry> expectedCalltrace = getExpectedCalltrace();
		final List<TDBCalltraceEntry> oldCalltrace = copy(expectedCalltrace);

		expectedCalltrace.clear();

		final TDBCalltraceEntry copy = copy(entry);
		expectedCalltrace.add(copy);

		final List<TDBCalltraceEntry> newCalltrace = copy(expectedCalltrace);
		addOperation(oldCalltrace, newCalltrace);

		update();
		dispatchEvent(Type.CALLTRACE);
		expectedViewer.refresh();
	}

	/**
	 * Replaces the expected trace, UnexpectedCall rows included, with copies of the actual entries
	 * so later edits do not change the provider's actual trace; an empty or missing actual trace
	 * leaves everything as it was.
	 */
	private void setActualToExpected() {
		final List<TDBCalltraceEntry> actualCalltrace = getActualCalltrace();
		if (actualCalltrace.isEmpty()) {
			return;
		}

		final List<TDBCalltraceEntry> expectedCalltrace = getExpectedCalltrace();
		final List<TDBCalltraceEntry> oldCalltrace = copy(expectedCalltrace);

		expectedCalltrace.clear();

		for (final TDBCalltraceEntry entry : actualCalltrace) {
			expectedCalltrace.add(copy(entry));
		}

		final List<TDBCalltraceEntry> newCalltrace = copy(expectedCalltrace);
		addOperation(oldCalltrace, newCalltrace);

		update();
		dispatchEvent(Type.CALLTRACE);
		expectedViewer.refresh();
	}

	/**
	 * Removes every selected expected row in one step. A trace left empty gets the provider's
	 * no-call-expected entry, added as returned rather than copied. updateInput then merges calls
	 * that became neighbours: deleting g from [f(1), g(1), f(2)] leaves [f(3)].
	 */
	private void deleteSelectedCalltrace() {
		final List<TDBCalltraceEntry> selection = UI.getSelectedElements(expectedViewer.getSelection(), TDBCalltraceEntry.class);
		if (selection.isEmpty()) {
			return;
		}

		final List<TDBCalltraceEntry> expectedCalltrace = getExpectedCalltrace();
		final List<TDBCalltraceEntry> oldCalltrace = copy(expectedCalltrace);

		expectedCalltrace.removeAll(selection);

		if (expectedCalltrace.isEmpty()) {
			expectedCalltrace.add(getCurrentUsercodeEntry().getProvider().getNoCallExpected());
		}

		updateInput();

		final List<TDBCalltraceEntry> newCalltrace = copy(expectedCalltrace);
		addOperation(oldCalltrace, newCalltrace);

		update();
		dispatchEvent(Type.CALLTRACE);
		expectedViewer.refresh();
	}

	/**
	 * Changes one row's count in place and repaints only that row. Callers pass positive counts:
	 * the validator accepts only values above zero, and the right arrow passes a count of at least
	 * 1.
	 */
	private void setCallCount(final TDBCalltraceEntry entry, final int callCount) {
		final List<TDBCalltraceEntry> expectedCalltrace = getExpectedCalltrace();
		final List<TDBCalltraceEntry> oldCalltrace = copy(expectedCalltrace);

		entry.setCount(callCount);

		final List<TDBCalltraceEntry> newCalltrace = copy(expectedCalltrace);
		addOperation(oldCalltrace, newCalltrace);

		update();
		dispatchEvent(Type.CALLTRACE);
		expectedViewer.update(entry, null);
	}

	/**
	 * Returns the viewer's input rather than a copy. After doSetInput this is the current entry's
	 * live list, or an immutable empty list when there is no entry.
	 */
	@SuppressWarnings("unchecked")
	private List<TDBCalltraceEntry> getExpectedCalltrace() {
		return (List<TDBCalltraceEntry>) expectedViewer.getInput();
	}

	/**
	 * Never returns null: a missing entry and a null provider result both give an empty list.
	 */
	private List<TDBCalltraceEntry> getActualCalltrace() {
		final CalltraceEntry entry = getCurrentUsercodeEntry();
		if (entry == null) {
			return Collections.emptyList();
		}

		final List<TDBCalltraceEntry> actualCalltrace = entry.getProvider().getActualCalltrace();
		if (actualCalltrace == null) {
			return Collections.emptyList();
		}

		return actualCalltrace;
	}

	/**
	 * Registers the operation under both the view's undo tag and the current object's tag.
	 */
	private void addOperation(final List<TDBCalltraceEntry> oldCalltrace, final List<TDBCalltraceEntry> newCalltrace) {
		final TessyOperationService operationService = getOperationService();
		final TessyOperation operation = new CalltraceOperation(oldCalltrace, newCalltrace);

		operationService.add(operation, new String[] {getUndoTag(), getUndoTag(getObject())});
	}

	/**
	 * Count 0 marks a no-call-expected entry; one such entry anywhere makes the whole list count
	 * as no-call.
	 */
	private static boolean isNoCallExpected(final List<TDBCalltraceEntry> entries) {
		for (final TDBCalltraceEntry entry : entries) {
			if (entry.getCount() == 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns a three-way verdict for one expected row, where null means there is nothing to
	 * judge. Null covers ignore entries, items without call trace data, objects not evaluated or
	 * marked obsolete, an empty actual trace, and rows not in the list. Otherwise the row is
	 * compared with the actual entry at the same position by function reference and count, and a
	 * row past the end of the actual trace is false. Example: expected [f(2), g(1)] against actual
	 * [f(2), h(1)] gives true for f and false for g.
	 */
	private Boolean getResult(final TDBCalltraceEntry entry) {
		if (entry.getCount() == -1) {
			return null;
		}

		final CalltraceEntry usercodeEntry = getCurrentUsercodeEntry();
		if (usercodeEntry == null) {
			return null;
		}

		final Object object = usercodeEntry.getObject();
		if (!(object instanceof TestItem<?>)) {
			return null;
		}

		final TestItem<?> testItem = (TestItem<?>) object;
		if (!testItem.getTestDataState().contains(TestDataState.CALLTRACE)) {
			return null;
		}

		final TestObject testObject = testItem.getTestObject();
		if (!testObject.getTestExceutionState().contains(TestExecutionState.TEST_EVALUATED)) {
			return null;
		}
		if (testObject.getTestDataState().contains(TestDataState.OBSOLETE)) {
			return null;
		}

		final List<TDBCalltraceEntry> actualCalltrace = getActualCalltrace();
		if (actualCalltrace.isEmpty()) {
			return null;
		}

		final List<TDBCalltraceEntry> expectedCalltrace = getCurrentUsercodeEntry().getCurrentExpectedCalltrace();

		final int index = expectedCalltrace.indexOf(entry);
		if (index == -1) {
			return null;
		}

		if (index >= actualCalltrace.size()) {
			return false;
		}

		final TDBCalltraceEntry actualEntry = actualCalltrace.get(index);
		if (entry.getFunction() == actualEntry.getFunction() && entry.getCount() == actualEntry.getCount()) {
			return true;
		}

		return false;
	}

	/**
	 * Count -1 marks the ignore-calltrace entry, and as with isNoCallExpected one match anywhere
	 * is enough.
	 */
	private static boolean isIgnoreCalltrace(final List<TDBCalltraceEntry> entries) {
		for (final TDBCalltraceEntry entry : entries) {
			if (entry.getCount() == -1) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Two nulls are equal. Otherwise the function must be the same object and the counts equal, so
	 * two UnexpectedCall rows with equal counts compare equal whatever their names, because both
	 * report a null function.
	 */
	private static boolean areEqual(final TDBCalltraceEntry entry1, final TDBCalltraceEntry entry2) {
		if (entry1 == null && entry2 == null) {
			return true;
		}
		if (entry1 == null || entry2 == null) {
			return false;
		}

		if (entry1.getFunction() != entry2.getFunction()) {
			return false;
		}

		if (entry1.getCount() != entry2.getCount()) {
			return false;
		}

		return true;
	}

	/**
	 * Order matters: two lists are equal only with the same length and pairwise equal entries.
	 */
	private static boolean areEqual(final List<TDBCalltraceEntry> entries1, final List<TDBCalltraceEntry> entries2) {
		if (entries1.size() != entries2.size()) {
			return false;
		}

		for (int i = 0; i < entries1.size(); i++) {
			final TDBCalltraceEntry entry1 = entries1.get(i);
			final TDBCalltraceEntry entry2 = entries2.get(i);

			if (!areEqual(entry1, entry2)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The count is restored after clone because clone gives count 1. Without this step a no-call
	 * entry (0) or an ignore entry (-1) would turn into an ordinary single call.
	 */
	private static TDBCalltraceEntry copy(final TDBCalltraceEntry entry) {
		final TDBCalltraceEntry clone = entry.clone();
		clone.setCount(entry.getCount());
		return clone;
	}

	/**
	 * Copies each entry, so undo snapshots stay unaffected by later in-place edits such as
	 * setCallCount or merging.
	 */
	private static List<TDBCalltraceEntry> copy(final List<TDBCalltraceEntry> entries) {
		final List<TDBCalltraceEntry> result = new ArrayList<TDBCalltraceEntry>(entries.size());

		for (final TDBCalltraceEntry entry : entries) {
			result.add(copy(entry));
		}

		return result;
	}

	/**
	 * Display-only row for an actual call with no expected counterpart. It cannot be changed:
	 * setCount does nothing and clone keeps name and count. It has no function object, so
	 * comparisons by function reference never match it with an entry whose function is non-null.
	 */
	private static class UnexpectedCall implements TDBCalltraceEntry {
		private final String name;
		private final int count;

		public UnexpectedCall(final String name, final int count) {
			this.name = name;
			this.count = count;
		}

		@Override
		public IDBFunction getFunction() {
			return null;
		}

		@Override
		public String getFunctionName() {
			return name;
		}

		public State getState() {
			return null;
		}

		public int getFunctionId() {
			return -1;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public void setCount(final int count) {
			// do nothing
		}

		@Override
		public TDBCalltraceEntry clone() {
			return new UnexpectedCall(name, count);
		}
	}

	/**
	 * When sorted is true and the input is an ArrayList with more than two entries, this sorts
	 * that list itself by function name before returning it, so the caller's list is reordered
	 * too. A list of exactly two keeps its order, and input that is not a collection yields null.
	 */
	private static class CalltraceContentProvider implements IStructuredContentProvider {
		private boolean sorted = false;

		public CalltraceContentProvider(final boolean sorted) {
			this.sorted = sorted;
		}

		@Override
		public void dispose() {
			// do nothing
		}

		@Override
		public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
			// do nothing
		}

		@Override
		public Object[] getElements(final Object inputElement) {
			if (inputElement instanceof Collection<?>) {
				@SuppressWarnings("unchecked")
				final Collection<TDBCalltraceEntry> collection = (Collection<TDBCalltraceEntry>) inputElement;

				if (sorted && collection instanceof ArrayList) {
					if (collection.size() > 2) {
						// Elements that are not entries compare as equal, and String.compareTo
						// makes the order case-sensitive.
						Collections.sort((ArrayList<?>) collection, new Comparator<Object>() {
							@Override
							public int compare(final Object o1, final Object o2) {
								if (o1 instanceof TDBCalltraceEntry && o2 instanceof TDBCalltraceEntry) {
									return ((TDBCalltraceEntry) o1).getFunctionName().compareTo(((TDBCalltraceEntry) o2).getFunctionName());
								}
								return 0;
							}
						});
					}
				}
				return collection.toArray();
			} else
				return null;
		}
	}

	/**
	 * Renders function names for both tables and styles each row from getResult. Failed rows are
	 * bold; colors separate matches, unexpected calls (RED) and other failures (DARK_RED), and
	 * rows without a verdict keep the defaults.
	 */
	private class CalltraceFunctionsLabelProvider extends ColumnLabelProvider {

		@Override
		public String getText(final Object element) {
			if (element instanceof TDBCalltraceEntry) {
				final TDBCalltraceEntry entry = (TDBCalltraceEntry) element;
				return entry.getFunctionName();
			}

			return null;
		}

		/**
		 * Only failed rows get text. It reads "No call" when the actual trace is too short to
		 * reach this row's position, "Unexpected call" for UnexpectedCall rows, and otherwise the
		 * function and count found at the same actual position.
		 */
		public String getToolTipText(final Object element) {
			final TDBCalltraceEntry entry = (TDBCalltraceEntry) element;

			final Boolean result = getResult(entry);
			if (result != null && !result) {
				final TDBCalltraceEntry actualEntry = getActualEntry(entry);
				if (actualEntry == null) {
					return "Actual: No call";
				} else if (entry instanceof UnexpectedCall) {
					return "Actual: Unexpected call";
				} else {
					return String.format("Actual: %s (%dx)", actualEntry.getFunctionName(), actualEntry.getCount());
				}
			}

			return null;
		}

		@Override
		public Font getFont(final Object element) {
			final TDBCalltraceEntry entry = (TDBCalltraceEntry) element;

			final Boolean result = getResult(entry);
			if (result != null && !result) {
				return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
			}

			return null;
		}

		@Override
		public Color getForeground(final Object element) {
			final TDBCalltraceEntry entry = (TDBCalltraceEntry) element;

			final Boolean result = getResult(entry);
			if (result != null) {
				if (result) {
					return ColorDescriptor.getColor(6);
				}

				if (entry instanceof UnexpectedCall) {
					return ColorDescriptor.RED.getColor();
				}

				return ColorDescriptor.DARK_RED.getColor();
			}

			return null;
		}

		/**
		 * Pairs a row with the actual entry at the same index, or null when the actual trace is
		 * empty or shorter. It is reached only after getResult returned false, which already rules
		 * out an index of -1.
		 */
		private TDBCalltraceEntry getActualEntry(final TDBCalltraceEntry entry) {
			final List<TDBCalltraceEntry> actualCalltrace = getActualCalltrace();
			if (actualCalltrace.isEmpty()) {
				return null;
			}

			final List<TDBCalltraceEntry> expectedCalltrace = getExpectedCalltrace();
			final int index = expectedCalltrace.indexOf(entry);
			if (index >= actualCalltrace.size()) {
				return null;
			}

			return actualCalltrace.get(index);
		}
	}

	/**
	 * Shows the count only when it is positive, so the cell stays blank for special entries. The
	 * styling repeats the function column's rules, so a failed row is marked in both columns.
	 */
	private class CalltraceCallCountLabelProvider extends ColumnLabelProvider {

		@Override
		public String getText(final Object element) {
			if (element instanceof TDBCalltraceEntry) {
				final int callCount = ((TDBCalltraceEntry) element).getCount();
				if (callCount > 0) {
					return String.valueOf(callCount);
				}
			}

			return null;
		}

		@Override
		public Font getFont(final Object element) {
			final TDBCalltraceEntry entry = (TDBCalltraceEntry) element;

			final Boolean result = getResult(entry);
			if (result != null && !result) {
				return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
			}

			return null;
		}

		@Override
		public Color getForeground(final Object element) {
			final TDBCalltraceEntry entry = (TDBCalltraceEntry) element;

			final Boolean result = getResult(entry);
			if (result != null) {
				if (result) {
					return ColorDescriptor.getColor(6);
				}

				if (entry instanceof UnexpectedCall) {
					return ColorDescriptor.RED.getColor();
				}

				return ColorDescriptor.DARK_RED.getColor();
			}

			return null;
		}
	}

	/**
	 * Edits the Calls column as text. The validator is not attached to the cell editor but called
	 * from setValue, so a bad value can open an error dialog and then reopen the editor.
	 */
	private class CalltraceCallCountEditingSupport extends EditingSupport {
		private final ICellEditorValidator validator = new CallCountValidator();
		private final Table table;

		public CalltraceCallCountEditingSupport(final TableViewer viewer) {
			super(viewer);

			table = viewer.getTable();
		}

		@Override
		protected CellEditor getCellEditor(final Object element) {
			return new TextCellEditor(table);
		}

		/**
		 * Only real calls with a positive count are editable, which excludes special entries and
		 * UnexpectedCall rows.
		 */
		@Override
		protected boolean canEdit(final Object element) {
			if (!(element instanceof TDBCalltraceEntry)) {
				return false;
			}
			if (element instanceof UnexpectedCall) {
				return false;
			}

			if (((TDBCalltraceEntry) element).getCount() <= 0) {
				return false;
			}

			return true;
		}

		@Override
		protected Object getValue(final Object element) {
			if (element instanceof TDBCalltraceEntry) {
				return String.valueOf(((TDBCalltraceEntry) element).getCount());
			}

			return "";
		}

		/**
		 * An empty string leaves the count unchanged. Example: "3" becomes setCallCount(entry, 3),
		 * while "0" or "-2" shows the error and reopens the editor.
		 */
		@Override
		protected void setValue(final Object element, final Object value) {
			if (element instanceof TDBCalltraceEntry) {
				final String valueString = value.toString();
				if (valueString.isEmpty()) {
					return;
				}

				final String error = validator.isValid(value);
				if (error != null) {
					MessageDialog.openError(UI.getShell(), "Set Call Count", error);

					// re-open editor
					UI.asyncExec(new Runnable() {
						@Override
						public void run() {
							getViewer().editElement(element, 1);
						}
					});

					return;
				}

				final int callCount = Integer.parseInt(value.toString());
				setCallCount((TDBCalltraceEntry) element, callCount);
			}
		}

		/**
		 * Accepts only integers above zero. Text that is not a number, including values beyond the
		 * int range, fails parsing and gets the same message.
		 */
		private class CallCountValidator implements ICellEditorValidator {
			private static final String ERROR_MESSAGE = "Value must be a number greater than zero.";

			@Override
			public String isValid(final Object value) {
				try {
					final int input = Integer.parseInt(value.toString());
					if (input <= 0) {
						return ERROR_MESSAGE;
					}

					return null;
				} catch (final NumberFormatException e) {
					return ERROR_MESSAGE;
				}
			}
		}
	}

	/**
	 * Any selection change in either table re-evaluates the arrows and the command handlers
	 * together.
	 */
	private class CalltraceSelectionListener implements ISelectionChangedListener {

		@Override
		public void selectionChanged(final SelectionChangedEvent event) {
			updateControls();
			updateHandlerActivation();
		}
	}

	private class ArrowUpSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			moveUp(UI.getSelectedElement(expectedViewer.getSelection(), TDBCalltraceEntry.class));
		}
	}

	/**
	 * Adds copies of the available selection before the selected expected row, or at the end when
	 * no expected row is selected.
	 */
	private class ArrowLeftSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			final List<TDBCalltraceEntry> entries = UI.getSelectedElements(availableViewer.getSelection(), TDBCalltraceEntry.class);
			final TDBCalltraceEntry targetEntry = UI.getSelectedElement(expectedViewer.getSelection(), TDBCalltraceEntry.class);

			addCalltrace(entries, targetEntry, false);
		}
	}

	/**
	 * Takes one call off the selected expected row: a count of 3 becomes 2. A count of 1 or less
	 * deletes through deleteSelectedCalltrace, which removes the whole expected selection rather
	 * than only this entry.
	 */
	private class ArrowRightSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			final TDBCalltraceEntry entry = UI.getSelectedElement(expectedViewer.getSelection(), TDBCalltraceEntry.class);
			if (entry == null || entry instanceof UnexpectedCall) {
				return;
			}

			final int callCount = entry.getCount();
			if (callCount <= 1) {
				deleteSelectedCalltrace();
			} else {
				setCallCount(entry, callCount - 1);
			}
		}
	}

	private class ArrowDownSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			moveDown(UI.getSelectedElement(expectedViewer.getSelection(), TDBCalltraceEntry.class));
		}
	}

	/**
	 * Double click or Enter in the available table does the same as the left arrow.
	 */
	private class AvailableFunctionsSelectionListener extends SelectionAdapter {
		@Override
		public void widgetDefaultSelected(final SelectionEvent e) {
			final List<TDBCalltraceEntry> entries = UI.getSelectedElements(availableViewer.getSelection(), TDBCalltraceEntry.class);
			final TDBCalltraceEntry targetEntry = UI.getSelectedElement(expectedViewer.getSelection(), TDBCalltraceEntry.class);

			addCalltrace(entries, targetEntry, false);
		}
	}

	/**
	 * With the expected selection cleared, the insert target is null, so a following add appends
	 * at the end.
	 */
	private class AvailableFunctionsFocusListener extends FocusAdapter {
		@Override
		public void focusGained(final FocusEvent e) {
			expectedViewer.setSelection(StructuredSelection.EMPTY);
		}
	}

	/**
	 * Carries drag state across the SWT callbacks: dragStart fills entries and isMove, dragOver
	 * keeps targetEntry and isDelete current, drop applies them, and dragFinished clears entries
	 * and the target.
	 */
	private class CalltraceDragDropListener implements DragSourceListener, DropTargetListener {
		private List<TDBCalltraceEntry> entries = Collections.emptyList();
		private TDBCalltraceEntry targetEntry = null;
		private boolean isMove = false;
		private boolean isDelete = false;

		@Override
		public void dragStart(final DragSourceEvent event) {
			// The source table is inferred from keyboard focus. A drag with the expected table
			// focused is a move within the trace, and any other drag takes the available
			// selection.
			isMove = expectedViewer.getControl().equals(Display.getCurrent().getFocusControl());
			final ISelectionProvider selectionProvider = isMove ? expectedViewer : availableViewer;

			final List<TDBCalltraceEntry> selection = UI.getSelectedElements(selectionProvider.getSelection(), TDBCalltraceEntry.class);
			final List<UnexpectedCall> unexpectedCalls = UI.getSelectedElements(selectionProvider.getSelection(), UnexpectedCall.class, false);
			final List<TDBCalltraceEntry> expected = getExpectedCalltrace();

			// A drag is refused when the selection holds an UnexpectedCall or is empty; the
			// remaining checks keep special entries single and stop a special entry from replacing
			// one of the same kind.
			if (!unexpectedCalls.isEmpty()) {
				event.doit = false;
			} else if (selection.isEmpty()) {
				event.doit = false;
			} else if (selection.size() > 1 && (isIgnoreCalltrace(selection) || isNoCallExpected(selection))) {
				event.doit = false; // dont allow multiple function for special items
			} else if (isIgnoreCalltrace(selection) && isIgnoreCalltrace(expected)) {
				event.doit = false; // dont replace ignore_calltrace with ignore_calltrace
			} else if (isNoCallExpected(selection) && isNoCallExpected(expected)) {
				event.doit = false; // dont replace no_calls_expected with no_calls_expected
			} else {
				entries = selection;
			}
		}

		@Override
		public void dragSetData(final DragSourceEvent event) {
			// Text transfer needs some payload; drop ignores it and uses the entries captured in
			// dragStart.
			event.data = "Call Trace";
		}

		@Override
		public void dragFinished(final DragSourceEvent event) {
			entries = Collections.emptyList();
			targetEntry = null;
		}

		@Override
		public void dragEnter(final DropTargetEvent event) {
			// do nothing
		}

		@Override
		public void dragLeave(final DropTargetEvent event) {
			// do nothing
		}

		@Override
		public void dragOperationChanged(final DropTargetEvent event) {
			// do nothing
		}

		/**
		 * Decides on each move of the mouse. Over the available table the drop becomes a delete
		 * with no feedback, over an expected row an insert before that row, and elsewhere an
		 * append with a null target.
		 */
		@Override
		public void dragOver(final DropTargetEvent event) {
			if (entries.isEmpty()) {
				event.feedback = DND.FEEDBACK_NONE;
				event.detail = DND.DROP_NONE;
				return;
			}

			final Widget item = event.item;
			final Object data = item == null ? null : item.getData();
			isDelete = isDragOverAvailableViewer();

			if (isDelete) {
				targetEntry = null;
				event.feedback = DND.FEEDBACK_NONE;
			} else if (data instanceof TDBCalltraceEntry) {
				targetEntry = (TDBCalltraceEntry) data;
				event.feedback = DND.FEEDBACK_INSERT_BEFORE;
			} else {
				targetEntry = null;
			}
		}

		@Override
		public void drop(final DropTargetEvent event) {
			// A delete acts on the expected selection, not on entries. Dropping available
			// functions back on their own table therefore changes nothing while the focus listener
			// has emptied the expected selection.
			if (isDelete) {
				deleteSelectedCalltrace();
			} else {
				addCalltrace(entries, targetEntry, isMove);
			}
		}

		@Override
		public void dropAccept(final DropTargetEvent event) {
			// do nothing
		}

		/**
		 * The shared listener tells the two drop targets apart by the control under the mouse
		 * cursor.
		 */
		private boolean isDragOverAvailableViewer() {
			return availableViewer.getControl().equals(Display.getCurrent().getCursorControl());
		}
	}

	/**
	 * These command handlers only delegate to the view's edit methods, each of which records its
	 * own undo operation.
	 */
	private class DeleteCalltraceHandler extends AbstractHandler {

		@Override
		public Object execute(final ExecutionEvent event) throws ExecutionException {
			deleteSelectedCalltrace();
			return null;
		}
	}

	private class SetNoCallExpectedHandler extends AbstractHandler {

		@Override
		public Object execute(final ExecutionEvent event) throws ExecutionException {
			setNoCallExpected();
			return null;
		}
	}

	private class SetIgnoreCalltraceHandler extends AbstractHandler {

		@Override
		public Object execute(final ExecutionEvent event) throws ExecutionException {
			setIgnoreCalltrace();
			return null;
		}
	}

	private class SetActualToExpectedHandler extends AbstractHandler {

		@Override
		public Object execute(final ExecutionEvent event) throws ExecutionException {
			setActualToExpected();
			return null;
		}
	}

	/**
	 * Copies the current step's expected trace onto the test steps chosen in a dialog as one
	 * undoable composite operation. The work runs through the progress service's busyCursorWhile
	 * away from the UI thread, so each change to model and view is pushed to the display with
	 * syncExec.
	 */
	private class ApplyToAllTestStepsHandler extends AbstractHandler {
		@Override
		public Object execute(final ExecutionEvent event) throws ExecutionException {
			final SelectTestStepsDialog dialog = new SelectTestStepsDialog(HandlerUtil.getActiveShell(event), getObject(), TestDataState.CALLTRACE);
			if (dialog.open() != Dialog.OK) {
				return null;
			}

			// Display.getCurrent is read here on the UI thread, because it returns null on the
			// worker thread that runs the runnable.
			final Display display = Display.getCurrent();
			final List<TestStep> testSteps = dialog.getTestSteps();

			final IRunnableWithProgress runnable = new IRunnableWithProgress() {
				@Override
				public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					try {
						// Captured once, so the reference keeps pointing at the source step's list
						// while setInput switches the view to other steps.
						final List<TDBCalltraceEntry> calltrace = getExpectedCalltrace();

						final Object object = getObject();
						final List<CalltraceOperation> operations = new ArrayList<CalltraceOperation>();
						final List<String> tags = new ArrayList<String>();
						tags.add(getUndoTag());

						// One unit per step plus one for restoring the original object and
						// registering the undo.
						monitor.beginTask("Apply call trace", testSteps.size() + 1);

						for (final TestStep testStep : testSteps) {
							if (monitor.isCanceled()) {
								break;
							}

							display.syncExec(new Runnable() {
								@Override
								public void run() {
									// Makes the step the current input, so getCurrentUsercodeEntry
									// returns that step's entry.
									setInput(testStep, null, false, false);

									final CalltraceEntry entry = getCurrentUsercodeEntry();
									final List<TDBCalltraceEntry> expectedCalltrace = entry.getCurrentExpectedCalltrace();
									// A step whose trace already equals the source, including the
									// source step itself if chosen, is skipped and adds no
									// operation or tag.
									if (areEqual(calltrace, expectedCalltrace)) {
										return;
									}

									final List<TDBCalltraceEntry> oldCalltrace = copy(expectedCalltrace);
									expectedCalltrace.clear();

									// we cannot add unexpected calls
									for (final TDBCalltraceEntry calltraceEntry : calltrace) {
										if (!(calltraceEntry instanceof UnexpectedCall)) {
											expectedCalltrace.add(copy(calltraceEntry));
										}
									}

									final List<TDBCalltraceEntry> newCalltrace = copy(calltrace);
									// updateUI false keeps undo and redo of each step from running
									// update() and refreshing the viewer; the composite reverts
									// all steps together.
									final CalltraceOperation operation = new CalltraceOperation(oldCalltrace, newCalltrace, false);

									operations.add(operation);
									tags.add(getUndoTag(testStep));

									updateUsercodeEntry();
									dispatchEvent(Type.CALLTRACE);
								}
							});

							monitor.worked(1);
						}

						display.syncExec(new Runnable() {
							@Override
							public void run() {
								// Restores the object shown before and registers the collected
								// operations under the view tag and every changed step's tag, so
								// one undo reverts the whole batch.
								setInput(object, null, false, true);

								if (!operations.isEmpty()) {
									final CompositeOperation operation = new CompositeOperation("Apply call trace", object, operations);
									getOperationService().add(operation, tags.toArray(new String[tags.size()]));
								}
							}
						});

						monitor.worked(1);
					} finally {
						monitor.done();
					}
				}
			};

			try {
				final IProgressService progressService = PlatformUI.getWorkbench().getProgressService();
				progressService.busyCursorWhile(runnable);

			} catch (final InvocationTargetException e) {
				// Failures and interruption are rethrown unchecked, because execute can declare
				// only ExecutionException.
				throw new RuntimeException(e);
			} catch (final InterruptedException e) {
				throw new RuntimeException(e);
			}

			return null;
		}
	}

	/**
	 * Maps command ids to handlers and enables them from the current entry and selection;
	 * createHandler returns null for an id it does not know.
	 */
	private class CalltraceHandlerActivationManager extends HandlerActivationManager {
		private static final String NEXT = "com.obbebex.tessy.uce.parts.calltrace.NextProvider";
		private static final String PREVIOUS = "com.obbebex.tessy.uce.parts.calltrace.PreviousProvider";
		private static final String RELOAD = "com.obbebex.tessy.uce.parts.calltrace.Reload";
		private static final String DELETE_CALLTRACE = "com.obbebex.tessy.uce.parts.calltrace.Delete";
		private static final String SET_NO_CALL_EXPECTED = "com.obbebex.tessy.uce.parts.calltrace.NoCallExpected";
		private static final String SET_IGNORE_CALLTRACE = "com.obbebex.tessy.uce.parts.calltrace.IgnoreCalltrace";
		private static final String SET_ACTUAL_TO_EXPECTED = "com.obbebex.tessy.uce.parts.calltrace.ActualToExpected";
		private static final String APPLY_TO_ALL_TESTSTEPS = "com.obbebex.tessy.uce.parts.calltrace.ApplyToAllTestSteps";

		@Override
		protected String[] getCommandIds() {
			return new String[] {
					NEXT, PREVIOUS, RELOAD,
					DELETE_CALLTRACE,
					SET_NO_CALL_EXPECTED,
					SET_IGNORE_CALLTRACE,
					SET_ACTUAL_TO_EXPECTED,
					APPLY_TO_ALL_TESTSTEPS
			};
		}

		@Override
		protected IHandler createHandler(final String commandId) {
			if (commandId.equals(NEXT)) {
				return new NextHandler();
			} else if (commandId.equals(PREVIOUS)) {
				return new PreviousHandler();
			} else if (commandId.equals(RELOAD)) {
				return new ReloadHandler();
			} else if (commandId.equals(DELETE_CALLTRACE)) {
				return new DeleteCalltraceHandler();
			} else if (commandId.equals(SET_NO_CALL_EXPECTED)) {
				return new SetNoCallExpectedHandler();
			} else if (commandId.equals(SET_IGNORE_CALLTRACE)) {
				return new SetIgnoreCalltraceHandler();
			} else if (commandId.equals(SET_ACTUAL_TO_EXPECTED)) {
				return new SetActualToExpectedHandler();
			} else if (commandId.equals(APPLY_TO_ALL_TESTSTEPS)) {
				return new ApplyToAllTestStepsHandler();
			}

			return null;
		}

		/**
		 * Reload needs unsaved changes, and delete needs a selection of normal rows only. Each
		 * special command is offered unless the trace already is that kind, and apply-to-all needs
		 * more than one test item. These four stay disabled while the expected list is empty, as
		 * it is with no input. Copying actual to expected needs an executed step with a non-empty
		 * actual trace that differs from the expected one.
		 */
		@Override
		public void updateHandlers() {
			final CalltraceEntry entry = getCurrentUsercodeEntry();

			final boolean enableNext = hasNext();
			final boolean enablePrevious = hasPrevious();
			final boolean enableReload = entry != null && entry.isModified();

			boolean enableDeleteCalltrace = false;
			boolean enableSetNoCallExpected = false;
			boolean enableSetIgnoreCalltrace = false;
			boolean enableSetActualToExpected = false;
			boolean enableApplyToAllTestSteps = false;

			final List<TDBCalltraceEntry> expectedCalltrace = getExpectedCalltrace();
			if (!expectedCalltrace.isEmpty()) {
				final List<TDBCalltraceEntry> selection = UI.getSelectedElements(expectedViewer.getSelection(), TDBCalltraceEntry.class);
				final List<UnexpectedCall> unexpectedCalls = UI.getSelectedElements(expectedViewer.getSelection(), UnexpectedCall.class, false);

				enableDeleteCalltrace = unexpectedCalls.isEmpty() && !selection.isEmpty() &&
						!isNoCallExpected(selection) && !isIgnoreCalltrace(selection);

				enableSetNoCallExpected = !CalltraceView.isNoCallExpected(expectedCalltrace);
				enableSetIgnoreCalltrace = !CalltraceView.isIgnoreCalltrace(expectedCalltrace);
				enableApplyToAllTestSteps = getTestItemList().size() > 1;
			}

			// Only with a current entry; its object is read as a TestItem so its data state can
			// show whether the step was executed.
			if (entry != null) {
				final Object object = entry.getObject();
				final Set<TestDataState> testDataState = ((TestItem<?>) object).getTestDataState();
				final List<TDBCalltraceEntry> actualCalltrace = getActualCalltrace();
				enableSetActualToExpected = testDataState.contains(TestDataState.EXECUTED) //
						&& !actualCalltrace.isEmpty() //
						&& !areEqual(expectedCalltrace, actualCalltrace);
			}

			updateHandler(NEXT, enableNext);
			updateHandler(PREVIOUS, enablePrevious);
			updateHandler(RELOAD, enableReload);
			updateHandler(DELETE_CALLTRACE, enableDeleteCalltrace);
			updateHandler(SET_NO_CALL_EXPECTED, enableSetNoCallExpected);
			updateHandler(SET_IGNORE_CALLTRACE, enableSetIgnoreCalltrace);
			updateHandler(SET_ACTUAL_TO_EXPECTED, enableSetActualToExpected);
			updateHandler(APPLY_TO_ALL_TESTSTEPS, enableApplyToAllTestSteps);
		}
	}

	/**
	 * Per-step editing state: the trace as loaded, the trace being edited, and the functions that
	 * may be added. The initial list holds the provider's own entries, while the current list
	 * holds copies, so in-place edits of current rows do not alter the snapshot that the
	 * modification checks compare against.
	 */
	protected class CalltraceEntry extends UsercodeEntry<TDBCalltraceProvider> {
		// contains selected functions, special items (no_call_expected, ignore_call_trace) and unexpected calls
		private List<TDBCalltraceEntry> initialExpectedCalltrace;

		// contains selected functions, special items (no_call_expected, ignore_call_trace) and unexpected calls
		private List<TDBCalltraceEntry> currentExpectedCalltrace;

		// contains all functions that can be added to the expected calltrace
		private List<TDBCalltraceEntry> availableFunctions;

		protected CalltraceEntry(final TDBUsercodeProvider usercodeProvider, final TDBCalltraceProvider provider) {
			super(usercodeProvider, provider);
		}

		/**
		 * Builds both lists from the provider. Example: expected [f(1)] with an executed actual
		 * trace [f(1), g(2)] gives [f(1), UnexpectedCall g(2)]. A step with no stored expected
		 * calls and no surplus actual calls starts as the single ignore entry, the form doApply
		 * saves back as null.
		 */
		@Override
		protected void initialize() {
			initialExpectedCalltrace = new ArrayList<TDBCalltraceEntry>();
			currentExpectedCalltrace = new ArrayList<TDBCalltraceEntry>();
			availableFunctions = new ArrayList<TDBCalltraceEntry>();

			// initial expected calls
			final List<TDBCalltraceEntry> expectedCalltrace = provider.getExpectedCalltrace();
			if (expectedCalltrace != null) {
				for (final TDBCalltraceEntry entry : expectedCalltrace) {
					initialExpectedCalltrace.add(entry);
				}
			}

			// actual calls beyond the expected ones are marked as unexpected calls
			final List<TDBCalltraceEntry> actualCalltrace = provider.getActualCalltrace();
			if (actualCalltrace != null && provider.getTestStep().getTestDataState().contains(TestDataState.EXECUTED)) {
				for (int i = initialExpectedCalltrace.size(); i < actualCalltrace.size(); i++) {
					final TDBCalltraceEntry actualCall = actualCalltrace.get(i);
					final TDBCalltraceEntry unexpectedCall = new UnexpectedCall(actualCall.getFunctionName(), actualCall.getCount());
					initialExpectedCalltrace.add(unexpectedCall);
				}
			}

			// an empty expected calltrace is shown as ignore calltrace item
			if (initialExpectedCalltrace.isEmpty()) {
				initialExpectedCalltrace.add(provider.getIgnoreCallTrace());
			}

			for (final TDBCalltraceEntry entry : initialExpectedCalltrace) {
				currentExpectedCalltrace.add(CalltraceView.copy(entry));
			}

			updateUnexpectedCalls();

			// available functions
			final List<TDBCalltraceEntry> traceableFunctions = provider.getTraceableFunctions();
			if (traceableFunctions != null) {
				availableFunctions.addAll(traceableFunctions);
			}
		}

		@Override
		protected void doUpdate() {
			updateUnexpectedCalls();
		}

		/**
		 * Reconciles the UnexpectedCall rows with the provider's actual trace by walking both
		 * lists in step, but only for an executed step with an actual trace. Normal expected rows
		 * are left alone. An UnexpectedCall row is kept if it matches the actual call at its
		 * position, replaced if it differs, and dropped past the end of the actual trace. Actual
		 * calls beyond the expected list are appended as new UnexpectedCall rows, and in ignore
		 * mode each row whose count is not -1 is removed instead.
		 */
		public void updateUnexpectedCalls() {
			final List<TDBCalltraceEntry> actualCalltrace = provider.getActualCalltrace();

			if (actualCalltrace != null && provider.getTestStep().getTestDataState().contains(TestDataState.EXECUTED)) {
				final boolean isIgnoreCalltrace = CalltraceView.isIgnoreCalltrace(currentExpectedCalltrace);
				ListIterator<TDBCalltraceEntry> expectedIterator = currentExpectedCalltrace.listIterator();
				final Iterator<TDBCalltraceEntry> actualIterator = actualCalltrace.iterator();

				// Example: expected [f(1)] and actual [f(1), g(2), h(1)] pass f, append
				// UnexpectedCall g(2) and h(1) in the next two rounds, and stop when both sides
				// run out.
				while (true) {
					final TDBCalltraceEntry expectedCall = expectedIterator != null && expectedIterator.hasNext() ? expectedIterator.next() : null;
					final TDBCalltraceEntry actualCall = actualIterator.hasNext() ? actualIterator.next() : null;

					if (expectedCall == null && actualCall == null) {
						break;
					}

					if (isIgnoreCalltrace) {
						// delete all expected calls that are not ignore call traces
						if (expectedCall != null && expectedCall.getCount() != -1) {
							expectedIterator.remove();
						}
						continue;
					}

					// an actual call more than the expected
					if (expectedCall == null) {
						final TDBCalltraceEntry unexpectedCall = new UnexpectedCall(actualCall.getFunctionName(), actualCall.getCount());
						currentExpectedCalltrace.add(unexpectedCall);

						// the list was modified, so the iterator cannot be used any more
						expectedIterator = null;
						continue;
					}

					// an unexpected call mark must be checked against the actual call
					if (expectedCall instanceof UnexpectedCall) {
						// remove the unexpected call mark, as we have no actual call to compare
						if (actualCall == null) {
							expectedIterator.remove();
							continue;
						}

						final String expectedName = expectedCall.getFunctionName();
						final String actualName = actualCall.getFunctionName();
						final int expectedCount = expectedCall.getCount();
						final int actualCount = actualCall.getCount();

						// keep the unexpected call mark, as it still matches the actual call
						if (expectedCount == actualCount && expectedName.equals(actualName)) {
							continue;
						}

						final TDBCalltraceEntry unexpectedCall = new UnexpectedCall(actualName, actualCount);
						expectedIterator.set(unexpectedCall);
					}
				}

				// we are already done if we have an actual calltrace
				return;
			}

			// delete all unexpected calls if we have no actual calltrace
			final ListIterator<TDBCalltraceEntry> iterator = currentExpectedCalltrace.listIterator();
			while (iterator.hasNext()) {
				final TDBCalltraceEntry call = iterator.next();
				if (call instanceof UnexpectedCall) {
					iterator.remove();
				}
			}
		}

		/**
		 * Filters copies so the stored lists keep their UnexpectedCall rows for display; a trace
		 * that differs only in unexpected calls does not count as modified.
		 */
		@Override
		protected boolean doGetModified() {
			// remove the UnexpectedCall items
			final List<TDBCalltraceEntry> initialCalltrace = new ArrayList<TDBCalltraceEntry>(initialExpectedCalltrace);
			final List<TDBCalltraceEntry> expectedCalltrace = new ArrayList<TDBCalltraceEntry>(currentExpectedCalltrace);
			for (final List<TDBCalltraceEntry> list : Arrays.asList(initialCalltrace, expectedCalltrace)) {
				final ListIterator<TDBCalltraceEntry> iterator = list.listIterator();
				while (iterator.hasNext()) {
					if (iterator.next() instanceof UnexpectedCall) {
						iterator.remove();
					}
				}
			}

			return !areEqual(initialCalltrace, expectedCalltrace);
		}

		@Override
		protected void doApply() {
			// An ignore entry anywhere in the list saves as null, the same form initialize reads
			// back as "ignore".
			// UnexpectedCall rows are display-only and are not saved.
			final List<TDBCalltraceEntry> calltrace = new ArrayList<TDBCalltraceEntry>();
			for (final TDBCalltraceEntry entry : currentExpectedCalltrace) {
				if (!(entry instanceof UnexpectedCall)) {
					calltrace.add(entry);
				}
			}
			provider.setExpectedCalltrace(CalltraceView.isIgnoreCalltrace(currentExpectedCalltrace) ? null : calltrace);
		}

		/**
		 * The getters return the live lists: doSetInput hands them to the viewers, and the edit
		 * methods change them directly.
		 */
		public List<TDBCalltraceEntry> getInitialExpectedCalltrace() {
			return initialExpectedCalltrace;
		}

		public List<TDBCalltraceEntry> getCurrentExpectedCalltrace() {
			return currentExpectedCalltrace;
		}

		public List<TDBCalltraceEntry> getAvailableFunctions() {
			return availableFunctions;
		}
	}

	/**
	 * Undo record for one trace edit of one object: it stores the input object at construction and
	 * shallow copies of the before and after lists. execute and undo switch the view back to that
	 * object when another one is shown, then install copies of the stored entries. The stored
	 * snapshot is therefore never placed in the live list, and later edits cannot alter it.
	 */
	private class CalltraceOperation implements TessyOperation {
		private final Object object;
		private final boolean updateUI;
		private final List<TDBCalltraceEntry> oldCalltrace;
		private final List<TDBCalltraceEntry> newCalltrace;

		public CalltraceOperation(final List<TDBCalltraceEntry> oldCalltrace, final List<TDBCalltraceEntry> newCalltrace) {
			this(oldCalltrace, newCalltrace, true);
		}

		public CalltraceOperation(final List<TDBCalltraceEntry> oldCalltrace, final List<TDBCalltraceEntry> newCalltrace, final boolean updateUI) {
			// Captured at construction, so undoing after moving to another step first makes this
			// object the input again.
			object = getObject();
			this.updateUI = updateUI;
			this.oldCalltrace = new ArrayList<TDBCalltraceEntry>(oldCalltrace);
			this.newCalltrace = new ArrayList<TDBCalltraceEntry>(newCalltrace);
		}

		@Override
		public IStatus execute() {
			if (object != getObject()) {
				setInput(object, Type.CALLTRACE, false, updateUI);
			}

			setExpectedCalltrace(newCalltrace);
			return Status.OK_STATUS;
		}

		@Override
		public IStatus undo() {
			if (object != getObject()) {
				setInput(object, Type.CALLTRACE, false, updateUI);
			}

			setExpectedCalltrace(oldCalltrace);
			return Status.OK_STATUS;
		}

		public String getLabel() {
			return "Modify call trace";
		}

		private void setExpectedCalltrace(final List<TDBCalltraceEntry> entries) {
			final List<TDBCalltraceEntry> expectedCalltrace = getCurrentUsercodeEntry().getCurrentExpectedCalltrace();
			expectedCalltrace.clear();

			// copy the entries so that the final result does not contain any reference to the available functions
			for (final TDBCalltraceEntry entry : entries) {
				expectedCalltrace.add(copy(entry));
			}

			// updateUI false, used by apply-to-all, calls updateUsercodeEntry instead of update()
			// and skips the viewer refresh.
			if (updateUI) {
				update();
				expectedViewer.refresh();
			} else {
				updateUsercodeEntry();
			}
			dispatchEvent(Type.CALLTRACE);
		}
	}
}
