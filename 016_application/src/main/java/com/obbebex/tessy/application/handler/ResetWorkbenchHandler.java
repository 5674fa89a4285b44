/*
 * A RestartHandler whose action resets every perspective to its default layout, but only after the
 * user confirms. getName supplies both the command name and the title of the confirmation dialog.
 */
package com.obbebex.tessy.application.handler;

import com.obbebex.tessy.application.Application;
import com.obbebex.tessy.ui.commons.RestartHandler;
import com.obbebex.ui.commons.UI;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;

public class ResetWorkbenchHandler extends RestartHandler {

    @Override
    protected String getName() {
        return "Reset Workbench";
    }

    @Override
    protected boolean doExecute(ExecutionEvent event) throws ExecutionException {
        // Returns true only when the user confirmed and resetWorkbench was called; cancelling
        // returns false and changes nothing.
        if (MessageDialog.openConfirm(UI.getShell(), getName(), "This will reset all perspectives to their default layout. Continue?")){
            Application.resetWorkbench(true);
            return true;
        }
        return false;
    }

}
