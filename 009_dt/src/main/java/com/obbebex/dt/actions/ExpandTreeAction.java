/*
 * Swing action that expands every node of the main tree through the main control. Unlike the
 * collapse action, it leaves the content panes as they are.
 */
package com.obbebex.dt.actions;

import com.obbebex.dt.main.DiffTool;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ExpandTreeAction extends AbstractAction
{
    private static final long serialVersionUID = -2350041308641104211L;


    public ExpandTreeAction()
    {
        super("expand-tree");
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
    {
        DiffTool.getMainControl().getTree().expandAll();
    }
}
