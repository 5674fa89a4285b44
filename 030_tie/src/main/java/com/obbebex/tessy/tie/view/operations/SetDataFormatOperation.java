/*
 * Sets the data format of one interface object as an undoable step. The constructor walks the
 * selected node's subtree breadth-first and keeps each interface object's current format in
 * insertion order, while the new value covers only the selected object; undo writes every kept
 * format back, redo writes just the one.
 */
package com.obbebex.tessy.tie.view.operations;

import com.obbebex.tessy.idb.api.IFDataFormat;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.tie.view.model.TreeObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SetDataFormatOperation extends AbstractTIEOperation {
	
	private final Map<Integer, IFDataFormat> oldValues = new LinkedHashMap<>();
	private final Map<Integer, IFDataFormat> newValues;
	
	public SetDataFormatOperation(TreeObject treeObject, IFDataFormat dataFormat) {
		// The selected node must carry an interface object, as its id keys the single new value.
		newValues = Collections.singletonMap(treeObject.getIFObject().getId(), dataFormat);

		List<TreeObject> queue = new LinkedList<>();
		queue.add(treeObject);
		while (!queue.isEmpty()) {
			TreeObject object = queue.remove(0);
			IFObject ifObject = object.getIFObject();
			if (ifObject != null) {
				oldValues.put(ifObject.getId(), ifObject.getDataFormat());
			}
			if (object.hasChildren()) {
				queue.addAll(Arrays.asList(object.getChildren()));
			}
		}
	}

	@Override
	public String getLabel() {
		return "Set Data Format";
	}
	
	@Override
	protected void doExecute() {
		doRedo();
	}

	@Override
	protected void doUndo() {
		doSetDataFormat(oldValues);
	}

	@Override
	protected void doRedo() {
		doSetDataFormat(newValues);
	}
	
	private void doSetDataFormat(Map<Integer, IFDataFormat> map) {
		for (Map.Entry<Integer, IFDataFormat> entry : map.entrySet()) {
			IFObject ifObject = findInterfaceObject(entry.getKey());
			// Boolean objects are skipped in both directions.
			if (ifObject.getType() != IFType.BOOLEAN) {
				ifObject.setDataFormat(entry.getValue());
			}
		}
	}
	
}
