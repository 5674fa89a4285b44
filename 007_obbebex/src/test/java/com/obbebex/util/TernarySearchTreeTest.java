/*
 * Tests the ternary search tree's prefix matching and removal, and UndoHandler undoing an edit of
 * a plain Swing document.
 */
package com.obbebex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.swing.text.PlainDocument;

import org.junit.Test;

import com.obbebex.swing.util.UndoHandler;

public class TernarySearchTreeTest {

    @Test
    public void prefixMatchListsCompletionsInOrder() {
        TernarySearchTree tree = new TernarySearchTree();
        tree.put("counter", "a");
        tree.put("count", "b");
        tree.put("value", "c");
        tree.put("cnt", null);
        assertEquals(Arrays.asList("count", "counter"), tree.matchPrefix("cou", false));
        // With true, "cnt", stored with a null value, is listed too; with false it is left out;
        // matches come back in alphabetical order.
        assertEquals(Arrays.asList("cnt", "count", "counter"), tree.matchPrefix("c", true));
        assertEquals(Arrays.asList("count", "counter"), tree.matchPrefix("c", false));
        assertTrue(tree.matchPrefix("x", true).isEmpty());
        assertEquals("c", tree.remove("value"));
        assertNull(tree.get("value"));
    }

    @Test
    public void undoHandlerUndoesDocumentEdit() throws Exception {
        PlainDocument doc = new PlainDocument();
        UndoHandler undo = new UndoHandler();
        doc.addUndoableEditListener(undo);
        doc.insertString(0, "x = 1;", null);
        assertTrue(undo.getUndoAction().isEnabled());
        // A null event is enough here; undoing the insert empties the document and enables redo.
        undo.getUndoAction().actionPerformed(null);
        assertEquals(0, doc.getLength());
        assertTrue(undo.getRedoAction().isEnabled());
    }
}
