/*
 * Base for commands that move from the current position in the test data matrix to the next or
 * previous value meeting a condition that each subclass defines. execute collects the visible,
 * filtered tree rows in display order and the visible test steps in test case order. It rotates
 * both lists so the search starts just after the marked or active cell, wraps around, and ends on
 * that cell. It then scans step by step and row by row under the progress service. Subclasses
 * choose the direction, the category label, which data types are walked and the match test. A hit
 * is revealed and marked on the UI thread, and a miss brings up an information dialog.
 */
package com.obbebex.tessy.tde.view.testdata.commands.find;

import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBEnum;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBScalar;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tde.commands.AbstractViewCommandHandler;
import com.obbebex.tessy.tde.view.testdata.MatrixViewer;
import com.obbebex.tessy.tde.view.testdata.MatrixViewerHelper;
import com.obbebex.tessy.tde.view.testdata.TestdataViewerComparator;
import com.obbebex.tessy.tde.view.testdata.model.TreeObject;
import com.obbebex.tessy.tde.view.testdata.model.TreeParent;
import com.obbebex.ui.commons.view.ITEFilteredTree;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public abstract class FindValue extends AbstractViewCommandHandler {

	/**
	 * Compare TreeObjects with the default comparator of the model tree
	 */
	private final Comparator<TreeObject> comparator = new TestdataViewerComparator();

	/**
	 * Always returns null, because the outcome is shown through the viewer's marked cell or a
	 * dialog. It returns early, doing nothing, when the input is not a TreeParent, no test object
	 * can be derived from the test data provider, no tree rows survive collection, or no visible
	 * test steps remain.
	 */
	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {

		// Start time shared by every time() call below, including the calls made from the search
		// runnable, so each printed figure is the time elapsed since the command began.
		long time = System.nanoTime();

		/*
		 * Because we need the tdb test step, it is ok to require the MatrixViewer here
		 */
		final MatrixViewer matrixViewer = getTestdataViewer();

		/*
		 * Because we need the input, the selection and especially the expanded elements,
		 * it is ok to require the tree viewer here
		 */
		final AbstractTreeViewer treeViewer = getViewer();
		final Control control = treeViewer.getControl();

		if (!control.isFocusControl()) {
			control.setFocus();
		}
		time("Set Focus", time);

		final Object input = treeViewer.getInput();
		if (!(input instanceof TreeParent)) {
			return null;
		}

		final Object activeTestObject = matrixViewer.getTestdataProvider();

		final TDBTestStep activeTestStep;
		final TDBTestobject activeTestObjectInstance;
		// The provider is either a whole test object or a single test step. activeTestStep is set
		// only in the step case, and the header and cell checks below depend on that.
		if (activeTestObject instanceof TDBTestobject) {
			activeTestStep = null;
			activeTestObjectInstance = (TDBTestobject) activeTestObject;
		} else if (activeTestObject instanceof TDBTestStep) {
			activeTestStep = (TDBTestStep) activeTestObject;
			activeTestObjectInstance = activeTestStep.getTDBTestObject();
		} else {
			activeTestStep = null;
			activeTestObjectInstance = null;
		}

		if (activeTestObjectInstance == null) {
			return null;
		}

		final Object element = MatrixViewerHelper.getActiveElement();

		// A column header or a cell counts only when there is an active test step, because both
		// later take their starting step from it. A row works without one.
		final boolean isHeader = element instanceof TreeColumn && activeTestStep != null;
		final boolean isRow = element instanceof TreeObject;
		final boolean isCell = element instanceof ViewerCell && activeTestStep != null;

		final TreeObject root = (TreeObject) input;

		time("Start collecting tree objects", time);

		/*
		 * Collect TreeParent and TreeObject instances
		 */
		final List<TreeObject> allTreeObjects = new ArrayList<TreeObject>();
		// Depth-first pre-order walk: children are pushed to the front of the queue, so each
		// subtree is listed right after its parent, matching the top-to-bottom order of the tree.
		final List<TreeObject> queue = new LinkedList<TreeObject>();
		queue.add(root);

		while (true) {
			if (queue.isEmpty()) {
				break;
			}
			final TreeObject treeObject = queue.remove(0);
			final TDBObject tdbObject = treeObject.getObject();
			// An object of a disallowed data type is dropped together with its whole subtree,
			// since its children are never queued.
			if (tdbObject != null && tdbObject.getDataType() != null && !isAllowedDataType(tdbObject.getDataType())) {
				continue;
			}
			boolean visited = true;
			// A node passes only if every viewer filter selects it. A rejected node also drops all
			// its descendants.
			for (final ViewerFilter filter : treeViewer.getFilters()) {
				if (!filter.select(treeViewer, treeObject.getParent(), treeObject)) {
					visited = false;
					break;
				}
			}
			if (visited) {
				allTreeObjects.add(treeObject);
				if (treeObject instanceof TreeParent) {
					final TreeParent treeParent = (TreeParent) treeObject;
					final List<TreeObject> children = Arrays.asList(treeParent.getChildren());
					if (children.isEmpty()) {
						continue;
					}

					// Children of a root are sorted with the model tree comparator when the
					// interface.sort preference is on, but only when those children are not roots
					// themselves.
					if (treeObject.isRoot() && !children.get(0).isRoot()) {
						if (Services.require(PreferenceService.class).getBoolean("interface.sort")) {
							Collections.sort(children, comparator);
						}
					}
					queue.addAll(0, children);
				}
			}
		}

		time("Done collecting tree objects", time);

		if (allTreeObjects.isEmpty()) {
			return null;
		}
		time("Start setting up tree object lists", time);

		final List<TreeObject> initialTreeObjects;
		final List<TreeObject> finalTreeObjects;

		/*
		 * There are multiple conditions depending on the state of the Testdata
		 * in order to determine the starting point if the marked element is
		 * missing or not among the collected tree objects
		 */
		TreeObject currentTreeObject = matrixViewer.getMarkedTreeObject();
		// When the marked row is missing or filtered out, the start falls back to the active
		// element: the row itself for a row, the first collected row for a header, or the cell's
		// row for a cell. Otherwise there is no start row.
		if (currentTreeObject == null || !allTreeObjects.contains(currentTreeObject)) {
			if (isRow) {
				currentTreeObject = (TreeObject) element;
			} else if (isHeader) {
				currentTreeObject = allTreeObjects.get(0);
			} else if (isCell) {
				final Object data = ((ViewerCell) element).getElement();
				if (data instanceof TreeObject) {
					currentTreeObject = (TreeObject) data;
				}
			} else {
				currentTreeObject = null;
			}
		}

		final int selectedTreeObjectsIndex = currentTreeObject == null ? -1 : allTreeObjects.indexOf(currentTreeObject);

		final List<TreeObject> treeObjectsHead;
		final List<TreeObject> treeObjectsTail;
		// Without a start row, the whole list becomes the head and the tail is empty. A forward
		// search then scans nothing in its initial part and every row in its final part.
		if (selectedTreeObjectsIndex == -1) {
			treeObjectsHead = new ArrayList<TreeObject>(allTreeObjects);
			treeObjectsTail = new ArrayList<TreeObject>();
		} else {
			treeObjectsHead = new ArrayList<TreeObject>(allTreeObjects.subList(0, selectedTreeObjectsIndex));
			treeObjectsTail = new ArrayList<TreeObject>(allTreeObjects.subList(selectedTreeObjectsIndex + 1,
					allTreeObjects.size()));
		}

		// Example with rows [A,B,C,D] and start C. Forward gives initial [D] and final [A,B,C].
		// Reverse gives initial [B,A], final [D,C] and allTreeObjects [D,C,B,A]. The initial list
		// holds the rows after the start in the search direction, and the final list wraps around
		// and ends on the start row.
		if (isReverseDirection()) {
			initialTreeObjects = treeObjectsHead;
			finalTreeObjects = treeObjectsTail;

			Collections.reverse(allTreeObjects);
			Collections.reverse(initialTreeObjects);
			Collections.reverse(finalTreeObjects);
		} else {
			initialTreeObjects = treeObjectsTail;
			finalTreeObjects = treeObjectsHead;
		}

		// The start row is appended last, so it is checked only after every other row, in the
		// final pass over the start step.
		if (currentTreeObject != null) {
			finalTreeObjects.add(currentTreeObject);
		}

		time("Done setting up tree object lists", time);
		time("Start collecting test steps", time);

		final TestObject testObject = activeTestObjectInstance.getTestObject();
		final List<TestStep> testSteps = new ArrayList<TestStep>();
		final Set<TestStep> visibleTestSteps = new HashSet<TestStep>();

		/*
		 * Collect the test steps of the visible columns; the order of the
		 * test steps is taken from the test case list
		 */
		for (final ITEFilteredTree.VirtualColumn virtualColumn : matrixViewer.getFilteredTree().getVirtualColumns()) {
			final TestStep testStep = matrixViewer.getTestStep(virtualColumn);
			if (testStep != null) {
				visibleTestSteps.add(testStep);
			}
		}

		final String commandId = event.getCommand().getId();
		final boolean isOnlyUndefined = commandId.equals("TDE.nextUndefinedValue") || commandId.equals(
				"TDE.previousUndefinedValue");
		for (final TestItem<?> testItem : testObject.getTestCaseList()) {
			if (testItem instanceof TestCase) {
				final List<TestStep> items = new ArrayList<TestStep>();
				// The undefined-value commands skip master test cases entirely, both their
				// generator step and their ordinary steps. The other commands search the generator
				// step first and then the test steps.
				if (testItem.getTestItemType().contains(TestItemType.MASTER)) {
					items.add(((TestCase) testItem).getGeneratorTestStep());
					if (isOnlyUndefined) {
						continue;
					}
				}
				items.addAll(((TestCase) testItem).getTestStepList());
				// Keeps only steps shown in a visible column, preserving test case list order.
				items.retainAll(visibleTestSteps);
				testSteps.addAll(items);
			}
		}
		if (testSteps.isEmpty()) {
			return null;
		}
		time("Done collecting test steps", time);
		time("Start setting up test step lists", time);

		TestStep currentTestStep = matrixViewer.getMarkedTestStep() == null ? null
				: matrixViewer.getMarkedTestStep().getTestStep();

		// Fallback when no step is marked or the marked step is not searched: the active step for
		// a header or cell, which is non-null there by construction, or the first visible step for
		// a row.
		if (currentTestStep == null || !testSteps.contains(currentTestStep)) {
			if (isHeader || isCell) {
				currentTestStep = activeTestStep.getTestStep();
			} else if (isRow) {
				final List<TDBTestStep> steps = matrixViewer.getVisibleTestSteps();
				if (!steps.isEmpty()) {
					currentTestStep = steps.get(0).getTestStep();
				}
			} else {
				currentTestStep = null;
			}
		}

		final TestStep selectedTestStep = currentTestStep;

		final int selectedTestStepIndex = (currentTestStep == null) ? -1 : testSteps.indexOf(currentTestStep);

		final List<TestStep> testStepsHead;
		final List<TestStep> testStepsTail;
		if (selectedTestStepIndex == -1) {
			testStepsHead = new ArrayList<TestStep>(testSteps);
			testStepsTail = new ArrayList<TestStep>();
		} else {
			testStepsHead = new ArrayList<TestStep>(testSteps.subList(0, selectedTestStepIndex));
			testStepsTail = new ArrayList<TestStep>(testSteps.subList(selectedTestStepIndex + 1, testSteps.size()));
		}

		testSteps.clear();
		// Example with steps [S1,S2,S3,S4] and start S3. Forward yields [S3,S4,S1,S2,S3] and
		// reverse yields [S3,S2,S1,S4,S3] once the start step is added.
		if (isReverseDirection()) {
			Collections.reverse(testStepsHead);
			Collections.reverse(testStepsTail);

			testSteps.addAll(testStepsHead);
			testSteps.addAll(testStepsTail);
		} else {
			testSteps.addAll(testStepsTail);
			testSteps.addAll(testStepsHead);
		}
		// The start step is placed at both ends. Its rows are split between the first pass, which
		// covers the rows after the start, and the last pass, which covers the rows before it and
		// then the start row itself.
		if (currentTestStep != null) {
			testSteps.add(0, currentTestStep);
			testSteps.add(currentTestStep);
		}

		time("Done setting up test step lists", time);

		/*
		 * Now remove marked cell if available
		 */
		matrixViewer.clearMarked();
		// The previous mark is already cleared at this point, so it stays cleared if the search
		// finds nothing or is cancelled.
		time("Cleared marked cell", time);

		/*
		 * Search in a single thread so the ui remains responsive
		 */
		final IRunnableWithProgress runnable = new IRunnableWithProgress() {
			// Runs through busyCursorWhile, which executes it off the UI thread, so every viewer
			// update and dialog is posted through the display's asyncExec. The total work is steps
			// times rows, and one unit is added for each tested row that does not match.
			@Override
			public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

				monitor.beginTask("Searching for " + getCategory() + " value...", testSteps.size() * allTreeObjects.size());

				try {
					time("Start searching", time);
					boolean first = true;
					for (final TestStep testStep : testSteps) {

						final TDBTestStep tdbTestStep = activeTestObjectInstance.getTestStep(testStep);

						final List<TreeObject> treeObjects;
						// The start step is visited twice. The first visit scans only the rows
						// after the start, and the last visit scans the wrap-around rows ending
						// with the start row. Any other step scans every row in search order.
						if (testStep == selectedTestStep) // only the testStep is marked, select tail and head after the first testStep
						{
							if (first) {
								first = false;
								treeObjects = initialTreeObjects;
							} else {
								treeObjects = finalTreeObjects;
							}
						} else {
							treeObjects = allTreeObjects;
						}

						for (final TreeObject treeObject : treeObjects) {
							// Cancelling ends the search silently, without the not-found dialog.
							if (monitor.isCanceled()) {
								return;
							}

							final TDBObject object = treeObject.getObject();
							// Only interface objects of scalar, enum or pointer kind are passed to
							// select. Other rows are skipped and add no progress.
							if (!(object instanceof TDBInterfaceObject)) {
								continue;
							}

							final TDBInterfaceObject tdbObject = (TDBInterfaceObject) object;
							if (!isScalarOrEnumOrPointer(tdbObject)) {
								continue;
							}

							// The first match wins: the element is selected on the UI thread and
							// the search stops.
							if (select(tdbTestStep, treeObject, tdbObject)) {
								time("Done searching", time);

								trace("TDBTestStep: " + tdbTestStep.getName() + "\nTreeObject: " + treeObject.toString());

								selectElement(treeObject, tdbTestStep);
								return;
							}

							monitor.worked(1);
						}
					}
				} finally {
					// Runs on every exit from the loop, including a match or a cancel.
					monitor.done();
				}

				// Reached only when every listed step and row has been scanned without a match.
				final String notFoundMessage = String.format("No %s value found.", getCategory());
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openInformation(HandlerUtil.getActiveShell(event), "Find Value", notFoundMessage);
					}
				});
			}

			/**
			 * Selects the TreeObject and the TestStep
			 *
			 * @param treeObject
			 * @param tdbTestStep
			 */
			private void selectElement(final TreeObject treeObject, final TDBTestStep tdbTestStep) {
				// The step's column is scrolled into view first, then the row is revealed, and
				// only then is the cell marked.
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						final MatrixViewer matrixViewer = getTestdataViewer();
						final AbstractTreeViewer treeViewer = matrixViewer.getViewer();

						time("Start ensure visible", time);
						matrixViewer.ensureVisible(tdbTestStep.getTestStep());
						time("Done ensure visible, start reveal", time);
						treeViewer.reveal(treeObject);
						time("Done reveal, start set marked", time);
						matrixViewer.setMarked(treeObject, tdbTestStep);
						time("Done set marked", time);
					}
				});
			}
		};
		try {
			// busyCursorWhile keeps this call waiting until the runnable ends, showing a busy
			// cursor and, for longer runs, a progress dialog.
			PlatformUI.getWorkbench().getProgressService().busyCursorWhile(runnable);

			time("Done executing command", time);
		} catch (final InvocationTargetException e) {
			// Failures are only printed, and the command still returns null.
			e.printStackTrace();
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Compile-time switch for trace and time output; while it is false, both methods print
	 * nothing.
	 */
	private static final boolean ENABLE_TRACE = false;

	private static void trace(final String message) {
		if (ENABLE_TRACE) {
			System.out.println(message);
		}
	}

	/**
	 * Prints the milliseconds elapsed since the given nanoTime start; for example, 2,500,000 ns
	 * prints as 2.5ms.
	 */
	private static void time(final String message, final long time) {
		if (ENABLE_TRACE) {
			System.out.println(message + " - " + (System.nanoTime() - time) / 1000000.0 + "ms");
		}
	}

	/**
	 * Determines whether the FindValue commands traverses the tree in reverse order
	 *
	 * @return true, if it traverses from bottom to top; otherwise start to end
	 */
	protected abstract boolean isReverseDirection();

	/**
	 * @return Get the found category
	 */
	protected abstract String getCategory();

	/**
	 * @param dataType
	 * @return True, if the data type is allowed for traversing
	 */
	protected abstract boolean isAllowedDataType(DataType dataType);

	/**
	 *
	 * @param object
	 * @return true, if the object is in scalar or enum or pointer data type
	 */
	private boolean isScalarOrEnumOrPointer(TDBInterfaceObject object) {
		// An array element is judged by its array type rather than by itself.
		if (object instanceof TDBArrayElement) {
			final TDBArrayElement element = (TDBArrayElement) object;
			object = element.getArrayType();
		}
		if (object instanceof TDBScalar) {
			return true;
		} else if (object instanceof TDBEnum) {
			return true;
		} else {
			return object instanceof TDBPointer;
		}
	}

	/**
	 * Checks whether the value of the object in the given test step is the searched one
	 *
	 * @param testStep
	 * @param treeObject
	 * @param tdbObject
	 * @return true, if the value matches and the element is to be selected
	 */
	protected abstract boolean select(TDBTestStep testStep, TreeObject treeObject, TDBInterfaceObject tdbObject);

}
