/*
 * Shows ShowViewDialog and opens the view whose id the user picked.
 */
package com.obbebex.tessy.application.handler;

import com.obbebex.tessy.application.dialog.ShowViewDialog;
import com.obbebex.ui.commons.UI;
import com.obbebex.ui.commons.handler.SafeHandler;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.ui.handlers.HandlerUtil;

public class ShowViewHandler extends SafeHandler {

    @Override
    protected void safeExecute(ExecutionEvent event) throws Exception {
        ShowViewDialog dialog = new ShowViewDialog(HandlerUtil.getActiveShell(event));
        if( dialog.open() == Dialog.OK){
            String id = dialog.getViewId();
            // A null id after OK means no view was chosen, so nothing is opened.
            if( id != null ){
                UI.showView(id);
            }
        }
    }


}
