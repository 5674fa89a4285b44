/*
 * Undoable operation that sets or clears the use-as-component-function flag on one function, found
 * again by its stored id, and then updates call-reference passing on the operation's current
 * function, if there is one.
 */
package com.obbebex.tessy.tie.view.operations;

import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.tie.view.model.TreeObject;

public class UseComponentFunctionOperation extends AbstractTIEOperation {
	private boolean fUse;
	private int fId;

	public UseComponentFunctionOperation(TreeObject function, boolean use) {
		fUse = use;
		final IDBFunction original = function.getIDBFunction();
		if(original != null){
			fId = original.getId();
		} else {
			// Id 0 is kept when the node has no database function, and the flag is then set only
			// if findFunction returns a function for 0.
			fId = 0;
		}
	}
	
	public String getLabel(){
		return "Use Component Function";
	}
	
	protected String[] getCommandIds() {
		return new String[]{"com.obbebex.tessy.tie.useComponentFunction",
							"com.obbebex.tessy.tie.notUseComponentFunction",
							"com.obbebex.tessy.tie.showVariables",
							"com.obbebex.tessy.tie.hideVariables"
		};
	}

	protected void doExecute() {
		IDBFunction function = findFunction(fId);
		if(function != null){
			function.setUseAsComponentFunction(fUse);
		}
		if(hasFunction()){
			getFunction().updateCallrefPassing();			
		}
	}

	protected void doUndo() {
		// Undo runs doExecute with the opposite flag, then restores fUse for redo.
		fUse = !fUse;
		doExecute();
		fUse = !fUse;
	}

	protected void doRedo() {
		doExecute();
	}
}
