/*
 * An undoable operation that sets or clears the should-define flag of top-level extern variables.
 * For each variable id, the constructor keeps both the current flag and the requested one. Undo
 * writes back the old map and execute and redo write the new map, looking up each object again by
 * id.
 */
package com.obbebex.tessy.tie.view.operations;

import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.tie.view.model.TreeObject;

import java.util.HashMap;
import java.util.Map;

public class DefineVariablesOperation extends AbstractTIEOperation {

	private final Map<Integer, Boolean> oldValues = new HashMap<>();
	private final Map<Integer, Boolean> newValues = new HashMap<>();

	public DefineVariablesOperation(TreeObject treeObject, boolean define) {
		this(new TreeObject[] { treeObject }, define);
	}
	
	public DefineVariablesOperation(TreeObject[] treeObjects, boolean define) {
		for (TreeObject object : treeObjects) {
			IFObject ifObject = object.getIFObject();
			// Only extern variables without a parent are recorded; other selected objects are
			// ignored, so the maps may be empty and the operation then changes nothing.
			if (ifObject != null && ifObject.getScope() == IFScope.EXTERN && ifObject.getParent() == null) {
				oldValues.put(ifObject.getId(), ifObject.getShouldDefine());
				newValues.put(ifObject.getId(), define);
			}
		}
	}

	public String getLabel() {		
		return "Define Variables";
	}
	
	@Override
	protected void doExecute() {
		doRedo();
	}

	@Override
	protected void doUndo() {
		doDefineVariables(oldValues);
	}

	@Override
	protected void doRedo() {
		doDefineVariables(newValues);
	}
	
	@Override
	protected String[] getCommandIds() {
		String[] result = {"com.obbebex.tessy.tie.defineVariable",
		                   "com.obbebex.tessy.tie.undefineVariable",
		                   "com.obbebex.tessy.tie.defineAllVariables",
		                   "com.obbebex.tessy.tie.undefineAllVariables"
		                  };
		return result;
	}

	private void doDefineVariables(Map<Integer, Boolean> map) {
		for (Map.Entry<Integer, Boolean> entry : map.entrySet()) {
			// Ids whose object can no longer be found are skipped.
			IFObject ifObject = findInterfaceObject(entry.getKey());
			if (ifObject != null) {
				ifObject.setShouldDefine(entry.getValue());
			}
		}
	}

}
