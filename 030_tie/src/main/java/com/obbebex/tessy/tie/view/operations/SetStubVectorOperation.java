/*
 * Toggles the advanced stub vector size of one interface object between unset and one element, as
 * an undoable step.
 */
package com.obbebex.tessy.tie.view.operations;

import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.tie.view.model.TreeObject;

public class SetStubVectorOperation extends AbstractTIEOperation {

	private IFObject fObject;
	private int fOldSize;
	
	public SetStubVectorOperation(TreeObject treeObject, boolean set) {
		fObject = treeObject.getIFObject();
		fOldSize = fObject.getAdvancedStubVariableVectorSize();
		// Any size of zero or less counts as unset and is kept as -1, so redo sets 1 when unset
		// and -1 otherwise; for example, an old size of 4 gives -1 on redo and 4 on undo, while 0
		// gives 1 on redo and -1 on undo.
		if (fOldSize <= 0) {
			fOldSize = -1;
		}
	}

	@Override
	public String getLabel() {
		return "Set Stub Vector";
	}
	
	@Override
	protected void doExecute() {
		doRedo();
	}

	@Override
	protected void doUndo() {
		fObject.setAdvancedStubVariableVectorSize(fOldSize);
	}

	@Override
	protected void doRedo() {
		fObject.setAdvancedStubVariableVectorSize(fOldSize < 0 ? 1 : -1);
	}

	@Override
	protected String[] getCommandIds() {
		return new String[] { "com.obbebex.tessy.tie.setStubVector", "com.obbebex.tessy.tie.unsetStubVector" };
	}
	
}
