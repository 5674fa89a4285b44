/*
 * Repeats the most recently undone operation across every undo context by using the global context
 * of the shared platform history.
 */
package com.obbebex.tessy.ui.undo.impl;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;

/**
 * Executes again the latest undone operation of the history (the command org.eclipse.ui.edit.redo).
 */
public class RedoHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IOperationHistory history = TessyOperationServiceImpl.getHistory();
        // The check keeps the command a no-op when nothing can be redone.
        if (history.canRedo(IOperationHistory.GLOBAL_UNDO_CONTEXT)) {
            history.redo(IOperationHistory.GLOBAL_UNDO_CONTEXT, null, null);
        }
        return null;
    }
}
