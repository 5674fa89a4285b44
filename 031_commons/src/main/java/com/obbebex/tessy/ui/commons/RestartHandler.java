/*
 * Runs a subclass's doExecute as a command and, only when it returns true, shows a
 * restart-required dialog built from getName and then restarts the workbench. The handler always
 * returns null.
 */
package com.obbebex.tessy.ui.commons;

import com.obbebex.tessy.ui.commons.dialog.MessageDialogs;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;

/**
 * A handler, that restarts the workbench after command was executed. {@link #doExecute(ExecutionEvent)}
 * must be overwritten
 * 
 */
public abstract class RestartHandler extends AbstractHandler {


    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        
        if(doExecute(event)){
            MessageDialogs.restartRequired(getName());
            PlatformUI.getWorkbench().restart();
        }

        return null;
    }
    
    /**
     * Returns true when the work needs a restart; false ends the command with no dialog and no
     * restart.
     */
    protected abstract boolean doExecute(ExecutionEvent event) throws ExecutionException;

    protected abstract String getName();
}
