package com.obbebex.tessy.views.testitem;

import com.obbebex.event.api.EventBatch;
import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventService;
import com.obbebex.event.util.EventFilterBuilder;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItemContainer;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.ui.commons.EventHandler;
import com.obbebex.ui.commons.UI;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;

/**
 * The test cases and test steps of the test object selected in the document tree. Its selection,
 * the model's test items, is what the test data, test definition, plot and usercode views follow
 * and what Execute Test Cases runs.
 */
public class TestItemView extends ViewPart {
    public static final String ID = "com.obbebex.tessy.views.TestItemView";

    private TreeViewer fViewer;
    private final EventService fEventService = Services.require(EventService.class);

    private final ISelectionListener fDocumentSelectionListener = new ISelectionListener() {
        @Override
        public void selectionChanged(final IWorkbenchPart part, final ISelection selection) {
            setTestObject(UI.getSelectedElement(selection, TestObject.class));
        }
    };

    /** Test items made, removed, renumbered or renamed (e.g. by the classification tree) show at once. */
    private final EventHandler fModelListener = new EventHandler() {
        @Override
        protected EventFilter createEventFilter(final EventFilterBuilder builder) {
            // Filtered by class, not by test object: any tree item made, deleted, restructured or
            // changed refreshes the whole tree.
            return builder.types(CommonEvent.CREATED, CommonEvent.DELETED, CommonEvent.STRUCTURE, CommonEvent.PROPERTY)
                    .classes(TessyTreeItem.class).build();
        }

        @Override
        protected void handleInUIThread(final EventBatch batch) {
            // Events may arrive after the view is closed or before a test object is chosen; the
            // refresh is skipped then.
            if (!fViewer.getControl().isDisposed() && fViewer.getInput() != null) {
                fViewer.refresh();
            }
        }
    };

    @Override
    public void createPartControl(final Composite parent) {
        fViewer = createViewer(parent);
        final MenuManager menuManager = new MenuManager();
        fViewer.getControl().setMenu(menuManager.createContextMenu(fViewer.getControl()));
        getSite().registerContextMenu(menuManager, fViewer);
        // The viewer is the site's selection provider, so other views see the selected test items.
        getSite().setSelectionProvider(fViewer);
        UI.addPostSelectionListener("com.obbebex.tessy.views.DocumentTreeView", fDocumentSelectionListener, this);
        fEventService.addBatchListener(fModelListener);
        // Takes the current document tree selection at once rather than waiting for the next
        // change.
        setTestObject(UI.getSelectedElement("com.obbebex.tessy.views.DocumentTreeView", TestObject.class));
    }

    /** The tree of the test object's test cases (and groups) with their test steps. */
    static TreeViewer createViewer(final Composite parent) {
        // MULTI lets several test items be selected together.
        final TreeViewer viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        viewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(final Object input) {
                return getChildren(input);
            }

            @Override
            public Object[] getChildren(final Object element) {
                // Anything that is not a TestItemContainer is a leaf.
                return element instanceof TestItemContainer ? ((TestItemContainer<?>) element).getTestItems().toArray() : new Object[0];
            }

            @Override
            public Object getParent(final Object element) {
                return element instanceof TessyTreeItem ? ((TessyTreeItem) element).getParent() : null;
            }

            @Override
            public boolean hasChildren(final Object element) {
                // Builds the children array to decide; an empty container shows no expand arrow.
                return getChildren(element).length > 0;
            }
        });
        viewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(final Object element) {
                final String name = ((TessyTreeItem) element).getName();
                // An empty or null name adds nothing, so a step reads "1.2" rather than "1.2 ".
                final String suffix = name == null || name.isEmpty() ? "" : " " + name;
                if (element instanceof TestStep) {
                    return String.format("%d.%d%s", ((TestStep) element).getTestCaseNumber(), ((TestStep) element).getTestStepNumber(), suffix);
                }
                if (element instanceof TestCase) {
                    return String.format("%d%s", ((TestCase) element).getTestCaseNumber(), suffix);
                }
                // Other items show their name alone, which may be null.
                return name;
            }
        });
        return viewer;
    }

    private void setTestObject(final TestObject testObject) {
        // Identity check: selecting the same test object again keeps the tree's expansion and
        // selection instead of resetting them.
        if (fViewer.getInput() != testObject) {
            fViewer.setInput(testObject);
            // Test steps show without expanding each test case by hand.
            fViewer.expandAll();
        }
    }

    @Override
    public void setFocus() {
        fViewer.getControl().setFocus();
    }

    @Override
    public void dispose() {
        // Removes the model listener so the event service no longer calls this view.
        fEventService.removeBatchListener(fModelListener);
        super.dispose();
    }
}
