package com.obbebex.dt.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreePath;

import com.obbebex.dt.gui.DtTree;
import com.obbebex.dt.gui.DtTreeNode;
import com.obbebex.dt.main.DiffTool;

/**
 * Navigation in the diff tree of the main window: the next or previous node with differences,
 * and the next node whose name holds a text, counted from the selected node.
 */
public class TreeUtils {

    public static TreePath nextDiff() {
        return find(null, false, true);
    }

    public static TreePath prevDiff() {
        return find(null, false, false);
    }

    public static TreePath findText(String text, boolean caseSensitive, boolean forward) {
        // The search text is lowered once here; each node name is lowered during the search.
        return find(caseSensitive ? text : text.toLowerCase(), caseSensitive, forward);
    }

    /** The first node after (or before) the selection that differs, or whose name holds the text. */
    private static TreePath find(String text, boolean caseSensitive, boolean forward) {
        DtTree tree = DiffTool.getMainControl().getTree();
        if (tree == null) {
            return null;
        }
        List<DtTreeNode> nodes = new ArrayList<DtTreeNode>();
        // The whole tree is flattened in preorder, root included, so one list serves both
        // directions.
        for (Enumeration<?> e = ((DtTreeNode) tree.getModel().getRoot()).preorderEnumeration(); e.hasMoreElements();) {
            nodes.add((DtTreeNode) e.nextElement());
        }
        if (!forward) {
            // Reversed for a backward search, so the same forward scan below finds the previous
            // node.
            Collections.reverse(nodes);
        }
        TreePath selection = tree.getSelectionPath();
        // Without a selection the search starts at the first node of the list, which is the last
        // preorder node when going backward. The search never wraps; past the end it returns null.
        int start = selection == null ? 0 : nodes.indexOf(selection.getLastPathComponent()) + 1;
        for (int i = start; i < nodes.size(); i++) {
            DtTreeNode node = nodes.get(i);
            boolean match;
            // A null text means a search for the next node with differences.
            if (text == null) {
                match = node.getHasDiff();
            } else {
                String name = String.valueOf(node.getUserObject());
                match = (caseSensitive ? name : name.toLowerCase()).contains(text);
            }
            if (match) {
                return new TreePath(node.getPath());
            }
        }
        return null;
    }
}
