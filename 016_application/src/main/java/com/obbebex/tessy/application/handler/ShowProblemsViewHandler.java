/*
 * Opens the problems view, looked up by its fixed id, through UI.showView whenever the command
 * runs; the event is not read.
 */
package com.obbebex.tessy.application.handler;

import com.obbebex.ui.commons.UI;
import com.obbebex.ui.commons.handler.SafeHandler;

import org.eclipse.core.commands.ExecutionEvent;

public class ShowProblemsViewHandler extends SafeHandler {

    /* (non-Javadoc)
     * @see com.obbebex.ui.commons.handler.SafeHandler#safeExecute(org.eclipse.core.commands.ExecutionEvent)
     */
    @Override
    protected void safeExecute(ExecutionEvent event) throws Exception {
        UI.showView("com.obbebex.tessy.views.ProblemsView");
    }

}
