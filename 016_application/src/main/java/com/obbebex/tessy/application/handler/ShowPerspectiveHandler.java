/*
 * Shows ShowPerspectiveDialog and switches to the perspective the user picked.
 */
package com.obbebex.tessy.application.handler;

import com.obbebex.tessy.application.dialog.ShowPerspectiveDialog;
import com.obbebex.ui.commons.UI;
import com.obbebex.ui.commons.handler.SafeHandler;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.ui.handlers.HandlerUtil;

public class ShowPerspectiveHandler extends SafeHandler {

    @Override
    protected void safeExecute(ExecutionEvent event) throws Exception {
        ShowPerspectiveDialog dialog = new ShowPerspectiveDialog(HandlerUtil.getActiveShell(event));
        if( dialog.open() == Dialog.OK){
            String id = dialog.getPerspectiveId();
            // OK with no perspective selected yields a null id, which is skipped instead of being
            // passed to UI.showPerspective.
            if( id != null ){
                UI.showPerspective(id);
            }
        }
    }


}
