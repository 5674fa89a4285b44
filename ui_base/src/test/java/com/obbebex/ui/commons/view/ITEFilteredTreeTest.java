package com.obbebex.ui.commons.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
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

    private final Shell shell = new Shell(Display.getDefault());

    /** The workbench preferences FilteredTree reads, without a running workbench. */
    @BeforeClass
    public static void setUpPreferences() {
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
        tree.getViewer().setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                return ((List<?>) input).toArray();
            }

            @Override
            public Object[] getChildren(Object parent) {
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
        });
        tree.createFixedColumn("Variable", null, 150, new ColumnLabelProvider(), null);
        tree.setOnlyFillable(true);
        tree.triggerDynamicRealColumns();
        for (int i = 1; i <= 20; i++) {
            tree.createVirtualColumn("Step " + i, null, null, new StepLabels("" + i), null);
        }
        tree.getViewer().setInput(Arrays.asList("x", "y"));
        shell.layout(true, true);
        Display.getDefault().readAndDispatch();

        int shown = tree.getVisibleVirtualColumns().size();
        assertTrue("some but not all steps fit: " + shown, shown > 0 && shown < 20);
        final List<String> left = new ArrayList<String>();
        final List<String> entered = new ArrayList<String>();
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

        tree.scrollTo(10);

        assertEquals(10, tree.getIndex());
        assertEquals("Step 11", tree.getVisibleColumn(0).toString());
        assertEquals("Step 11", tree.getViewer().getTree().getColumn(1).getText());
        assertEquals("x@11", tree.getViewer().getTree().getItem(0).getText(1));
        assertEquals(10, tree.getVirtualColumnIndex(tree.getViewer().getTree().getColumn(1)));
        assertEquals(shown, left.size());
        assertEquals("Step 1", left.get(0));
        assertEquals(shown, entered.size());
        assertEquals("Step 11", entered.get(0));

        tree.scrollTo(100);
        assertEquals(20 - shown, tree.getIndex());
        assertEquals("Step 20", tree.getVisibleColumn(shown - 1).toString());
    }
}
