/*
 * Bundles diagnostic data for the module or test object selected in the document tree into a
 * support file. safeExecute checks the selection and opens SupportFileDialog to get a target file,
 * free text and two attachment choices. It then writes the text and the current message console
 * contents to new temporary files. Those files, the platform log file and the chosen options go to
 * SupportFile, which saves everything to the target file. Any other selection only shows an error
 * dialog.
 */
package com.obbebex.tessy.application.handler;

import com.obbebex.tessy.application.Application;
import com.obbebex.tessy.application.dialog.SupportFileDialog;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.services.common.SupportFile;
import com.obbebex.ui.commons.UI;
import com.obbebex.ui.commons.handler.SafeHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.handlers.HandlerUtil;

public class CreateSupportFileHandler extends SafeHandler {

    /* (non-Javadoc)
     * @see com.obbebex.ui.commons.handler.SafeHandler#safeExecute(org.eclipse.core.commands.ExecutionEvent)
     */
    @Override
    protected void safeExecute(ExecutionEvent event) throws Exception {
        // The element is read from the document tree view by its id; a null result also takes the
        // error branch, because instanceof is false for null.
        TessyObject<?> object = UI.getSelectedElement("com.obbebex.tessy.views.DocumentTreeView", TessyObject.class);
        if (object instanceof Module || object instanceof TestObject) {
            SupportFileDialog dialog = new SupportFileDialog(HandlerUtil.getActiveShell(event), object);
            if (dialog.open() == Dialog.OK) {
                File file = dialog.getFile();
                String textContents = dialog.getTextContents();
                boolean attachPreprocessedSources = dialog.attachPreprocessedSources();
                boolean attachBoardfiles = dialog.attachBoardfiles();

                // The temporary files are created only after the user pressed OK, so cancelling
                // leaves no files behind; each call creates a new, uniquely named file that is not
                // deleted here.
                File supportInfo = createSupportInfoFile(textContents);
                File message = createMessagesFile();
                File logfile = getLogFile();

                // The set starts empty and each ticked checkbox adds one flag, so with both
                // unticked SupportFile receives an empty set.
                Set<SupportFile.Options> options = new HashSet<SupportFile.Options>();
                if (attachPreprocessedSources) {
                    options.add(SupportFile.Options.IDB_FOLDER);
                }
                if (attachBoardfiles) {
                    options.add(SupportFile.Options.BOARDFILES);
                }
                SupportFile supportFile = new SupportFile(object, supportInfo,
                        message, logfile, options);
                supportFile.save(file);
            }
        } else {
            MessageDialog
                .openError(
                    HandlerUtil.getActiveShell(event),
                    "Create Support File",
                    "Support files can only be created for modules or test objects. Please select a module or test object to create a support file!");
        }

    }

    /**
     * Encodes the text with the platform default charset. Setting out to null after the explicit
     * close keeps finally from closing it twice; if write throws, finally closes the stream and
     * the exception propagates.
     */
    private File createSupportInfoFile(String text) throws IOException {
        File result = File.createTempFile("support_info", ".txt");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(result);
            out.write(text.getBytes());
            out.close();
            out = null;
        } finally {
            if (out != null) {
                out.close();
            }
        }

        return result;
    }

    private File createMessagesFile() throws IOException {
        File result = File.createTempFile("messages", ".txt");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(result);
            // Takes a snapshot of the console document text as it is at this moment; later console
            // output is not included.
            out.write(Application.getMessageConsole().getDocument().get().getBytes());
            out.close();
            out = null;
        } finally {
            if (out != null) {
                out.close();
            }
        }
        return result;
    }

    private File getLogFile() {
        // Returns the platform log file in place; it is not copied first.
        return Platform.getLogFileLocation().toFile();
    }

}
