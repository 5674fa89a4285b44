/*
 * Swing action that asks the user for two report paths in a dialog and loads their comparison into
 * the main window.
 */
package com.obbebex.dt.actions;

import com.obbebex.dt.gui.OpenReportDialog;
import com.obbebex.dt.main.DiffTool;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class OpenAction extends AbstractAction
{
    private static final long serialVersionUID = 3833752087766186293L;
    /**
     * Holds the most recent dialog; a new one is created on every invocation.
     */
    private OpenReportDialog openDialog;
    
    public OpenAction()
    {
        super("open-file");
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
    {
        
        openDialog = new OpenReportDialog(DiffTool.getMainControl().getMainFrame());
        // A false result from execute ends the action with no change to the current view.
        if (!openDialog.execute())
        {
            return; 
        }
        
        // The old panes, tree and parameters are cleared only once both paths are present, just
        // before the new pair is opened, so a half-filled dialog keeps the current data.
        if (openDialog.getPath1() != null && openDialog.getPath2() != null)
        {
            DiffTool.getMainControl().clearPaneContents();
            DiffTool.getMainControl().clearTree();
            DiffTool.clearParameters();
            DiffTool.getMainControl().openDiffData(openDialog.getPath1(), openDialog.getPath2());
        }        
    }
}
