package com.obbebex.tessy.ui.undo.api;

/**
 * The undo history of the views. Each operation belongs to one or more contexts (e.g. "tde-view",
 * "tie-view"); the history of a context can be cleared when its view shows other data.
 */
public interface TessyOperationService {

    /** Executes the operation and, when that succeeded, puts it into the history. */
    void execute(TessyOperation operation, String... contexts);

    /** Puts an operation that was already executed into the history. */
    void add(TessyOperation operation, String... contexts);

    /** Drops the operations of the contexts from the history. */
    void clearHistory(String... contexts);
}
