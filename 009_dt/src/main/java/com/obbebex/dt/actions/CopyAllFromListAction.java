/*
 * Popup-menu action that copies the whole text of a DtList to the system clipboard.
 */
package com.obbebex.dt.actions;

import com.obbebex.dt.gui.DtList;
import com.obbebex.dt.utils.StringUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class CopyAllFromListAction extends AbstractAction
{
    private static final long serialVersionUID = -2845453723567158380L;

    public CopyAllFromListAction()
    {
        super("copy-all-from-list");
    } 
    
    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
    {
        DtList list = null;
        // The list is found by walking from the menu item to its popup menu and then to that
        // menu's invoker. The action therefore only works from a JMenuItem placed directly in a
        // JPopupMenu shown on a DtList; any other source fails the casts.
        JMenuItem menuItem = (JMenuItem) e.getSource();
        JPopupMenu popupMenu = (JPopupMenu) menuItem.getParent();
        list = (DtList) popupMenu.getInvoker();
        String sAllEntities = list.getText();
        StringUtils.writeStringToClipboard(sAllEntities);
    }
}
