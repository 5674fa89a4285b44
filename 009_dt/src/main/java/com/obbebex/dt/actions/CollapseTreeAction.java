/*
 * Swing action that collapses every node of the main tree and then empties the content panes
 * through the main control.
 */
package com.obbebex.dt.actions;

import com.obbebex.dt.main.DiffTool;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CollapseTreeAction extends AbstractAction
{
    private static final long serialVersionUID = -6175513240346309211L;


    public CollapseTreeAction()
    {
        super("collapse-tree");
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
    {

        DiffTool.getMainControl().getTree().collapseAll();
        // Runs after collapsing, so the panes end up empty whatever node was selected before.
        DiffTool.getMainControl().clearPaneContents();
    }
}
