/*
 * Deletes the selected variable through an undoable operation, after an optional confirmation.
 * Only synthetic variables are handled, and only when the view has an IDB database. The operation
 * runs through the operation service with the "tie-view" context.
 */
package com.obbebex.tessy.tie.view.commands;

import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.idb.api.IDBDatabase;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tie.view.InterfaceView;
import com.obbebex.tessy.tie.view.model.TreeObject;
import com.obbebex.tessy.tie.view.operations.CreateDeleteVariableOperation;
import com.obbebex.tessy.ui.undo.api.TessyOperationService;
import com.obbebex.ui.commons.UI;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.viewers.IStructuredSelection;

public class DeleteVariable extends AbstractTIEViewCommandHandler {
	@Override
	protected void safeExecute(ExecutionEvent event) throws Exception {
		IStructuredSelection selection = (IStructuredSelection)getViewer().getSelection();
		if (selection == null || selection.isEmpty()) {
			return;
		}
		Object selected = selection.getFirstElement();
		if (selected instanceof TreeObject == false) {
			return;
		}
		
		TreeObject treeObject = (TreeObject)selected;
		IFObject ifObject = treeObject.getIFObject();
		// A missing or non-synthetic variable ends the command silently, so genuine variables are
		// never deleted here.
		if (ifObject == null || ifObject.isSynthetic() == false) {
			return;
		}
		
		InterfaceView view = getView();
		IDBDatabase idbDatabase = view.getIDBDatabase();
		if (idbDatabase == null) {
			return;
		}
		
		// The confirmation comes after every other check, so the dialog is never shown for a
		// selection that would not be deleted anyway.
		if (confirm() == false) {
			return;
		}
		
		CreateDeleteVariableOperation op = new CreateDeleteVariableOperation(treeObject);
		TessyOperationService opService = Services.require(TessyOperationService.class);
		opService.execute(op, new String[]{"tie-view"});
	}
	
	/**
	 * Returns true when the confirmation preference is off or the user pressed OK. Ticking the
	 * toggle and then pressing OK turns the preference off, so later deletions skip the dialog.
	 * Any other return code gives false and leaves the preference unchanged.
	 */
	private boolean confirm() {
		PreferenceService preferenceService = Services.require(PreferenceService.class);
		if (preferenceService.getBoolean("dialog.confirmDeleteVariable")) {
			MessageDialogWithToggle dialog = MessageDialogWithToggle.openOkCancelConfirm(
					UI.getShell(), 
					"Delete Variable", 
					"Do you really want to delete the selected variable?", 
					"Don't show this dialog again", false, null, null);
			if (dialog.getReturnCode() == IDialogConstants.OK_ID) {
				if (dialog.getToggleState()) {
					preferenceService.setValue("dialog.confirmDeleteVariable", false);
				}
			} else {
				return false;
			}
		}
		return true;
	}
}
