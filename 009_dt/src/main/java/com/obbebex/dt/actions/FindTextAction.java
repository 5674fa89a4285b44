/*
 * Swing action that starts the main control's dialog-driven text search.
 */
package com.obbebex.dt.actions;

import com.obbebex.dt.main.DiffTool;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class FindTextAction extends AbstractAction
{
    private static final long serialVersionUID = 1L;

    public FindTextAction()
    {
        super("find-text");
    }

    public void actionPerformed(ActionEvent e)
    {
        // A direct call while the action is disabled is ignored, matching the find-again action.
        if (isEnabled())
        {
            DiffTool.getMainControl().searchWithDialog();
        }
    }
}
