/*
 * Publishes four boolean source variables that enable or disable the commands for finding failed,
 * passed, undefined and modified values. The state is recomputed when the test object selected in
 * the document tree view changes, when a perspective is activated, and when a batch event concerns
 * that test object. Each result is stored in a map returned as the current state and then fired to
 * listeners. initialize registers all three listeners and dispose removes them.
 */
package com.obbebex.tessy.tde.view.testdata.commands.find;

import com.obbebex.tessy.tde.commands.TestDataViewHelper;

import com.obbebex.event.api.EventBatch;
import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventService;
import com.obbebex.event.util.EventFilterBuilder;
import com.obbebex.tessy.model.common.api.TestExecutionState;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.ui.commons.EventHandler;
import com.obbebex.ui.commons.UI;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.services.IServiceLocator;

public class FindValueSourceProvider extends AbstractSourceProvider implements ISelectionListener,
																			   IPerspectiveListener {

	private static final String ENABLE_FIND_FAILED_VALUE = "tde.enableFindFailedValue";
	private static final String ENABLE_FIND_PASSED_VALUE = "tde.enableFindPassedValue";
	private static final String ENABLE_FIND_UNDEFINED_VALUE = "tde.enableFindUndefinedValue";
	private static final String ENABLE_FIND_MODIFIED_VALUE = "tde.enableFindModifiedValue";

	/**
	 * Perspective ids in which every find command stays disabled.
	 */
	private static final List<String> excludedPerspectives = Arrays.asList(new String[]{"com.obbebex.tessy.perspective.sce",
			"com.obbebex.tessy.perspective.cte"});

	/**
	 * Latest value of each source name as last fired; getCurrentState returns this map directly.
	 */
	private final Map<String, Boolean> values = new HashMap<String, Boolean>();

	private final EventService eventService = Services.require(EventService.class);
	private final EventHandler testObjectListener = new TestObjectEventListener();

	/**
	 * Store current selected test object
	 */
	private TestObject testObject;

	/**
	 * Window listeners are attached through the helper for each workbench window, and the batch
	 * listener receives only events on TestObject instances.
	 */
	@Override
	public void initialize(final IServiceLocator locator) {
		TestDataViewHelper.onWorkbenchWindow(window -> {
			window.addPerspectiveListener(this);
			window.getSelectionService().addSelectionListener("com.obbebex.tessy.views.DocumentTreeView", this);
		});

		final EventFilter filter = new EventFilterBuilder().classes(new Class<?>[]{TestObject.class}).build();
		eventService.addBatchListener(testObjectListener, filter);
	}

	@Override
	public void dispose() {
		UI.removePerspectiveListener(this);

		UI.removeSelectionListener("com.obbebex.tessy.views.DocumentTreeView", this);

		eventService.removeBatchListener(testObjectListener);
	}

	@Override
	public Map getCurrentState() {
		return values;
	}

	@Override
	public String[] getProvidedSourceNames() {
		return new String[]{ENABLE_FIND_FAILED_VALUE, ENABLE_FIND_PASSED_VALUE, ENABLE_FIND_UNDEFINED_VALUE,
				ENABLE_FIND_MODIFIED_VALUE};
	}

	@Override
	public void selectionChanged(final IWorkbenchPart part, final ISelection selection) {
		final TestObject testObject = UI.getSelectedElement(selection, TestObject.class);
		// Identity comparison: reselecting the same test object causes no update, while a
		// different object does.
		if (testObject != this.testObject) {
			this.testObject = testObject;
			updateSources();
		}
	}

	@Override
	public void perspectiveActivated(final IWorkbenchPage page, final IPerspectiveDescriptor perspective) {
		updateSources();
	}

	/**
	 * Perspective changes inside a page need no update; only activation is handled.
	 */
	@Override
	public void perspectiveChanged(final IWorkbenchPage page, final IPerspectiveDescriptor perspective, final String changeId) {

	}

	/**
	 * Updates all sources, state changes of the test object will be observed by the eventService
	 */
	private void updateSources() {
		// All four sources are disabled unless the selected test object is writable, has at least
		// one test case, belongs to a unit test module, and the active perspective is not
		// excluded.
		if (testObject == null || testObject.isReadOnly() || testObject.getTestCaseList().isEmpty()
				|| testObject.getModule().getTestType() != TestType.UNIT
				|| excludedPerspectives.contains(UI.getActivePage().getPerspective().getId())) {
			disableAll();
		} else {
			// Undefined values are always searchable. Modified values need an active test run, and
			// failed and passed values need an evaluated test.
			final boolean evaluated = testObject.getTestExceutionState().contains(TestExecutionState.TEST_EVALUATED);
			final boolean active = testObject.getActiveTestRun() != null;

			fireSourceChanged(ENABLE_FIND_UNDEFINED_VALUE, true);
			fireSourceChanged(ENABLE_FIND_MODIFIED_VALUE, active);
			fireSourceChanged(ENABLE_FIND_FAILED_VALUE, evaluated);
			fireSourceChanged(ENABLE_FIND_PASSED_VALUE, evaluated);
		}
	}

	private void disableAll() {
		for (final String name : getProvidedSourceNames()) {
			fireSourceChanged(name, false);
		}
	}

	private void fireSourceChanged(final String name, final boolean value) {
		values.put(name, value);
		// The value is stored before firing so getCurrentState matches the notification. It is
		// fired with the active part priority.
		fireSourceChanged(ISources.ACTIVE_PART_ID, name, value);
	}

	private class TestObjectEventListener extends EventHandler {

		@Override
		protected void handleInUIThread(final EventBatch batch) {
			// Only batches carrying events for the currently stored test object trigger a
			// recompute, which runs in the UI thread.
			if (batch.hasEvents(testObject)) {
				updateSources();
			}
		}
	}
}
