/*
 * Runs the subclass's command work and turns any exception from it into an error status, which is
 * logged and then shown in an error dialog titled with the command name. The exception is not
 * rethrown, and execute returns null whether the work succeeds or fails.
 */
package com.obbebex.ui.commons.handler;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;

import com.obbebex.ui.commons.Activator;
import com.obbebex.ui.commons.UI;

/**
 * A command handler whose failure is shown to the user (and logged) instead of being thrown into
 * the workbench.
 */
public abstract class SafeHandler extends AbstractHandler {

    @Override
    public final Object execute(ExecutionEvent event) throws ExecutionException {
        try {
            safeExecute(event);
        } catch (Exception e) {
            String name = getClass().getSimpleName();
            // Reading the name of a command that is not defined can throw, so a failure here keeps
            // the simple class name as the dialog title.
            try {
                if (event != null && event.getCommand() != null && event.getCommand().isDefined()) {
                    name = event.getCommand().getName();
                }
            } catch (Exception notDefined) {
                // the class name stays
            }
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing.
            IStatus status = new Status(IStatus.ERROR, Activator.PLUGIN_ID, String.valueOf(e.getMessage()), e);
            // The status is logged only while the plug-in is started, but the dialog opens in
            // either case.
            if (Activator.getDefault() != null) {
                Activator.getDefault().getLog().log(status);
            }
            ErrorDialog.openError(UI.getShell(), name, "The command failed.", status);
        }
        return null;
    }

    protected abstract void safeExecute(ExecutionEvent event) throws Exception;
}
