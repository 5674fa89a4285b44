/*
 * Opens the variable dialog of the interface view to create a new variable or, for
 * "TIE.EditVariable", to edit an existing synthetic one. It then runs the matching create or edit
 * operation through the operation service. When the view has no database, it only shows an error
 * message.
 */
package com.obbebex.tessy.tie.view.commands;

import com.obbebex.tessy.idb.api.IDBDatabase;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tie.view.dialogs.CreateVariableDialog;
import com.obbebex.tessy.tie.view.model.TreeObject;
import com.obbebex.tessy.tie.view.operations.CreateDeleteVariableOperation;
import com.obbebex.tessy.tie.view.operations.CreateVariableData;
import com.obbebex.tessy.tie.view.operations.EditVariableOperation;
import com.obbebex.tessy.ui.undo.api.TessyOperationService;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class CreateVariable extends AbstractTIEViewCommandHandler {

    private static final String SELECT_TESTOBJECT_TITLE = "New Variable";
    private static final String SELECT_TESTOBJECT_MESSAGE = "Please select a module or test object first.";
    public String fVarName;

    @Override
    protected void safeExecute(ExecutionEvent event) throws Exception {

        Shell shell = HandlerUtil.getActiveShell(event);

        // The database and the function both come from the view and are handed unchanged to the
        // dialog in either mode.
        IDBDatabase db = getView().getIDBDatabase();
        IDBFunction objfunc = getView().getIDBFunction();

        if (db == null) {
            MessageDialog.openError(shell, SELECT_TESTOBJECT_TITLE, SELECT_TESTOBJECT_MESSAGE);
            return;
        }

        if (event.getCommand().getId().equals("TIE.EditVariable")) {

            ISelectionProvider prov = getViewer();
            IStructuredSelection sel = (IStructuredSelection) prov.getSelection();

            // Editing uses only the first selected element, and only when it is a tree item whose
            // object is synthetic; anything else returns silently.
            if (sel == null || sel.isEmpty()) {
                return;
            }
            Object temp = sel.getFirstElement();
            if (!(temp instanceof TreeObject)) {
                return;
            }

            TreeObject object = (TreeObject) temp;
            IFObject obj = object.getIFObject();
            if (obj == null || !obj.isSynthetic()) {
                return;
            }

            CreateVariableDialog dialog = new CreateVariableDialog(shell, db, objfunc, obj);
            int code = dialog.open();
            // Only an OK result builds an operation, so cancelling the dialog changes nothing; the
            // existing object and the dialog's data go to EditVariableOperation.
            if (code == IDialogConstants.OK_ID) {

                CreateVariableData data = dialog.getCreateData();
                EditVariableOperation op = new EditVariableOperation(obj, data);

                TessyOperationService service =
                        Services.require(TessyOperationService.class);
                service.execute(op, new String[] {"tie-view"});
            }

        } else {

            // Called without an object, the dialog works in creation mode.
            CreateVariableDialog dialog = new CreateVariableDialog(shell, db, objfunc);
            int code = dialog.open();
            if (code == IDialogConstants.OK_ID) {

                CreateVariableData data = dialog.getCreateData();

                CreateDeleteVariableOperation op = new CreateDeleteVariableOperation(data);

                TessyOperationService service =
                        Services.require(TessyOperationService.class);
                service.execute(op, new String[] {"tie-view"});
                // selectNewItem is called after execute, so the new variable is selected only once
                // the operation has run.
                op.selectNewItem();
            }
        }

    }

}
