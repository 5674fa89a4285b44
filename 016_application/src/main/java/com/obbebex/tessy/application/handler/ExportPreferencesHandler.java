/*
 * Exports the application preferences to an XML file chosen in a save dialog that starts in the
 * user directory. The preference service is looked up only after a file name was chosen.
 */
package com.obbebex.tessy.application.handler;

import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.ui.commons.dialog.FileDialogs;
import com.obbebex.ui.commons.handler.SafeHandler;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.swt.widgets.FileDialog;

public class ExportPreferencesHandler extends SafeHandler {

    @Override
    protected void safeExecute(ExecutionEvent event) throws Exception {

        // ---------------------------------------------------------------------
        // GUI
        // ---------------------------------------------------------------------
        FileDialog dialog = FileDialogs.newSaveFileDialog(FileDialogs.USERDIR);
        dialog.setFilterExtensions(new String[] {
                "*.xml" });
        // With overwrite enabled, the SWT dialog asks the user to confirm before an existing file
        // is replaced.
        dialog.setOverwrite(true);

        // open returns null when the user cancels, so nothing is exported in that case.
        String fileName = dialog.open();

        // ---------------------------------------------------------------------
        // Export
        // ---------------------------------------------------------------------
        if (fileName != null) {
            PreferenceService service = Services.require(PreferenceService.class);
            service.exportPreferences(fileName);
        }
    }

}
