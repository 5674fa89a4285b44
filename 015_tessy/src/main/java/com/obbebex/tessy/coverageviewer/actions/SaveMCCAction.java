/*
 * Exports the MCC report by copying it to a user-chosen file. DataFilenameManager supplies two
 * values: the report name, offered as the default in a *.txt save dialog, and the report path,
 * used as the copy source.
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
 * This action enables saving the MCC Report to a text file.
 */
public class SaveMCCAction extends Action {

    public final static String ID = "save_mcc"; //$NON-NLS-1$


    public SaveMCCAction() {
        super();

        setId(ID);
        setText("Save MCC-Report ..."); //$NON-NLS-1$
        setToolTipText("Save MCC-Report to a file"); //$NON-NLS-1$
        setImageDescriptor(PluginImages.getActionImageDescriptorMap("disk_blue.png").get("obj16")); //$NON-NLS-1$ //$NON-NLS-2$
    }


    public void run() {

        DataFilenameManager manager = DataFilenameManager.getInstance();
        String sourceFilename = manager.getMCCReportName();
        String targetFilename = Helper.chooseFile(sourceFilename, "*.txt", SWT.SAVE);
        // The name was only the suggestion shown in the dialog; the copy reads from the full
        // report path, so the variable is reassigned before copyFile.
        sourceFilename = manager.getMCCReportPath();

        // Nothing is copied when chooseFile returns null, and a false result from copyFile is
        // reported in an error dialog.
        if (targetFilename != null) {
            boolean ok = Helper.copyFile(sourceFilename, targetFilename);

            if (!ok) {
                MessageDialog.openError(SysWrap.DISPLAY.getActiveShell(), "Error", "Failed to copy file!");
            }
        }
    }

}
