/*
 * Opens the user manual PDF from the installation's Help folder with the operating system's
 * associated viewer.
 */
package com.obbebex.tessy.application.handler;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.ui.commons.handler.SafeHandler;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.swt.program.Program;

public class UserManualHandler extends SafeHandler {

    /* (non-Javadoc)
    * @see com.obbebex.ui.commons.handler.SafeHandler#safeExecute(org.eclipse.core.commands.ExecutionEvent)
    */
    @Override
    protected void safeExecute(ExecutionEvent event) throws Exception {
        // The path is joined with backslashes onto the install path, so it has the form of a
        // Windows path.
        String pathToPDF = FileUtilities.getInstallPath() + "\\Help\\tessy\\TESSY_UserManual_32.pdf";
        Program.launch(pathToPDF);
    }

}
