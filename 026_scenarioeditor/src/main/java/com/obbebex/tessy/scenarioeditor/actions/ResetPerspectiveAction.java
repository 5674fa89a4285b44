/*
 * Action labelled Reset Perspective that resets the active page's perspective, registered under
 * the ID constant.
 */
package com.obbebex.tessy.scenarioeditor.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;

public class ResetPerspectiveAction extends Action {

    public static final String ID = "com.obbebex.tessy.scenarioeditor.base.resetPerspectiveAction";

    public ResetPerspectiveAction() {
        this.setId(ID);
        this.setText("Reset Perspective");
    }

    @Override
    public void run() {
        // Throws a NullPointerException if no workbench window or page is active.
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().resetPerspective();
    }
}
