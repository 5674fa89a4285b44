/*
 * Each time the command runs, this looks up the TessyEnvironmentService in the Services registry
 * and starts its environment editor.
 */
package com.obbebex.tessy.application.handler;

import com.obbebex.tessy.model.common.TessyEnvironmentService;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.ui.commons.handler.SafeHandler;

import org.eclipse.core.commands.ExecutionEvent;

public class EditEnvironmentHandler extends SafeHandler {

    @Override
    protected void safeExecute(ExecutionEvent event) throws Exception {
        TessyEnvironmentService service = Services
            .require(TessyEnvironmentService.class);
        service.startEnvironmentEditor();
    }

}
