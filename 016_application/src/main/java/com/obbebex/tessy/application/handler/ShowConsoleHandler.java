/*
 * Brings the standard Eclipse console view to the front using its platform id whenever the command
 * runs; the event itself is not used.
 */
package com.obbebex.tessy.application.handler;

import com.obbebex.ui.commons.UI;
import com.obbebex.ui.commons.handler.SafeHandler;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.ui.console.IConsoleConstants;

public class ShowConsoleHandler extends SafeHandler {

    /* (non-Javadoc)
     * @see com.obbebex.ui.commons.handler.SafeHandler#safeExecute(org.eclipse.core.commands.ExecutionEvent)
     */
    @Override
    protected void safeExecute(ExecutionEvent event) throws Exception {
        UI.showView(IConsoleConstants.ID_CONSOLE_VIEW);
    }
}
