/*
 * Base class for command handlers bound to the interface view. The constructor hands the
 * perspective id and view id to the generic superclass. execute delegates to safeExecute and wraps
 * any exception it throws in an ExecutionException, so subclasses only implement safeExecute.
 */
package com.obbebex.tessy.tie.view.commands;

import com.obbebex.tessy.tie.view.InterfaceView;
import com.obbebex.tessy.tie.view.model.TreeObject;
import com.obbebex.tessy.ui.commons.AbstractViewCommandHandler;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.TreeViewer;

public abstract class AbstractTIEViewCommandHandler extends
        AbstractViewCommandHandler<InterfaceView,TreeViewer,TreeObject> {

    protected AbstractTIEViewCommandHandler(){
        super("com.obbebex.tessy.perspective.tie","com.obbebex.tessy.perspective.tie.TIEView");
    }

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        try {
            safeExecute(event);
        } catch (Exception e) {
            // String.valueOf keeps a missing exception message from failing here, and the original
            // exception is kept as the cause.
            throw new ExecutionException(String.valueOf(e.getMessage()), e);
        }
        return null;
    }

    protected abstract void safeExecute(ExecutionEvent event) throws Exception;
}
