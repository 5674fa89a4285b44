/*
 * Exports the MC/DC report by copying the stored report file to a target the user picks. The
 * manager instance is fetched once and supplies both the report name, offered as the default in a
 * *.txt save dialog, and the full path used as the copy source.
 */
package com.obbebex.tessy.coverageviewer.actions;

import com.obbebex.tessy.coverageviewer.managers.DataFilenameManager;
import com.obbebex.tessy.coverageviewer.misc.Helper;
import com.obbebex.tessy.coverageviewer.misc.PluginImages;
import com.obbebex.tessy.coverageviewer.misc.SysWrap;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;

/**
 * This action enables saving the MC/DC Report to a text file.
 */
public class SaveMCDCAction extends Action {

    public final static String ID = "save_mcdc"; //$NON-NLS-1$


    public SaveMCDCAction() {
        super();

        setId(ID);
        setText("Save MC/DC-Report ..."); //$NON-NLS-1$
        setToolTipText("Save MC/DC-Report to a file"); //$NON-NLS-1$
        setImageDescriptor(PluginImages.getActionImageDescriptorMap("disk_blue.png").get("obj16")); //$NON-NLS-1$ //$NON-NLS-2$
    }


    @Override
    public void run() {

        DataFilenameManager manager = DataFilenameManager.getInstance();
        String sourceFilename = manager.getMCDCReportName();
        String targetFilename = Helper.chooseFile(sourceFilename, "*.txt", SWT.SAVE);
        // The variable switches from the plain report name to the full path; only the path is
        // valid as a copy source.
        sourceFilename = manager.getMCDCReportPath();

        // A null target skips the copy, and a failed copy, signalled by false, opens an error
        // dialog.
        if (targetFilename != null) {
            boolean ok = Helper.copyFile(sourceFilename, targetFilename);

            if (!ok) {
                MessageDialog.openError(SysWrap.DISPLAY.getActiveShell(), "Error", "Failed to copy file!");
            }
        }
    }

}
