/*
 * Takes back the most recent operation across every undo context by using the global context of
 * the shared platform history.
 */
package com.obbebex.tessy.ui.undo.impl;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;

/**
 * Takes back the latest operation of the history (the command org.eclipse.ui.edit.undo).
 */
public class UndoHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IOperationHistory history = TessyOperationServiceImpl.getHistory();
        // The check keeps the command a no-op when nothing can be undone.
        if (history.canUndo(IOperationHistory.GLOBAL_UNDO_CONTEXT)) {
            history.undo(IOperationHistory.GLOBAL_UNDO_CONTEXT, null, null);
        }
        return null;
    }
}
