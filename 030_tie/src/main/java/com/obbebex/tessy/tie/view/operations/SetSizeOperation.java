/*
 * Changes the size of one interface object as an undoable step, keeping the size read at
 * construction for undo. Only enum constants and array dimensions take the size; for any other
 * type both directions do nothing.
 */
package com.obbebex.tessy.tie.view.operations;

import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.types.IFObject;

public class SetSizeOperation extends AbstractTIEOperation {

	private final int oldSize;
	private final int newSize;
	private final IFObject ifObject;
	
	public SetSizeOperation(IFObject ifObject, int size) {
		this.ifObject = ifObject;
		this.oldSize = this.ifObject.getSize();
		this.newSize = size;
	}
	
	@Override
	public String getLabel() {
		return "Set Size";
	}
	
	@Override
	protected void doExecute() {
		doRedo();
	}

	@Override
	protected void doUndo() {
		doSetSize(oldSize);
	}

	@Override
	protected void doRedo() {
		doSetSize(newSize);
	}
	
	private void doSetSize(int size) {
		if (ifObject.getType() == IFType.ENUM_CONST || ifObject.getType() == IFType.ARRAY_DIM) {
			ifObject.setSize(size);
		}
	}
	
}
