/*
 * Publishes workbench source variables that describe the document tree view's state, for command
 * enablement and visibility expressions. initialize registers the provider for window, perspective
 * and post-selection events of the tree view, and for STATE events on model objects. Several of
 * these callbacks call updateSources. updateSources recomputes every variable from the active
 * perspective and the current tree selection and fires a change for each one. Values are string
 * tags for the kind of selection and the test run state, and Booleans for execute, report, export
 * and import.
 */
package com.obbebex.tessy.views.documenttree.handler;

import com.obbebex.event.api.EventBatch;
import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventService;
import com.obbebex.event.api.EventType;
import com.obbebex.event.util.EventFilterBuilder;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.tessy.model.common.api.Document;
import com.obbebex.tessy.model.common.api.Folder;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestObjectState;
import com.obbebex.tessy.model.common.api.TestRun;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.ui.commons.EventHandler;
import com.obbebex.ui.commons.UI;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.services.IServiceLocator;

public class DocumentTreeViewSourceProvider extends AbstractSourceProvider
        implements ISelectionListener, IPerspectiveListener, IWindowListener {

    /**
     * Active when the overview perspective is current, Inactive otherwise, including when there is
     * no active page.
     */
    private static final String DOCUMENT_VIEW_ACTIVE = "com.obbebex.tessy.views.documenttree.documentView";//$NON-NLS-1$
    private static final String ACTIVE = "Active";//$NON-NLS-1$
    private static final String INACTIVE = "Inactive";//$NON-NLS-1$

    /**
     * Kind of the single selected item, or Locked, Multiple or None; updateSources decides which
     * takes precedence.
     */
    private static final String SELECTED_DOCUMENT_ITEM = "com.obbebex.tessy.views.documenttree.selectedDocumentItem";//$NON-NLS-1$

    private static final String NONE = "None";//$NON-NLS-1$
    private static final String LOCKED = "Locked";//$NON-NLS-1$
    private static final String MULTIPLE = "Multiple";//$NON-NLS-1$
    private static final String DOCUMENT = "Document";//$NON-NLS-1$
    private static final String FOLDER = "Folder";//$NON-NLS-1$
    private static final String MODULE = "Module";//$NON-NLS-1$
    private static final String TESTOBJECT = "TestObject";//$NON-NLS-1$
    private static final String TESTRUN = "TestRun";//$NON-NLS-1$

    /**
     * State of a selected test run: Locked, Valid, Invalid or ForceInvalid, or None when the
     * selection is not a single test run.
     */
    private static final String SELECTED_TESTRUN = "com.obbebex.tessy.views.documenttree.selectedTestRun";//$NON-NLS-1$
    private static final String VALID = "Valid";//$NON-NLS-1$
    private static final String INVALID = "Invalid";//$NON-NLS-1$
    private static final String FORCE_INVALID = "ForceInvalid";//$NON-NLS-1$


    /**
     * Boolean flags; only a single selected element can make any of them true.
     */
    private static final String CAN_EXECUTE= "com.obbebex.tessy.views.documenttree.canExecute"; //$NON-NLS-1$
    private static final String CAN_GENERATE_REPORT = "com.obbebex.tessy.views.documenttree.canGenerateReport";//$NON-NLS-1$

    private static final String CAN_EXPORT_TESTOBJECT = "com.obbebex.tessy.views.documenttree.canExportTestObject";//$NON-NLS-1$

    private static final String CAN_IMPORT_TESTOBJECT = "com.obbebex.tessy.views.documenttree.canImportTestObject";//$NON-NLS-1$

    public DocumentTreeViewSourceProvider() {
    }

    @Override
    public void dispose() {
    }

    @Override
    public Map getCurrentState() {
        // Initial values are null and cover three of the seven provided names; the four flags
        // first get values when updateSources fires.
        Map<String, String> values = new HashMap<String, String>();
        values.put(DOCUMENT_VIEW_ACTIVE, null);
        values.put(SELECTED_DOCUMENT_ITEM, null);
        values.put(SELECTED_TESTRUN, null);
        return values;
    }

    @Override
    public String[] getProvidedSourceNames() {
        return new String[] { DOCUMENT_VIEW_ACTIVE,SELECTED_DOCUMENT_ITEM,
                SELECTED_TESTRUN, CAN_EXECUTE, CAN_GENERATE_REPORT, CAN_EXPORT_TESTOBJECT, CAN_IMPORT_TESTOBJECT};
    }

    private void fireSourceChanged(String sourceName, Object sourceValue) {
        // Every variable is fired with the same fixed source priority value.
        super.fireSourceChanged(4194304, sourceName, sourceValue);
    }

    @Override
    public void initialize(IServiceLocator locator) {
        // updateSources runs on post-selection changes in the document tree view, on perspective
        // activation, on window opening and on model STATE events. perspectiveChanged and the
        // other window callbacks do nothing.
        UI.addWindowListener(this);
        UI.addPerspectiveListener(this);
        UI.addPostSelectionListener("com.obbebex.tessy.views.DocumentTreeView", this);
        EventHandler listener = new TessyEventListener();
        // Only STATE events about model objects reach the listener, which handles them in batches
        // on the UI thread.
        EventFilter filter = new EventFilterBuilder().types(new EventType[] {CommonEvent.STATE})
                .classes(new Class[] {TessyObject.class}).build();
        EventService service = Services.require(EventService.class);
        service.addBatchListener(listener, filter);
    }

    @Override
    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        // The passed part and selection are ignored; updateSources rereads the tree view's
        // selection through UI.
        updateSources();
    }

    @Override
    public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
        updateSources();
    }

    @Override
    public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {
    }

    @Override
    public void windowOpened(IWorkbenchWindow window) {
        updateSources();
    }

    @Override
    public void windowClosed(IWorkbenchWindow window) {
    }

    @Override
    public void windowActivated(IWorkbenchWindow window) {
    }

    @Override
    public void windowDeactivated(IWorkbenchWindow window) {
    }

    private void updateSources() {
        IWorkbenchPage page = UI.getActivePage();
        String perspectiveId = page == null ? null : page.getPerspective().getId();
        fireSourceChanged(DOCUMENT_VIEW_ACTIVE, "com.obbebex.tessy.perspective.overview".equals(perspectiveId) ? ACTIVE : INACTIVE);

        IStructuredSelection selection = UI.getStructuredSelection("com.obbebex.tessy.views.DocumentTreeView");

        // Default status if no selection is available
        if (selection.isEmpty()) {
            fireSourceChanged(SELECTED_DOCUMENT_ITEM, NONE);
            fireSourceChanged(SELECTED_TESTRUN, NONE);
            fireSourceChanged(CAN_EXECUTE, Boolean.valueOf(false));
            fireSourceChanged(CAN_GENERATE_REPORT, Boolean.valueOf(false));
            fireSourceChanged(CAN_EXPORT_TESTOBJECT, Boolean.valueOf(false));
            fireSourceChanged(CAN_IMPORT_TESTOBJECT, Boolean.valueOf(false));
        } else {// have selection
            if (selection.size() > 1) {
                // In a multi-selection, one locked model object is enough to report Locked;
                // otherwise Multiple. Every flag is false, so two unlocked test objects give
                // Multiple with canExecute false.
                boolean locked = false;
                for (Object object : selection.toArray()) {
                    if (object instanceof TessyObject<?> && ((TessyObject<?>) object).getLocked()) {
                        locked = true;
                        break;
                    }
                }
                fireSourceChanged(SELECTED_DOCUMENT_ITEM, locked ? LOCKED : MULTIPLE);
                fireSourceChanged(SELECTED_TESTRUN, NONE);
                fireSourceChanged(CAN_EXECUTE, Boolean.valueOf(false));
                fireSourceChanged(CAN_GENERATE_REPORT, Boolean.valueOf(false));
                fireSourceChanged(CAN_EXPORT_TESTOBJECT, Boolean.valueOf(false));
                fireSourceChanged(CAN_IMPORT_TESTOBJECT, Boolean.valueOf(false));
            } else {
                Object element = selection.getFirstElement();
                // The lock check comes first, so a locked module reports Locked, not Module. The
                // type checks follow in order, and an element matching none of them is None.
                if (element instanceof TessyObject<?> && ((TessyObject<?>) element).getLocked()) {
                    fireSourceChanged(SELECTED_DOCUMENT_ITEM, LOCKED);
                } else if (element instanceof Document) {
                    fireSourceChanged(SELECTED_DOCUMENT_ITEM, DOCUMENT);
                } else if (element instanceof Folder) {
                    fireSourceChanged(SELECTED_DOCUMENT_ITEM, FOLDER);
                } else if (element instanceof Module) {
                    fireSourceChanged(SELECTED_DOCUMENT_ITEM, MODULE);
                } else if (element instanceof TestObject) {
                    fireSourceChanged(SELECTED_DOCUMENT_ITEM, TESTOBJECT);
                } else if (element instanceof TestRun) {
                    fireSourceChanged(SELECTED_DOCUMENT_ITEM, TESTRUN);
                } else {
                    fireSourceChanged(SELECTED_DOCUMENT_ITEM,NONE);
                }
                // test run selection state
                if (element instanceof TestRun) {
                    // A locked run is Locked and a valid run is Valid. An invalid run is
                    // ForceInvalid if it is listed after its test object's active run, otherwise
                    // Invalid.
                    TestRun testRun = (TestRun) element;
                    if (testRun.getLocked()) {
                        fireSourceChanged(SELECTED_TESTRUN, LOCKED);
                    } else if(!testRun.isInvalid()){
                        fireSourceChanged(SELECTED_TESTRUN, VALID);
                    } else {
                        // invalid run that comes after the active test run
                        List<TestRun> testRuns = testRun.getTestObject().getTestRuns();
                        TestRun activeTestRun = testRun.getTestObject().getActiveTestRun();
                        // Example: with runs [r0, r1, r2] and r1 active, an invalid r2 has index 2
                        // > 1 and gives ForceInvalid, while an invalid r0 gives Invalid. With no
                        // active run, every invalid run is Invalid.
                        boolean isForce = activeTestRun == null ? false : testRuns.indexOf(testRun) > testRuns.indexOf(activeTestRun);
                        fireSourceChanged(SELECTED_TESTRUN, isForce ? FORCE_INVALID : INVALID);
                    }
                } else {
                    fireSourceChanged(SELECTED_TESTRUN, NONE);                }

                // compute can execute state
                boolean canExecute = false;
                if(element instanceof TestObject) {
                    TestObject testObject = (TestObject) element;
                    // A test object can execute only if it is not read-only, is unlocked and its
                    // test data state contains EXECUTEABLE; any other element gives false.
                    canExecute =  !testObject.isReadOnly() && !testObject.getLocked() && testObject.getTestDataState().contains(TestDataState.EXECUTEABLE);
                }
                fireSourceChanged(CAN_EXECUTE, Boolean.valueOf(canExecute));

                // compute can report state
                boolean canGenerateReport = false ;
                // A report needs an unlocked test object that has a test result, or an unlocked
                // test run that is not invalid.
                if(element instanceof TestObject) {
                    TestObject testObject = (TestObject) element;
                    canGenerateReport = !testObject.getLocked() && testObject.getTestResult()!=null;
                } else if(element instanceof TestRun) {
                    TestRun testRun = (TestRun) element;
                    canGenerateReport = !testRun.getLocked() && !testRun.isInvalid();
                }
                fireSourceChanged(CAN_GENERATE_REPORT, Boolean.valueOf(canGenerateReport));

                boolean canExport = false;
                if(element instanceof TestObject) {
                    TestObject testObject = (TestObject) element;
                    // Export depends only on the owning module having test type UNIT; the lock
                    // state is not checked.
                    canExport = testObject.getModule().getTestType() == TestType.UNIT;
                }
                fireSourceChanged(CAN_EXPORT_TESTOBJECT, Boolean.valueOf(canExport));


                boolean canImport = false;
                if(element instanceof TestObject) {
                    TestObject testObject = (TestObject) element;
                    boolean isUnit =  testObject.getModule().getTestType() == TestType.UNIT;
                    // Import also needs the test object state to share no value with REMOVED,
                    // INTERFACE_CHANGED or INTERFACE_IS_EMPTY. For example, a UNIT test object in
                    // state INTERFACE_CHANGED gives false.
                    canImport = isUnit && Collections.disjoint(testObject.getTestObjectState(), EnumSet.of(TestObjectState.REMOVED, TestObjectState.INTERFACE_CHANGED, TestObjectState.INTERFACE_IS_EMPTY));
                }
                fireSourceChanged(CAN_IMPORT_TESTOBJECT, Boolean.valueOf(canImport));
            }
        }
    }

    /**
     *  Handle UI Thread events
     */
    private class TessyEventListener extends EventHandler {

        /**
         * Any batch recomputes every variable for the current selection, whichever object the
         * events concern.
         */
        @Override
        protected void handleInUIThread(EventBatch events) {
            updateSources();
        }

    }
}
