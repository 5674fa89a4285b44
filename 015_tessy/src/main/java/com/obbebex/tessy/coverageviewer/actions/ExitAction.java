/*
 * Binds the Exit entry to the window advisor: running it asks the
 * ApplicationWorkbenchWindowAdvisor singleton to minimize the window to the tray, passing null as
 * the argument.
 */
package com.obbebex.tessy.coverageviewer.actions;

import com.obbebex.tessy.coverageviewer.core.ApplicationWorkbenchWindowAdvisor;

import org.eclipse.jface.action.Action;

/**
 * Window exit action.
 */
public class ExitAction extends Action {

    public static final String ID = "exit"; //$NON-NLS-1$


    public ExitAction() {
        setId(ID);
        setText("Exit");
    }


    @Override
    public void run() {
        ApplicationWorkbenchWindowAdvisor.getInstance().minimizeToTray(null);
    }
}
