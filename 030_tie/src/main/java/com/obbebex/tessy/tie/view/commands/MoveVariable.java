/*
 * Moves the selected top-level variable of a function interface by passing the tree root, the
 * variable and a position flag to an undoable MoveVariableOperation. The operation runs with the
 * "tie-view" context.
 */
package com.obbebex.tessy.tie.view.commands;

import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tie.view.InterfaceViewer;
import com.obbebex.tessy.tie.view.model.TreeObject;
import com.obbebex.tessy.tie.view.model.TreeParent;
import com.obbebex.tessy.tie.view.operations.MoveVariableOperation;
import com.obbebex.tessy.ui.undo.api.TessyOperation;
import com.obbebex.tessy.ui.undo.api.TessyOperationService;

import org.eclipse.core.commands.ExecutionEvent;

public class MoveVariable extends AbstractTIEViewCommandHandler {
	@Override
	protected void safeExecute(ExecutionEvent event) throws Exception {
		Object selected = getSelectedItem();
		if (selected == null) {
			return;
		}
		
		TreeObject treeObject = (TreeObject)selected;
		if (treeObject.isFunctionIF() == false) {
			return;
		}

		IFObject ifObject = treeObject.getIFObject();
		// Nested members (those with a parent) are ignored, so only top-level variables are moved.
		if (ifObject == null || ifObject.getParent() != null) {
			return;
		}
		
		InterfaceViewer interfaceViewer = getView().getInterfaceViewer();
		TreeParent root = (TreeParent) interfaceViewer.getViewer().getInput();
		// The position flag is true exactly when the node is currently marked unused.
		boolean useFirstPosition = treeObject.isUnused();

		TessyOperation op = new MoveVariableOperation(root, ifObject, useFirstPosition);
		TessyOperationService opService = Services.require(TessyOperationService.class);
		opService.execute(op, new String[]{"tie-view"});
	}
}
