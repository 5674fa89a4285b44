/*
 * Shows or hides the variables of one or more called functions, as an undoable step. The
 * constructor records each selected function's current flag and the requested one by function id,
 * skipping nodes without a function; undo and redo set the stored flags and then have the current
 * function refresh its call reference passing.
 */
package com.obbebex.tessy.tie.view.operations;

import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.tie.view.model.TreeObject;

import java.util.HashMap;
import java.util.Map;

public class ShowVariablesOperation extends AbstractTIEOperation {
	
	private final Map<Integer, Boolean> oldValues = new HashMap<>();
	private final Map<Integer, Boolean> newValues = new HashMap<>();
	
	public ShowVariablesOperation(TreeObject treeObject, boolean show) {
		this(new TreeObject[] { treeObject }, show);
	}

	public ShowVariablesOperation(TreeObject[] treeObjects, boolean show) {
		for (TreeObject object : treeObjects) {
			IDBFunction callee = object.getIDBFunction();
			if (callee != null) {
				oldValues.put(callee.getId(), callee.showVariables());
				newValues.put(callee.getId(), show);
			}
		}
	}

	@Override
	public String getLabel() {
		return "Show Variables";
	}
	
	@Override
	protected void doExecute() {
		doRedo();
	}

	@Override
	protected void doUndo() {
		doShowVariables(oldValues);
	}

	@Override
	protected void doRedo() {
		doShowVariables(newValues);
	}

	@Override
	protected String[] getCommandIds() {
		return new String[] {
				"com.obbebex.tessy.tie.showVariables",
				"com.obbebex.tessy.tie.hideVariables",
				"com.obbebex.tessy.tie.showAllVariables",
				"com.obbebex.tessy.tie.hideAllVariables"
		};
	}

	private void doShowVariables(Map<Integer, Boolean> map) {
		for (Map.Entry<Integer, Boolean> entry : map.entrySet()) {
			IDBFunction callee = findFunction(entry.getKey());
			// A function no longer found by id is skipped rather than failing.
			if (callee != null) {
				boolean visible = entry.getValue();
				callee.setShowVariables(visible);
			}
		}
		// The refresh runs after all flags are set, even when the map is empty.
		if (hasFunction()) {
			getFunction().updateCallrefPassing();
		}
	}
	
}
