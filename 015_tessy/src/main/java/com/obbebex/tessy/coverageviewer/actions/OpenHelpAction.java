/*
 * Opens the shared help system at the "viewcoverageresults" topic whenever the Help Topics entry
 * runs.
 */
package com.obbebex.tessy.coverageviewer.actions;

import com.obbebex.tessy.library.Help;

import org.eclipse.jface.action.Action;

/**
 * Shows the default help.
 */
public class OpenHelpAction extends Action {

    public static final String ID = "help"; //$NON-NLS-1$


    public OpenHelpAction() {
        setId(ID);
        setText("Help Topics");
    }


    @Override
    public void run() {
        Help.openHelp("viewcoverageresults");
    }

}
