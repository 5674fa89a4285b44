/*
 * Opens a new LoggingDialog on the active shell each time the command runs; nothing is done with
 * the dialog result.
 */
package com.obbebex.tessy.application.handler;

import com.obbebex.tessy.application.dialog.LoggingDialog;
import com.obbebex.ui.commons.handler.SafeHandler;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.ui.handlers.HandlerUtil;

public class LoggingHandler extends SafeHandler {

    @Override
    protected void safeExecute(ExecutionEvent event) throws Exception {
        new LoggingDialog(HandlerUtil.getActiveShell(event)).open();
    }

}
