package com.obbebex.tessy.ida;

import com.obbebex.tessy.ida.view.Observer;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;

/**
 * Registers the IDA Observer (perspective and part listener) once the workbench has started, so it
 * follows the document tree before the IDA perspective is first opened (org.eclipse.ui.startup in
 * plugin.xml).
 */
public class Startup implements IStartup {

    @Override
    public void earlyStartup() {
        // earlyStartup is not called on the UI thread, so the Observer is created there through
        // asyncExec.
        PlatformUI.getWorkbench().getDisplay().asyncExec(Observer::getInstance);
    }
}
