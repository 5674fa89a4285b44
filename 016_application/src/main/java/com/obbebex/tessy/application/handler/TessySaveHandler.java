/*
 * Triggers a save through the TessySaveService whenever the command runs, passing false for both
 * flags of querySave.
 */
package com.obbebex.tessy.application.handler;

import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.ui.commons.service.TessySaveService;
import com.obbebex.ui.commons.handler.SafeHandler;

import org.eclipse.core.commands.ExecutionEvent;

public class TessySaveHandler extends SafeHandler {

    /**
     * Resolved once, when the class is initialized, and shared by all instances.
     */
    private static TessySaveService saveService = Services.require(TessySaveService.class);

    @Override
    protected void safeExecute(ExecutionEvent event) throws Exception {
        if( saveService != null ) {
            saveService.querySave(false, false);
        }
    }

}
