/*
 * Starts the diff tool, builds a DtTree of three test cases with one test step each, and checks
 * that expandAll sends every expansion event on the Swing event thread. A listener records
 * isEventDispatchThread once for each treeExpanded call, and the recorded list must be three
 * trues.
 */
package com.obbebex.dt.gui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;

import org.junit.Test;

import com.obbebex.dt.main.DiffTool;

public class DtTreeTest {

    /** Expand All, picked from the menu, opens every test case on the event thread. */
    @Test
    public void expandAllExpandsOnTheEventThread() throws Exception {
        // Starting the application creates the main control and frame; the frame is hidden again
        // before the assertion.
        DiffTool.main(new String[0]);
        DtTreeNode root = new DtTreeNode();
        for (int c = 1; c <= 3; c++) {
            DtTreeNode tc = new DtTreeNode(String.valueOf(c), DtTreeNode.TESTCASE);
            tc.add(new DtTreeNode("1", DtTreeNode.TESTSTEP));
            root.add(tc);
        }
        final DtTree tree = new DtTree(root);
        final List<Boolean> onEventThread = Collections.synchronizedList(new ArrayList<Boolean>());
        tree.addTreeExpansionListener(new TreeExpansionListener() {
            public void treeExpanded(TreeExpansionEvent e) {
                onEventThread.add(SwingUtilities.isEventDispatchThread());
            }

            public void treeCollapsed(TreeExpansionEvent e) {
            }
        });

        SwingUtilities.invokeAndWait(() -> tree.expandAll());
        // Waits at most 50 rounds of about 100 ms each, so about 5 s, for three events. Each round
        // runs an empty invokeAndWait, which first lets queued event-thread work run. Fewer than
        // three events makes the assertion fail on the list length.
        for (int i = 0; i < 50 && onEventThread.size() < 3; i++) {
            SwingUtilities.invokeAndWait(() -> { });
            Thread.sleep(100);
        }
        DiffTool.getMainControl().getMainFrame().setVisible(false);

        assertEquals(Arrays.asList(true, true, true), onEventThread);
    }
}
