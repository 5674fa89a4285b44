/*
 * Tests two behaviours of ITEFilteredTree. In the first, twenty virtual test-step columns scroll
 * through the real tree columns available after a fixed column, and listeners hear which columns
 * left and which entered. In the second, Return in a cell editor commits the typed value and opens
 * the same column on the next row. Rows come from a plain list through LIST, and the step columns
 * label each row as "row@step". A preference callback is installed before any test runs, because
 * the tree reads workbench preferences even without a running workbench.
 */
package com.obbebex.ui.commons.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.internal.util.PrefUtil;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obbebex.ui.commons.api.VirtualColunmVisibilityListener;
import com.obbebex.ui.commons.view.ITEFilteredTree.VirtualColumn;

public class ITEFilteredTreeTest {

    /** The value of a row in a test step column: "row@step". */
    private static class StepLabels extends ITEFilteredTreeCellLabelProvider {
        /**
         * Text appended after "@" in every cell of this column.
         */
        final String step;

        StepLabels(String step) {
            this.step = step;
        }

        @Override
        public String getText(Object element) {
            return element + "@" + step;
        }

        @Override
        public Image getImage(Object element) {
            return null;
        }

        /**
         * The drawing hooks are left empty; the tests check only item text from getText.
         */
        @Override
        protected void measure(Event event, Object element) {
        }

        @Override
        protected void paint(Event event, Object element) {
        }

        @Override
        protected void erase(Event event, Object element) {
        }
    }

    /**
     * JUnit creates a new instance for each test, so each test gets a fresh shell, which tearDown
     * disposes.
     */
    private final Shell shell = new Shell(Display.getDefault());

    /** The tree's content: the rows of a list. */
    private static final ITreeContentProvider LIST = new ITreeContentProvider() {
        @Override
        public Object[] getElements(Object input) {
            // The viewer input must be a List, otherwise this cast fails.
            return ((List<?>) input).toArray();
        }

        @Override
        public Object[] getChildren(Object parent) {
            // No row has children, so each list element is a top-level tree item.
            return new Object[0];
        }

        @Override
        public Object getParent(Object element) {
            return null;
        }

        @Override
        public boolean hasChildren(Object element) {
            return false;
        }
    };

    /** The workbench preferences FilteredTree reads, without a running workbench. */
    @BeforeClass
    public static void setUpPreferences() {
        // A PreferenceStore built without a file name lives only in memory.
        final IPreferenceStore store = new PreferenceStore();
        PrefUtil.setUICallback(new PrefUtil.ICallback() {
            @Override
            public IPreferenceStore getPreferenceStore() {
                return store;
            }

            @Override
            public void savePreferences() {
            }
        });
    }

    @After
    public void tearDown() {
        shell.dispose();
    }

    @Test
    public void scrollingShowsTheLaterTestStepsInTheRealColumnsAndTellsWhichLeftAndEntered() {
        shell.setLayout(new FillLayout());
        shell.setSize(600, 300);
        ITEFilteredTree tree = new ITEFilteredTree(shell, SWT.FULL_SELECTION | SWT.BORDER, SWT.LEFT, new PatternFilter(),
                true, 75, SWT.NONE);
        tree.getViewer().setContentProvider(LIST);
        // The fixed column takes real column 0, so the virtual step columns start at real column
        // 1, as the assertions below read it.
        tree.createFixedColumn("Variable", null, 150, new ColumnLabelProvider(), null);
        tree.setOnlyFillable(true);
        tree.triggerDynamicRealColumns();
        // The loop creates "Step 1" to "Step 20"; for step 11, row "x" reads "x@11".
        for (int i = 1; i <= 20; i++) {
            tree.createVirtualColumn("Step " + i, null, null, new StepLabels("" + i), null);
        }
        tree.getViewer().setInput(Arrays.asList("x", "y"));
        // Layout plus one dispatch gives the tree its width before the visible step columns are
        // counted.
        shell.layout(true, true);
        Display.getDefault().readAndDispatch();

        int shown = tree.getVisibleVirtualColumns().size();
        // With a 600 px shell and a 150 px fixed column, the count must lie strictly between 0 and
        // 20; the message reports it when it does not.
        assertTrue("some but not all steps fit: " + shown, shown > 0 && shown < 20);
        final List<String> left = new ArrayList<String>();
        final List<String> entered = new ArrayList<String>();
        // The listener is added only after the first layout, so it records just the changes made
        // by the scrolls below.
        tree.addVirtualColunmVisibilityListener(new VirtualColunmVisibilityListener() {
            @Override
            public void virtualColumnsEntered(List<VirtualColumn> columns) {
                for (VirtualColumn column : columns) {
                    entered.add(column.toString());
                }
            }

            @Override
            public void virtualColumnsLeave(List<VirtualColumn> columns) {
                for (VirtualColumn column : columns) {
                    left.add(column.toString());
                }
            }
        });

        // Index 10 is zero-based, so "Step 11" becomes the first visible step in real column 1,
        // its row "x" reads "x@11", and real column 1 maps back to virtual index 10.
        tree.scrollTo(10);

        assertEquals(10, tree.getIndex());
        assertEquals("Step 11", tree.getVisibleColumn(0).toString());
        assertEquals("Step 11", tree.getViewer().getTree().getColumn(1).getText());
        assertEquals("x@11", tree.getViewer().getTree().getItem(0).getText(1));
        assertEquals(10, tree.getVirtualColumnIndex(tree.getViewer().getTree().getColumn(1)));
        // The assertions expect the whole first page to leave, starting with "Step 1", and an
        // equal number to enter, starting with "Step 11".
        assertEquals(shown, left.size());
        assertEquals("Step 1", left.get(0));
        assertEquals(shown, entered.size());
        assertEquals("Step 11", entered.get(0));

        // An index past the end is expected to stop at 20 - shown, so the last page stays full;
        // with 6 shown the index is 14 and the sixth visible column is "Step 20".
        tree.scrollTo(100);
        assertEquals(20 - shown, tree.getIndex());
        assertEquals("Step 20", tree.getVisibleColumn(shown - 1).toString());
    }

    @Test
    public void returnTakesTheTypedValueAndEditsTheCellBelowWhichTakesItsValueToo() {
        shell.setLayout(new FillLayout());
        shell.setSize(400, 300);
        final ITEFilteredTree tree = new ITEFilteredTree(shell, SWT.FULL_SELECTION | SWT.BORDER, SWT.LEFT, new PatternFilter(),
                true, 75, SWT.NONE);
        tree.getViewer().setContentProvider(LIST);
        final Map<Object, Object> values = new HashMap<Object, Object>();
        // The same editor instance is returned for every row, so its one Text control is reused as
        // editing moves down.
        final ITEFilteredTreeCellEditor editor = new ITEFilteredTreeCellEditor(tree.getViewer().getTree(), tree);
        tree.createFixedColumn("Variable", null, 100, new ColumnLabelProvider(), null);
        tree.createFixedColumn("Value", null, 100, new ColumnLabelProvider(), new EditingSupport(tree.getViewer()) {
            @Override
            protected CellEditor getCellEditor(Object element) {
                return editor;
            }

            @Override
            protected boolean canEdit(Object element) {
                return true;
            }

            @Override
            protected Object getValue(Object element) {
                // A row without a stored value starts with an empty string.
                return values.containsKey(element) ? values.get(element) : "";
            }

            @Override
            protected void setValue(Object element, Object value) {
                values.put(element, value);
            }
        });
        tree.getViewer().setInput(Arrays.asList("a", "b", "c"));
        // The shell is opened so the cell editor's control can be shown and focused.
        shell.open();

        // Column 1 is the editable "Value" column, opened here on the first row.
        tree.getViewer().editElement("a", 1);
        // The first Return is expected to store "5" for "a" and open row "b"; the second stores
        // "7" for "b" and opens row "c".
        typeAndReturn((Text) editor.getControl(), "5");
        typeAndReturn((Text) editor.getControl(), "7");

        assertEquals("5", values.get("a"));
        assertEquals("7", values.get("b"));
        assertTrue(tree.getViewer().isCellEditorActive());
        assertEquals("c", tree.getFocusCell().getElement());
    }

    /** Types the text into the open cell editor and presses Return, as the user does. */
    private static void typeAndReturn(Text text, String value) {
        // setText raises no key events, so the Return traversal is sent by hand.
        text.setText(value);
        Event traverse = new Event();
        traverse.detail = SWT.TRAVERSE_RETURN;
        // With doit set to true, the traversal is allowed to go ahead.
        traverse.doit = true;
        text.notifyListeners(SWT.Traverse, traverse);
        // SWT also raises DefaultSelection for Return in a single-line Text, so listeners on
        // either event see the key.
        text.notifyListeners(SWT.DefaultSelection, new Event());
        // Events are dispatched until none are left, so anything posted to the display runs before
        // the next typing or assertion.
        while (Display.getDefault().readAndDispatch()) {
        }
    }
}
