/*
 * Puts a test object node with prolog and epilog children into the shared tree and selects it. The
 * test then checks that an editor change event for the test object epilog tab moves the selection
 * to the epilog node.
 */
package com.obbebex.uce.gui;

import static org.junit.Assert.assertSame;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.junit.Test;

import com.obbebex.uce.event.EditorChangeEvent;
import com.obbebex.uce.model.TestObject;
import com.obbebex.uce.tree.EpilogNode;
import com.obbebex.uce.tree.PrologNode;
import com.obbebex.uce.tree.TestObjectNode;

public class ListenerTest {

    @Test
    public void testObjectEpilogEditorSelectsTheEpilogNode() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        TestObjectNode testObject = new TestObjectNode(new TestObject(null, "f", 1));
        PrologNode prolog = new PrologNode();
        EpilogNode epilog = new EpilogNode();
        testObject.add(prolog);
        testObject.add(epilog);
        root.add(testObject);
        // UCETree.THIS is a single shared tree, so the test swaps in a model built from this small
        // tree.
        UCETree.THIS.setModel(new DefaultTreeModel(root));
        UCETree.THIS.selectNode(testObject, false);

        Listener.PrologEditorTabListener.editorChanged(
                new EditorChangeEvent(this, PrologEpilogTabPane.TESTOBJECT_EPILOG));

        assertSame(epilog, UCETree.THIS.getSelectedNode());
    }
}
