/*
 * Swing action that opens the help system at the topic key "diffviewer" through the library's Help
 * class; it keeps no state and does nothing else.
 */
package com.obbebex.dt.actions;

import com.obbebex.tessy.library.Help;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ContentAction extends AbstractAction
{
    private static final long serialVersionUID = -1573669269858374022L;


    public ContentAction()
    {
        super("contentAction");
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
    {
        Help.openHelp("diffviewer");
    }
}
