/*
 * Swing action that opens the about dialog over the application's main frame. No reference to the
 * dialog is kept, since the dialog builds and shows itself.
 */
package com.obbebex.dt.actions;

import com.obbebex.dt.gui.DtAboutDialog;
import com.obbebex.dt.main.DiffTool;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class AboutAction extends AbstractAction
{
    private static final long serialVersionUID = -4012148710265876391L;


    public AboutAction()
    {
        super("aboutAction");
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
    {
        new DtAboutDialog(DiffTool.getMainControl().getMainFrame());
    }
}
