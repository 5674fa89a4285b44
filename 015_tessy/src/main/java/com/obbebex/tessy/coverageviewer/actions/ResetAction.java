/*
 * Restores the default perspective layout and then calls the static MasterController.reset(), so
 * both run together each time the Reset perspective entry is used.
 */
package com.obbebex.tessy.coverageviewer.actions;

import com.obbebex.tessy.coverageviewer.controller.MasterController;
import com.obbebex.tessy.coverageviewer.core.Perspective;

import org.eclipse.jface.action.Action;

/**
 * Resets the current perspective to the default layout.
 */
public class ResetAction extends Action {

    public final String ID = "reset_perspective"; //$NON-NLS-1$


    public ResetAction() {
        setId(ID);
        setText("Reset perspective"); //$NON-NLS-1$
    }


    @Override
    public void run() {
        Perspective.resetPerspective();
        MasterController.reset();
    }
}
