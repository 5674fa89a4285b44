package com.obbebex.tessy.application.service;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.services.TessyCDTService;
import com.obbebex.ui.commons.UI;

import java.io.File;

import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

/**
 * Edit Source opens a source file in the workbench's text editor. The debugger calls (execution of a
 * test object on target id 37 with breakpoints) stand in for the CDT debugger host, which is not part
 * of this program: they only say that the test runs without it.
 */
public class TessyCDTServiceImpl implements TessyCDTService {

    @Override
    public void startDebugger(TestObject testObject) {
        // Only a trace is written; nothing is started.
        FileUtilities.trace("Test object `%s`: no CDT debugger here; the test runs without stopping at its breakpoints\n", testObject.getName());
    }

    @Override
    public void stopDebugger() {
        FileUtilities.trace("CDT debugger session ended\n");
    }

    @Override
    public void editCDTSourceFile(File file, Module module) {
        try {
            // Opens the file by URI in the default text editor and activates it, so a file outside
            // the workspace opens too.
            IDE.openEditor(UI.getActivePage(), file.toURI(), "org.eclipse.ui.DefaultTextEditor", true);
        } catch (PartInitException e) {
            // A failure is only traced; the caller gets no exception.
            FileUtilities.trace("Failed to open `%s`; %s\n", file, e.getMessage());
        }
    }
}
