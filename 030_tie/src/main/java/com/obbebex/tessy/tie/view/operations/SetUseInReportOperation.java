/*
 * Sets the report flag for a node and every interface object beneath it, as an undoable step. The
 * constructor walks the subtree breadth-first and stores, per object id, the current flag for undo
 * and the requested one for redo; applying either map looks each object up again by id.
 */
package com.obbebex.tessy.tie.view.operations;

import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.tie.view.model.TreeObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SetUseInReportOperation extends AbstractTIEOperation {

	private final Map<Integer, Boolean> oldValues = new HashMap<>();
	private final Map<Integer, Boolean> newValues = new HashMap<>();
	
	public SetUseInReportOperation(TreeObject treeObject, boolean useInReport) {
		List<TreeObject> queue = new LinkedList<>();
		queue.add(treeObject);
		while (!queue.isEmpty()) {
			TreeObject object = queue.remove(0);
			IFObject ifObject = object.getIFObject();
			// Nodes without an interface object record nothing, but their children are still
			// queued.
			if (ifObject != null) {
				oldValues.put(ifObject.getId(), ifObject.useInReport());
				newValues.put(ifObject.getId(), useInReport);
			}
			if (object.hasChildren()) {
				queue.addAll(Arrays.asList(object.getChildren()));
			}
		}
	}

	@Override
	public String getLabel() {
		return "Set Use In Report";
	}

	@Override
	protected void doExecute() {
		doRedo();
	}

	@Override
	protected void doUndo() {
		doSetUseInReport(oldValues);
	}

	@Override
	protected void doRedo() {
		doSetUseInReport(newValues);
	}
	
	private void doSetUseInReport(Map<Integer, Boolean> map) {
		for (Map.Entry<Integer, Boolean> entry : map.entrySet()) {
			IFObject ifObject = findInterfaceObject(entry.getKey());
			ifObject.setUseInReport(entry.getValue());
		}
	}

}
