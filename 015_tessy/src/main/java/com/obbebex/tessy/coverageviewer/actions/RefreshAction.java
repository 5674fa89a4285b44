/*
 * Lets the user pick coverage data files in a multi-select open dialog limited to *.xml, then
 * loads them through Helper.setUpNewData. A single selection is accepted only if it is named
 * files.xml. Exactly two files are loaded together as a dual dataset. Any other count, or one file
 * with another name, shows "Wrong file selection!".
 */
package com.obbebex.tessy.coverageviewer.actions;

import com.obbebex.tessy.coverageviewer.misc.Helper;
import com.obbebex.tessy.coverageviewer.misc.SysWrap;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

/**
 * Opens new data files selected by the user.
 */
public class RefreshAction extends Action {

    public RefreshAction() {
        setId("Meine_Refresh");
        setText("Open");
    }


    @Override
    public void run() {
        try {
            FileDialog dialog = new FileDialog(SysWrap.DISPLAY.getActiveShell(), SWT.OPEN | SWT.MULTI);

            // activating file filter
            String[] filterExt = { "*.xml" };

            dialog.setFilterExtensions(filterExt);
            String path = dialog.open();
            // A null path means the dialog returned without a selection, so nothing is loaded.
            if (path == null) {
                return;
            }

            String[] fileNames = dialog.getFileNames();
            String dirName = dialog.getFilterPath();

            StringBuilder fileNameStringBuilder = new StringBuilder();

            // single data file sets
            if (fileNames.length == 1 && fileNames[0].equals("files.xml")) {
                // Full paths join the filter directory and the file name with a backslash; for
                // example, directory D and files.xml give D\files.xml.
                fileNameStringBuilder.append(dirName).append("\\").append(fileNames[0]);
                String singleFileName = fileNameStringBuilder.toString();
                Helper.setUpNewData(singleFileName, false);

            } else if (fileNames.length == 2) {

                // dual dataset
                fileNameStringBuilder.append(dirName).append("\\").append(fileNames[0]);
                String firstFile = fileNameStringBuilder.toString();
                // The array entries are overwritten with full paths so the whole array can go to
                // the two-file overload of setUpNewData.
                fileNames[0] = firstFile;

                // A fresh builder is needed, otherwise the second path would be appended onto the
                // first.
                fileNameStringBuilder = new StringBuilder();
                fileNameStringBuilder.append(dirName).append("\\").append(fileNames[1]);
                String secondFile = fileNameStringBuilder.toString();
                fileNames[1] = secondFile;

                try {
                    Helper.setUpNewData(fileNames, false);
                }

                catch (Exception e) {
                    MessageDialog.openInformation(SysWrap.DISPLAY.getActiveShell(), "Error",
                                                  "Invalid selection!");
                    e.printStackTrace();
                }
            }

            // Invalid number of selected files
            else {
                MessageDialog.openInformation(SysWrap.DISPLAY.getActiveShell(), "Error",
                                              "Wrong file selection!");
            }

        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
