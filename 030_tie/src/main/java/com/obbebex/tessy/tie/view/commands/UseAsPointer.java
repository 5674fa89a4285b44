/*
 * Builds a UseAsPointerOperation only for a top-level array parameter: the interface object must
 * have PARAMETER scope, ARRAY type and no parent. The operation is then run through the
 * TessyOperationService under "tie-view".
 */
package com.obbebex.tessy.tie.view.commands;

import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tie.view.model.TreeObject;
import com.obbebex.tessy.tie.view.operations.UseAsPointerOperation;
import com.obbebex.tessy.ui.undo.api.TessyOperation;
import com.obbebex.tessy.ui.undo.api.TessyOperationService;

import org.eclipse.core.commands.ExecutionEvent;

public class UseAsPointer extends AbstractTIEViewCommandHandler {

	@Override
	protected void safeExecute(ExecutionEvent event) throws Exception {
		TreeObject item = getSelectedItem();
		TessyOperation operation=null;
		
		if (item!=null) {
			IFObject ifObject = item.getIFObject();
			// A null parent is required, so array elements or members nested under another object
			// are skipped.
			if (ifObject!=null&&ifObject.getScope()==IFScope.PARAMETER&&ifObject.getType()==IFType.ARRAY&&ifObject.getParent()==null){
				// Any command id other than TIE.UseAsPointer gives false, so the same handler can
				// turn the pointer use off.
				boolean useAsPointer="TIE.UseAsPointer".equals(event.getCommand().getId());
				operation=new UseAsPointerOperation(item, useAsPointer);
			}
		}
		
		if (operation!=null) {
			TessyOperationService operationService = Services.require(TessyOperationService.class);
			operationService.execute(operation, new String[]{"tie-view"});
		}		
	}

}
