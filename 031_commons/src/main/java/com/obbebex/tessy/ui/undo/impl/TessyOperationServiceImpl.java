/*
 * Adapts TessyOperation objects to the platform operation history by wrapping each one in an
 * AbstractOperation. The wrapper forwards execute and redo to execute, and undo to undo. Each
 * context name maps, on first use, to one ObjectUndoContext whose history is capped at LIMIT, and
 * the wrapper joins every named context. The undo and redo handlers read the same platform history
 * through getHistory.
 */
package com.obbebex.tessy.ui.undo.impl;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import com.obbebex.tessy.ui.undo.api.TessyOperation;
import com.obbebex.tessy.ui.undo.api.TessyOperationService;

/**
 * Keeps the operations in the operation history of the platform, one undo context per context
 * name. Edit &gt; Undo and Redo ({@link UndoHandler}, {@link RedoHandler}) take back or repeat the
 * latest operation of any context.
 */
public class TessyOperationServiceImpl implements TessyOperationService {

    /**
     * Maximum number of operations the history keeps for each context.
     */
    private static final int LIMIT = 100;

    private final Map<String, IUndoContext> contexts = new HashMap<String, IUndoContext>();

    @Override
    public void execute(TessyOperation operation, String... contextNames) {
        try {
            getHistory().execute(wrap(operation, contextNames), null, null);
        } catch (ExecutionException e) {
            // A checked failure of the history is rethrown unchecked, so callers handle no checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void add(TessyOperation operation, String... contextNames) {
        // The history records the wrapper without running it, so the operation must already have
        // been applied.
        getHistory().add(wrap(operation, contextNames));
    }

    @Override
    public void clearHistory(String... contextNames) {
        for (String name : contextNames) {
            // Clearing a name that was never used first creates its context, so the history then
            // has nothing to drop for it.
            getHistory().dispose(getContext(name), true, true, true);
        }
    }

    static IOperationHistory getHistory() {
        return OperationHistoryFactory.getOperationHistory();
    }

    private synchronized IUndoContext getContext(String name) {
        IUndoContext context = contexts.get(name);
        if (context == null) {
            // One context per name, kept for the service's lifetime, so every operation registered
            // under the same name shares one history.
            context = new ObjectUndoContext(this, name);
            contexts.put(name, context);
            getHistory().setLimit(context, LIMIT);
        }
        return context;
    }

    private AbstractOperation wrap(final TessyOperation operation, String... contextNames) {
        AbstractOperation wrapper = new AbstractOperation(operation.getLabel()) {
            @Override
            public IStatus execute(IProgressMonitor monitor, IAdaptable info) {
                return operation.execute();
            }

            @Override
            public IStatus redo(IProgressMonitor monitor, IAdaptable info) {
                // Redo reuses the operation's execute.
                return operation.execute();
            }

            @Override
            public IStatus undo(IProgressMonitor monitor, IAdaptable info) {
                return operation.undo();
            }
        };
        for (String name : contextNames) {
            wrapper.addContext(getContext(name));
        }
        return wrapper;
    }
}
