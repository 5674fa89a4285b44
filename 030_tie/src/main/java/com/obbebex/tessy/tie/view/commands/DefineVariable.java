/*
 * Sets whether external variables are defined. On the non-empty "External Variables" root group it
 * acts on all children, and otherwise on the single selected variable. The resulting
 * DefineVariablesOperation runs through the operation service.
 */
package com.obbebex.tessy.tie.view.commands;

import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tie.view.model.TreeObject;
import com.obbebex.tessy.tie.view.operations.DefineVariablesOperation;
import com.obbebex.tessy.ui.undo.api.TessyOperation;
import com.obbebex.tessy.ui.undo.api.TessyOperationService;

import org.eclipse.core.commands.ExecutionEvent;

public class DefineVariable extends AbstractTIEViewCommandHandler {

    @Override
    protected void safeExecute(ExecutionEvent event) throws Exception {

        TreeObject temp = getSelectedItem();

        TessyOperation op = null;
        if (temp != null) {

            if (temp.isRoot() && temp.hasChildren() && temp.toString().equals("External Variables")) {

                boolean def = false;
                // On the group, only "TIE.DefineAllVariables" defines; any other command id
                // undefines all children.
                if ("TIE.DefineAllVariables".equals(event.getCommand().getId())) {
                    def = true;
                }
                op = new DefineVariablesOperation(temp.getChildren(), def);

            } else {
                IFObject obj = temp.getIFObject();

                // A single item must be a top-level external variable, so items without an object,
                // with a non-extern scope, or with a parent are ignored.
                if (obj == null || obj.getScope() != IFScope.EXTERN || obj.getParent() != null) {
                    return;
                }

                boolean def = false;
                // Likewise, only "TIE.DefineVariable" defines the item, and any other id undefines
                // it.
                if ("TIE.DefineVariable".equals(event.getCommand().getId())) {
                    def = true;
                }

                op = new DefineVariablesOperation(temp, def);
            }
        }

        if (op != null) {
            TessyOperationService service =
                    Services.require(TessyOperationService.class);
            service.execute(op, new String[] {"tie-view"});
        }
    }

}
