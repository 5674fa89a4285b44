/*
 * Changes how interface objects are passed, as an undoable step. The constructor keeps the
 * selected objects and gathers every object with a passing among their descendants and ancestors,
 * stepping to a pointer node where the viewer has one. doExecute snapshots the passings of that
 * whole set, applies the change to the selected objects only, then snapshots again. Undo and redo
 * then replay exact values for each object, including the final target of pointers and the element
 * type of arrays used as pointers, instead of recomputing them.
 */
package com.obbebex.tessy.tie.view.operations;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFPointer;
import com.obbebex.tessy.tie.view.model.PointerObject;
import com.obbebex.tessy.tie.view.model.TreeObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SetPassingOperation extends AbstractTIEOperation {

	private final IFPass passing;
	private final boolean isPointer;
	private final List<IFObject> ifObjects;
	/**
	 * Can hold one object more than once, since descendants and ancestors overlap; the id-keyed
	 * maps below collapse the duplicates.
	 */
	private final List<IFObject> allIFObjects;
	
	private final Map<Integer, IFPass> oldPassings;
	private final Map<Integer, IFPass> newPassings;
	private final Map<Integer, IFPass> oldTargetPassings;
	private final Map<Integer, IFPass> newTargetPassings;
	
	public SetPassingOperation(TreeObject treeObject, IFPass passing, boolean isPointer) {
		this(new TreeObject[] { treeObject }, passing, isPointer);
	}
	
	
	public SetPassingOperation(TreeObject[] treeObjects, IFPass passing, boolean isPointer) {
		this.passing = passing;
		// A null passing means reset, so the pointer flag is dropped.
		this.isPointer = passing == null ? false : isPointer;

		ifObjects = new ArrayList<>();
		allIFObjects = new ArrayList<>();
		oldPassings = new HashMap<>();
		newPassings = new HashMap<>();
		oldTargetPassings = new HashMap<>();
		newTargetPassings = new HashMap<>();
		
		for (TreeObject treeObject : treeObjects) {
			IFObject ifObject = treeObject.getIFObject();
			if (ifObject != null) {
				ifObjects.add(ifObject);
			}
		}
		{
			List<TreeObject> childQueue = new LinkedList<>();
			childQueue.addAll(Arrays.asList(treeObjects));
			while (!childQueue.isEmpty()) {
				TreeObject object = childQueue.remove(0);
				if (object.hasPassing()) {
					allIFObjects.add(object.getIFObject());
				}
				if (object.hasChildren()) {
					childQueue.addAll(Arrays.asList(object.getChildren()));
				}
			}
		}
		{
			List<TreeObject> parentQueue = new LinkedList<>();
			parentQueue.addAll(Arrays.asList(treeObjects));
			while (!parentQueue.isEmpty()) {
				TreeObject object = parentQueue.remove(0);
				// When the viewer maps this node to a pointer node, the climb continues from that
				// pointer's parent instead.
				PointerObject pointer = getViewer().findPointerObject(object);
				if (pointer != null) {
					object = pointer;
				}
				if (object.hasPassing()) {
					allIFObjects.add(object.getIFObject());
				}
				TreeObject parent = object.getParent();
				if (parent != null) {
					parentQueue.add(parent);
				}
			}
		}
	}
	
	@Override
	public String getLabel() {
		return "Set Passing";
	}
	
	/**
	 * Execution captures values before and after the change rather than setting them directly,
	 * since the new values of related objects are only known once the change has run.
	 */
	@Override
	protected void doExecute() {
		for (IFObject ifObject : allIFObjects) {
			oldPassings.put(ifObject.getId(), ifObject.getPassing());
			if (ifObject instanceof IFPointer) {
				oldTargetPassings.put(ifObject.getId(), ((IFPointer) ifObject).getFinalTarget().getPassing());
			} else if (ifObject instanceof IFArray) {
				IFArray array = (IFArray) ifObject;
				if (array.useAsPointer()) {
					oldTargetPassings.put(ifObject.getId(), array.getArrayType().getPassing());
				}
			}
		}
		for (IFObject ifObject : ifObjects) {
			if (passing == null) {
				ifObject.resetPassing();
			} else {
				// With isPointer set, the passing goes to what the object points at, not to the
				// object itself; objects that are neither pointers nor arrays used as pointers are
				// left unchanged.
				if (!isPointer) {
					ifObject.updatePassing(passing);
				} else if (ifObject instanceof IFPointer) {
					((IFPointer) ifObject).getFinalTarget().updatePassing(passing);
				} else if (ifObject instanceof IFArray) {
					IFArray array = (IFArray) ifObject;
					if (array.useAsPointer()) {
						array.getArrayType().updatePassing(passing);
					}
				}
			}
		}
		for (IFObject ifObject : allIFObjects) {
			newPassings.put(ifObject.getId(), ifObject.getPassing());
			if (ifObject instanceof IFPointer) {
				newTargetPassings.put(ifObject.getId(), ((IFPointer) ifObject).getFinalTarget().getPassing());
			} else if (ifObject instanceof IFArray) {
				IFArray array = (IFArray) ifObject;
				if (array.useAsPointer()) {
					newTargetPassings.put(ifObject.getId(), array.getArrayType().getPassing());
				}
			}
		}
	}

	@Override
	protected void doUndo() {
		doSetPassing(oldPassings, oldTargetPassings);
	}

	@Override
	protected void doRedo() {
		doSetPassing(newPassings, newTargetPassings);
	}
	
	private void doSetPassing(Map<Integer, IFPass> passings, Map<Integer, IFPass> targetPassings) {
		for (Map.Entry<Integer, IFPass> entry : passings.entrySet()) {
			int id = entry.getKey();
			IFObject ifObject = findInterfaceObject(id);
			IFPass passing = entry.getValue();
			ifObject.setPassing(passing);
			if (ifObject instanceof IFPointer) {
				// Target passings are stored for every pointer, but for an array only if it was
				// used as a pointer at snapshot time, and they are applied only if the array is
				// used as a pointer now.
				IFPass targetPassing = targetPassings.get(id);
				((IFPointer) ifObject).getFinalTarget().setPassing(targetPassing);
			} else if (ifObject instanceof IFArray) {
				IFPass targetPassing = targetPassings.get(id);
				IFArray array = (IFArray) ifObject;
				if (array.useAsPointer()) {
					array.getArrayType().setPassing(targetPassing);
				}
			}
		}
	}
	
}
