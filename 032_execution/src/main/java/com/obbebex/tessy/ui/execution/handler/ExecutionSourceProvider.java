package com.obbebex.tessy.ui.execution.handler;

import com.obbebex.event.api.EventBatch;
import com.obbebex.event.api.EventBatchListener;
import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventService;
import com.obbebex.event.api.EventType;
import com.obbebex.event.util.EventFilterBuilder;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.ui.commons.EventHandler;
import com.obbebex.ui.commons.UI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.services.IServiceLocator;

/**
 * This class is responsible for updating all commands related to the execution of test cases
 * which depend on the current selection in the TESSY Test Item View.
 */
public class ExecutionSourceProvider extends AbstractSourceProvider {
    /**
     * Activates trace messages for this class. Default is <code>false</code>.
     */
    private static final boolean ENABLE_TRACE = false;

    /**
     * Each constant names one source variable; getSourceNames derives the provided names from the
     * constants, so a new constant is advertised automatically.
     */
    private enum ExecutionSource {
        ENABLE_EXECUTE_TESTCASES("com.obbebex.tessy.ui.execution.enableExecuteTestCases");

        private final String sourceName;

        private ExecutionSource(String sourceName) {
            this.sourceName = sourceName;
        }

        public String getSourceName() {
            return sourceName;
        }

        public static String[] getSourceNames() {
            ExecutionSource[] sources = ExecutionSource.values();
            List<String> sourceNames = new ArrayList<String>(sources.length);
            for (ExecutionSource source : sources) {
                sourceNames.add(source.getSourceName());
            }
            return sourceNames.toArray(new String[sourceNames.size()]);
        }
    };

    /**
     * Holds the last value fired per source name; empty until the first selection change or state
     * event, so getCurrentState may return no entry before then.
     */
    private final Map<String, Boolean> currentState = new HashMap<String, Boolean>();
    private final ISelectionListener testItemSelectionListener = new TestItemSelectionListener();
    private final EventService eventService = Services.require(EventService.class);
    private final EventBatchListener tessyEventListener = new TessyEventListener();

    @Override
    public void initialize(IServiceLocator locator) {
        // The same view id must be passed to removeSelectionListener in dispose, or the listener
        // stays registered.
        UI.addSelectionListener("com.obbebex.tessy.views.TestItemView", testItemSelectionListener);

        // Only STATE events on TessyObject instances reach the listener, so a change in executable
        // state re-evaluates the selection even without a selection change.
        final EventFilter filter = new EventFilterBuilder()
                .types(new EventType[] { CommonEvent.STATE })
                .classes(new Class[] { TessyObject.class })
                .build();
        eventService.addBatchListener(tessyEventListener, filter);
    }

    @Override
    public void dispose() {
        UI.removeSelectionListener("com.obbebex.tessy.views.TestItemView", testItemSelectionListener);
        eventService.removeBatchListener(tessyEventListener);
    }

    @Override
    public Map getCurrentState() {
        // Returns a copy so callers cannot alter the state kept here.
        return new HashMap<String, Boolean>(currentState);
    }

    @Override
    public String[] getProvidedSourceNames() {
        return ExecutionSource.getSourceNames();
    }

    /**
     * Updates the values of all sources.
     */
    private void updateSources() {
        // Re-reads the current selection, since a state event carries no selection of its own.
        updateTestItemSources(UI.getSelection("com.obbebex.tessy.views.TestItemView"));
    }

    /**
     * Updates the values of all execution sources according to the given selection.
     *
     * @param selection the new selection in the TESSY Test Item View
     */
    private void updateTestItemSources(ISelection selection) {
        final boolean enableExecuteTestCases = containsExecutableTestCase(selection);
        fireSourceChanged(ExecutionSource.ENABLE_EXECUTE_TESTCASES, enableExecuteTestCases);
    }

    /**
     * Returns whether the given selection contains an executable test case.
     *
     * @param selection the selection to test
     * @return <code>true</code> if the selection contains an executable test case,
     *         <code>false</code> otherwise
     */
    private static boolean containsExecutableTestCase(ISelection selection) {
        // An empty selection yields no items and the method returns false.
        final List<TestItem> testItems = UI.getSelectedElements(selection, TestItem.class);
        for (final TestItem<?> testItem : testItems) {
            TestItem<?> candidate = null;
            // Test cases and scenario test cases count directly; a test step counts through its
            // owning test case; any other item is skipped.
            if (testItem instanceof TestCase || testItem instanceof ScenarioTestCase) {
                candidate = testItem;
            } else if (testItem instanceof TestStep) {
                candidate = ((TestStep) testItem).getTestCase();
            }
            // The first candidate that is writable and executable ends the search; read-only or
            // non-executable candidates never enable the command.
            if (candidate != null
                    && !candidate.isReadOnly()
                    && candidate.getTestDataState().contains(TestDataState.EXECUTEABLE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fires a source changed event and updates the current state.
     *
     * @param source the source
     * @param value the value
     */
    private void fireSourceChanged(ExecutionSource source, boolean value) {
        final String name = source.getSourceName();
        trace(name + " = " + value);
        currentState.put(name, value);
        // The value 4194304 is the source priority passed to the evaluation service; the state map
        // is updated first so getCurrentState agrees with the event.
        super.fireSourceChanged(4194304, name, value);
    }

    /**
     * Prints the given text to {@link System#out} iff {@link #ENABLE_TRACE} is set.
     *
     * @param text the text to print
     */
    private void trace(String text) {
        if (ENABLE_TRACE) {
            System.out.println(getClass().getSimpleName() + ": " + text);
        }
    }

    /**
     * Listener to listen for selection changes in the TESSY Test Item View.
     */
    private class TestItemSelectionListener implements ISelectionListener {
        @Override
        public void selectionChanged(IWorkbenchPart part, ISelection selection) {
            updateTestItemSources(selection);
        }
    }

    /**
     * Listener which listens for state events of TESSY objects.
     */
    private class TessyEventListener extends EventHandler {
        /**
         * Runs on the UI thread, where the selection can be read.
         */
        @Override
        protected void handleInUIThread(EventBatch batch) {
            updateSources();
        }
    }
}
