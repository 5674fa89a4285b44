/*
 * Swing action that moves the tree selection to the previous difference found by TreeUtils and
 * scrolls that node into view.
 */
package com.obbebex.dt.actions;

import com.obbebex.dt.main.DiffTool;
import com.obbebex.dt.utils.TreeUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.tree.TreePath;

public class PrevDiffAction extends AbstractAction
{
    private static final long serialVersionUID = 8642389048157643098L;


    public PrevDiffAction()
    {
        super("prev-diff");
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
    {
        TreePath treePath = TreeUtils.prevDiff();
        // A null path from TreeUtils leaves the selection and the scroll position unchanged.
        // Otherwise the node is selected first, then made visible.
        if (treePath != null)
        {
            DiffTool.getMainControl().getTree().setSelectionPath(treePath); 
            DiffTool.getMainControl().getTree().scrollPathToVisible(treePath);
        }
    }
}
