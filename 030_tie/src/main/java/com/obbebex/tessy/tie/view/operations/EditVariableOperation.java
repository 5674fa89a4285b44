/*
 * An undoable edit of a global variable's name, type and array dimensions, applied through the
 * database by variable id for the current function. The constructor snapshots the old values, so
 * undo and redo only pass the old or new data to changeGlobalVariable.
 */
package com.obbebex.tessy.tie.view.operations;

import com.obbebex.tessy.idb.api.IDBDatabase;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFObject;

import java.util.ArrayList;

public class EditVariableOperation extends AbstractTIEOperation {

	private int fId;
	private CreateVariableData fNewData;
	private CreateVariableData fOldData;
	
	public EditVariableOperation(IFObject variable, CreateVariableData data) {
		fId = variable.getId();
		fNewData = data;
		fOldData = new CreateVariableData();
		fOldData.fVarName = variable.getName();
		// Old type and dimensions are captured only when the new data sets them, so a part left
		// null in the new data stays null in the old data too.
		if (fNewData.fVarType != null) {
			fOldData.fVarType = variable.getType();
		}
		if (fNewData.fVarArray != null) {
			// A non-null fVarArray requires the variable to be an IFArray, otherwise this cast
			// fails.
			IFArray array = (IFArray)variable;
			ArrayList<IFObject> dims = array.getDimensions();
			// Each dimension's size is copied in order; dimensions of sizes 4 and 8 give {4, 8}.
			int[] values = new int[dims.size()];
			for (int i = 0; i < dims.size(); i++) {
				values[i] = dims.get(i).getSize();
			}
			fOldData.fVarArray = values;
		}
	}

	public String getLabel() {
		return "Edit Variable";
	}

	@Override
	protected void doExecute() {
		doRedo();
	}

	@Override
	protected void doUndo() {
		doEditVariable(fOldData);
	}

	@Override
	protected void doRedo() {
		doEditVariable(fNewData);
	}

	private void doEditVariable(CreateVariableData data) {
		IDBDatabase database = getDatabase();
		IDBFunction function = getFunction();
		database.changeGlobalVariable(fId, function, data.fVarName, data.fVarType, data.fVarArray);
	}

}
