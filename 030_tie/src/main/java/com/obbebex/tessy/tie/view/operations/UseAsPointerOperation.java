/*
 * Switches an array node between use as pointer and use as array, as an undoable step; redo sets
 * the requested flag on the array node and undo sets its negation.
 */
package com.obbebex.tessy.tie.view.operations;

import com.obbebex.tessy.tie.view.model.ArrayObject;
import com.obbebex.tessy.tie.view.model.TreeObject;

public class UseAsPointerOperation extends AbstractTIEOperation {

	private final boolean fUseAsPointer;
	private ArrayObject fArrayObject;

	public UseAsPointerOperation(TreeObject treeObject, boolean useAsPointer) {
		fUseAsPointer = useAsPointer;
		// The node must be an ArrayObject, or the cast throws ClassCastException at construction.
		fArrayObject = (ArrayObject) treeObject;
	}

	@Override
	protected String[] getCommandIds() {
		return new String[] { "com.obbebex.tessy.tie.useAsPointer", "com.obbebex.tessy.tie.useAsArray" };
	}

	@Override
	public String getLabel() {
		return "Use As Pointer";
	}

	@Override
	protected void doExecute() {
		doRedo();
	}

	@Override
	protected void doUndo() {
		doUseAsPointer(!fUseAsPointer);
	}

	@Override
	protected void doRedo() {
		doUseAsPointer(fUseAsPointer);
	}

	private void doUseAsPointer(boolean useAsPointer) {
		fArrayObject.setUseAsPointer(useAsPointer);
	}

}
