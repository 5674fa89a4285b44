/*
 * Has no behaviour besides writing an info entry to the plug-in log when it is constructed, which
 * records when the component is created.
 */
package com.obbebex.tessy.application.service;

import com.obbebex.tessy.application.Activator;
import com.obbebex.tessy.ui.commons.service.UIServiceComponent;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class UIServiceComponentImpl implements UIServiceComponent {

    public UIServiceComponentImpl() {
        log("UI service component created.");
    }

    private static void log(String message) {
        IStatus status = new Status(IStatus.INFO, "com.obbebex.tessy.application", message);
        // Writes to the log of the running Activator instance.
        Activator.getDefault().getLog().log(status);
    }
}
