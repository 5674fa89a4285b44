/*
 * Builds a SetPassingOperation with a null value and false flag for the selected tree item, then
 * runs it through the TessyOperationService under the "tie-view" context. The operation covers
 * either all children of one of four named root groups, or a single item that has a passing and an
 * interface object.
 */
package com.obbebex.tessy.tie.view.commands;

import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tie.view.model.TreeObject;
import com.obbebex.tessy.tie.view.operations.SetPassingOperation;
import com.obbebex.tessy.ui.undo.api.TessyOperation;
import com.obbebex.tessy.ui.undo.api.TessyOperationService;

import org.eclipse.core.commands.ExecutionEvent;

public class ResetPassing extends AbstractTIEViewCommandHandler{

	@Override
	protected void safeExecute(ExecutionEvent event) throws Exception {
		TreeObject item = getSelectedItem();
		TessyOperation operation=null;
		
		// Nothing happens when there is no selection or the item is marked unused.
		if (item==null || item.isUnused()){
			return;
		}

		
		// Matching is by exact toString text, so a root labelled "Parameter" that has children is
		// reset as its whole child list in one operation.
		if (item.isRoot()&&item.hasChildren()&& (item.toString().equals("External Variables")||item.toString().equals("Global Variables") || item.toString().equals("Parameter")||item.toString().equals("Return"))) {
			operation=new SetPassingOperation(item.getChildren(),null,false);
			
		}else if (item.hasPassing()){	
	
			IFObject ifObject = item.getIFObject();
			if (ifObject!=null) {
				operation=new SetPassingOperation(item,null,false);
			}
		}
		
		// The operation stays null when no branch matched, so the service is not called.
		if (operation!=null) {
			TessyOperationService operationService = Services.require(TessyOperationService.class);
			operationService.execute(operation, new String[]{"tie-view"});
		}
	}
	
}
