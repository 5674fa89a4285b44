package com.obbebex.tessy.ui.undo.api;

import org.eclipse.core.runtime.IStatus;

/**
 * A change the user can undo: execute makes (or makes again) the change, undo takes it back.
 */
public interface TessyOperation {

    /**
     * Redo calls this again, so it must work on the state undo left.
     */
    IStatus execute();

    IStatus undo();

    String getLabel();
}
