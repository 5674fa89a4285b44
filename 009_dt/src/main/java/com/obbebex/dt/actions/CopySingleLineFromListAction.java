/*
 * Popup-menu action that copies the selected entries of a DtList to the system clipboard, one
 * entry per line.
 */
package com.obbebex.dt.actions;

import com.obbebex.dt.gui.DtList;
import com.obbebex.dt.utils.StringUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class CopySingleLineFromListAction extends AbstractAction
{
    private static final long serialVersionUID = 4611428096748397097L;

    public CopySingleLineFromListAction()
    {
        super("copy-single-line-from-list");
    } 
    
    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
    {
        DtList list = null;
        // As in the copy-all action, the list is the invoker of the popup menu that holds this
        // menu item, so the same casting precondition applies.
        JMenuItem menuItem = (JMenuItem) e.getSource();
        JPopupMenu popupMenu = (JPopupMenu) menuItem.getParent();
        list = (DtList) popupMenu.getInvoker();
        StringBuffer sbLineOfEntities = new StringBuffer();
        String[] selEntities  = list.getSelectedTextValues();
        // With no selection the clipboard is left untouched.
        if (selEntities != null && selEntities.length > 0)
        {
            // Each entry gets a trailing newline, so selecting the entries a and b copies a,
            // newline, b, newline.
            for (int i=0; i < selEntities.length; i++)
            {
                sbLineOfEntities.append(selEntities[i]);
                sbLineOfEntities.append("\n");
            }
            StringUtils.writeStringToClipboard(sbLineOfEntities.toString());
        }
    }

}
