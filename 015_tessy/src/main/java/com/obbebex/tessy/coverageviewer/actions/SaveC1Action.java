/*
 * Exports the C1 report by copying an existing report file to a location the user picks. The
 * report name from DataFilenameManager is offered as the default in a *.txt save dialog, and the
 * report's full path is then used as the copy source.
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
 * This action enables saving the C1 Report to a text file.
 */
public class SaveC1Action extends Action {

    public final static String ID = "save_c1"; //$NON-NLS-1$


    public SaveC1Action() {
        super();

        setId(ID);
        setText("Save C1-Report ..."); //$NON-NLS-1$
        setToolTipText("Save C1-Report to a file"); //$NON-NLS-1$
        setImageDescriptor(PluginImages.getActionImageDescriptorMap("disk_blue.png").get("obj16")); //$NON-NLS-1$ //$NON-NLS-2$
    }


    public void run() {

        String sourceFilename = DataFilenameManager.getInstance().getC1ReportName();
        String targetFilename = Helper.chooseFile(sourceFilename, "*.txt", SWT.SAVE);
        // The variable is reused here: the name only served as the dialog default, while the copy
        // needs the full path.
        sourceFilename = DataFilenameManager.getInstance().getC1ReportPath();

        // A null result from chooseFile skips the copy, and a false result from copyFile opens an
        // error dialog.
        if (targetFilename != null) {
            boolean ok = Helper.copyFile(sourceFilename, targetFilename);

            if (!ok) {
                MessageDialog.openError(SysWrap.DISPLAY.getActiveShell(), "Error", "Failed to copy file!");
            }
        }
    }

}
