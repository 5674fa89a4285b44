/*
 * Moves the selected function node by handing the tree root, its IDB function and a position flag
 * to an undoable MoveFunctionOperation. The operation runs through the operation service with the
 * "tie-view" context. Only nodes that are function-interface nodes and also FunctionObjects go
 * ahead.
 */
package com.obbebex.tessy.tie.view.commands;

import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tie.view.InterfaceViewer;
import com.obbebex.tessy.tie.view.model.FunctionObject;
import com.obbebex.tessy.tie.view.model.TreeObject;
import com.obbebex.tessy.tie.view.model.TreeParent;
import com.obbebex.tessy.tie.view.operations.MoveFunctionOperation;
import com.obbebex.tessy.ui.undo.api.TessyOperation;
import com.obbebex.tessy.ui.undo.api.TessyOperationService;

import org.eclipse.core.commands.ExecutionEvent;

public class MoveFunction extends AbstractTIEViewCommandHandler {
	@Override
	protected void safeExecute(ExecutionEvent event) throws Exception {
		Object selected = getSelectedItem();
		if (selected == null) {
			return;
		}
		
		TreeObject treeObject = (TreeObject)selected;
		if (treeObject.isFunctionIF() == false || treeObject instanceof FunctionObject == false) {
			return;
		}

		InterfaceViewer interfaceViewer = getView().getInterfaceViewer();
		FunctionObject fo = (FunctionObject)treeObject;
		TreeParent root = (TreeParent) interfaceViewer.getViewer().getInput();
		// The flag is true exactly when the node is currently marked unused.
		boolean useFirstPosition = fo.isUnused();

		TessyOperation op = new MoveFunctionOperation(root, fo.getIDBFunction(), useFirstPosition);
		TessyOperationService opService = Services.require(TessyOperationService.class);
		opService.execute(op, new String[]{"tie-view"});
	}
}
