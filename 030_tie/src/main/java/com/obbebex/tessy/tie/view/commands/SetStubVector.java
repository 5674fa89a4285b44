/*
 * Serves two commands, told apart by command id, that switch stub vector use for the selected
 * item's interface object. Each command runs only when that object has a valid stub vector, and
 * the resulting SetStubVectorOperation goes through the TessyOperationService under "tie-view".
 */
package com.obbebex.tessy.tie.view.commands;

import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tie.view.model.TreeObject;
import com.obbebex.tessy.tie.view.operations.SetStubVectorOperation;
import com.obbebex.tessy.ui.undo.api.TessyOperation;
import com.obbebex.tessy.ui.undo.api.TessyOperationService;
import com.obbebex.ui.commons.UI;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.dialogs.MessageDialog;

public class SetStubVector extends AbstractTIEViewCommandHandler{

	@Override
	protected void safeExecute(ExecutionEvent event) throws Exception {
		TreeObject item = getSelectedItem();
		TessyOperation operation=null;
		
		if (item!=null) {
			IFObject ifObject = item.getIFObject();
			if (ifObject!=null&&ifObject.validStubVector()){
				// Setting applies only while the advanced stub variable vector size is zero or
				// less, which keeps an already set vector from being set again.
				if ("TIE.SetStubVector".equals(event.getCommand().getId())&&ifObject.getAdvancedStubVariableVectorSize()<=0) {
					
					operation=new SetStubVectorOperation(item, true);
				}else if ("TIE.UnsetStubVector".equals(event.getCommand().getId())&&ifObject.getAdvancedStubVariableVectorSize()>0) {
					boolean answer = MessageDialog.openQuestion(UI.getShell(), "Don't use call vector", "This operation will set all already entered vectors to the first value in vector."	+ "\n\n"+ "Continue?");
					// Cancelling returns before any operation is built, so the data stays
					// unchanged.
					if (!answer) {
						return;
					}
					operation=new SetStubVectorOperation(item, false);
				}
			}
		}
		
		if (operation!=null) {
			TessyOperationService operationService = Services.require(TessyOperationService.class);
			operationService.execute(operation, new String[]{"tie-view"});
		}
		
	}
	
}
