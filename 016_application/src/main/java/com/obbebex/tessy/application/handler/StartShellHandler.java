/*
 * Each run passes the literal pattern to FileUtilities.detached, without reading the event.
 */
package com.obbebex.tessy.application.handler;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.ui.commons.handler.SafeHandler;

import org.eclipse.core.commands.ExecutionEvent;

/**
 * Starts the shell *sh.exe
 */
public class StartShellHandler extends SafeHandler {

    @Override
    protected void safeExecute(ExecutionEvent event) throws Exception {
        FileUtilities.detached("*sh.exe");
    }


}
