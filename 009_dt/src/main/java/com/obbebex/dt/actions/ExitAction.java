/*
 * Swing action that asks the main control to close the application; all the shutdown work is done
 * by closeApplication.
 */
package com.obbebex.dt.actions;

import com.obbebex.dt.main.DiffTool;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ExitAction extends AbstractAction
{
    private static final long serialVersionUID = 3544672875685753392L;


    public ExitAction()
    {
        super("exit");
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
    {
        DiffTool.getMainControl().closeApplication();
    }
}
