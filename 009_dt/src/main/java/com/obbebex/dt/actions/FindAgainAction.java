/*
 * Swing action that triggers the main control's searchF3 search.
 */
package com.obbebex.dt.actions;

import com.obbebex.dt.main.DiffTool;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class FindAgainAction extends AbstractAction
{
    private static final long serialVersionUID = 1L;

    public FindAgainAction()
    {
        super("find-again");
    }

    public void actionPerformed(ActionEvent e)
    {
        // Checked here too, so a direct call while the action is disabled starts no search.
        if (isEnabled())
        {
            DiffTool.getMainControl().searchF3();
        }
    }
}
