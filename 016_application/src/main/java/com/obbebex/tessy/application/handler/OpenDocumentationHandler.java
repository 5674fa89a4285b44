/*
 * Lets the user pick documentation files in OpenDocumentationDialog and opens each chosen file
 * with the program the operating system associates with it. Nothing happens if the dialog is
 * cancelled.
 */
package com.obbebex.tessy.application.handler;

import com.obbebex.tessy.application.dialog.OpenDocumentationDialog;
import com.obbebex.ui.commons.handler.SafeHandler;

import java.io.File;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.program.Program;
import org.eclipse.ui.handlers.HandlerUtil;

public class OpenDocumentationHandler extends SafeHandler {

    /*
     * (non-Javadoc)
     * @see  com.obbebex.ui.commons.handler.SafeHandler#safeExecute(org.eclipse.core.commands.ExecutionEvent)
     */
    @Override
    protected void safeExecute(ExecutionEvent event) throws Exception {
        OpenDocumentationDialog dialog = new OpenDocumentationDialog(HandlerUtil.getActiveShell(event));
        if (dialog.open() == Dialog.OK) {
            for (File file : dialog.getFiles()) {
                // The absolute path is passed so the file is found regardless of the process
                // working directory.
                Program.launch(file.getAbsolutePath());
            }
        }

    }

}
