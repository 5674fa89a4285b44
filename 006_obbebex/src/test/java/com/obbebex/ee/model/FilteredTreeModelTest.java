/*
 * Checks that a node appended through FilteredTreeModel reaches a JTree already built on that
 * model, by counting the tree's visible rows before and after the append.
 */
package com.obbebex.ee.model;

import static org.junit.Assert.assertEquals;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

public class FilteredTreeModelTest {

    @Test
    public void anAppendedNodeShowsInTheTree() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Configuration");
        root.add(new DefaultMutableTreeNode("General"));
        FilteredTreeModel model = new FilteredTreeModel(root);
        JTree tree = new JTree(model);
        assertEquals(2, tree.getRowCount());

        // The parent is passed as a new node that only carries the root's text, not the root
        // object itself, yet the child still appears as the third visible row.
        model.appendNode(new DefaultMutableTreeNode("Configuration"), new DefaultMutableTreeNode("Configurations"));

        assertEquals(3, tree.getRowCount());
        assertEquals("Configurations", tree.getPathForRow(2).getLastPathComponent().toString());
    }
}
