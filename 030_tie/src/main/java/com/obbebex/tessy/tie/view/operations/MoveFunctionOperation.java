/*
 * Moves a called function between the main interface tree and its "Unused" section as an undoable
 * step; redo and undo run the same routine in opposite directions. When the callee is being moved
 * into Unused, the constructor keeps its stub usage if it is NORMAL_TOBJ or ADVANCED_TOBJ, and for
 * ADVANCED_TOBJ also descriptors of the advanced stub variables. doMoveFunction asks the current
 * function to move or remove the callee, then moves the tree node of each returned object into the
 * matching section on the other side.
 */
package com.obbebex.tessy.tie.view.operations;

import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFStubUsage;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tie.view.ViewModelBuilder;
import com.obbebex.tessy.tie.view.model.TreeObject;
import com.obbebex.tessy.tie.view.model.TreeObjectFactory;
import com.obbebex.tessy.tie.view.model.TreeParent;

import java.util.List;
import java.util.Set;

public class MoveFunctionOperation extends AbstractTIEOperation {

	private final TreeParent root;
	private final int id;
	/**
	 * True when the callee currently sits in the Unused section, so redo moves it back to the main
	 * tree and undo moves it into Unused.
	 */
	private final boolean unused;
	private final IFStubUsage usage;
	private final Set<IFObjectDescriptor> descriptors;

	public MoveFunctionOperation(TreeParent root, IDBFunction callee, boolean unused) {
		this.root = root;
		this.id = callee.getId();
		this.unused = unused;

		IFStubUsage usage = null;
		Set<IFObjectDescriptor> descriptors = null;
		// Stub settings are only captured when moving into Unused; only doMoveFunction(true), that
		// is undoing this move, puts them back.
		if (!unused && hasFunction()) {
			usage = getFunction().getStubUsage(callee);
			if (usage != IFStubUsage.NORMAL_TOBJ && usage != IFStubUsage.ADVANCED_TOBJ) {
				usage = null;
			}else if (usage == IFStubUsage.ADVANCED_TOBJ) {
				descriptors = getDescriptors(getFunction().getAdvancedStubVariables(callee));
			}
		}
		this.usage = usage;
		this.descriptors = descriptors;
	}

	@Override
	public String getLabel() {
		return "Move Function";
	}

	@Override
	protected void doExecute() {
		doRedo();
	}

	@Override
	protected void doUndo() {
		doMoveFunction(!unused);
	}

	@Override
	protected void doRedo() {
		doMoveFunction(unused);
	}

	/**
	 * The parameter names the side the callee is on now: true moves nodes from Unused to root and
	 * marks them used, false does the reverse. Example: constructed with unused false, redo calls
	 * this with false and undo with true.
	 */
	private void doMoveFunction(boolean unused) {
		TreeObject treeObject = findFunctionTreeObject(id);
		IDBFunction callee = treeObject.getIDBFunction();
		IDBFunction caller = getFunction();
		boolean isExtern = (callee.getScope() == IFScope.EXTERN);

		TreeParent unusedRoot = (TreeParent) root.getChild("Unused");
		
		TreeParent moveFromRoot = unused ? unusedRoot : root;
		TreeParent moveToRoot = unused ? root : unusedRoot;
		
		TreeParent moveFromExtFunc = (TreeParent) moveFromRoot.getChild("External Functions");
		TreeParent moveToExtFunc = (TreeParent) moveToRoot.getChild("External Functions");

		TreeParent moveFromExtVar;
		TreeParent moveToExtVar;
		TreeParent moveFromLocVar;
		TreeParent moveToLocVar;
		TreeParent moveFromLocFunc;
		TreeParent moveToLocFunc;
		// An extern callee resolves only the External Functions sections; the variable and
		// local-function parents stay null.
		if (isExtern) {
			moveFromExtVar = null;
			moveToExtVar = null;
			moveFromLocVar = null;
			moveToLocVar = null;
			moveFromLocFunc = null;
			moveToLocFunc = null;
		} else {
			boolean oneSection = Services.require(PreferenceService.class).getBoolean("interface.oneSectionForGlobalsAndExternals");
			moveFromExtVar = (TreeParent) moveFromRoot.getChild(oneSection ? ViewModelBuilder.GLOBAL_AND_EXTERNAL : "External Variables");
			moveToExtVar = (TreeParent) moveToRoot.getChild(oneSection ? ViewModelBuilder.GLOBAL_AND_EXTERNAL : "External Variables");
			// With the one-section preference on, globals and externals live in the "Global and
			// External Variables" node, so both scopes map to the same parent.
			moveFromLocVar = oneSection ? moveFromExtVar : (TreeParent) moveFromRoot.getChild("Global Variables");
			moveToLocVar = oneSection ? moveToExtVar : (TreeParent) moveToRoot.getChild("Global Variables");
			moveFromLocFunc = (TreeParent) moveFromRoot.getChild("Local Functions");
			moveToLocFunc = (TreeParent) moveToRoot.getChild("Local Functions");
		}

		// The caller decides which objects change side; a null result leaves the tree untouched.
		List<IDBObject> objects = null;
		if (unused) {
			objects = caller.moveCalledFunction(callee);
		} else {
			objects = caller.removeCalledFunction(callee);
		}
		if (objects != null) {
			// Declared outside the loop and set for each object from its kind and scope.
			TreeParent moveTo = null;
			for (IDBObject object : objects) {
				TreeObject to = null;
				if (object instanceof IDBFunction) {
					TreeParent moveFrom;
					if (object.getScope() == IFScope.EXTERN) {
						moveFrom = moveFromExtFunc;
						moveTo = moveToExtFunc;
					} else {
						moveFrom = moveFromLocFunc;
						moveTo = moveToLocFunc;
					}
					// Function nodes are moved as they are, while variable nodes below are rebuilt
					// through the factory for their new parent.
					to = moveFrom.getChildbyIDBid(object.getId());
					if (to != null) {
						moveFrom.removeChild(to);
					}
				} else if (object instanceof IFObject) {
					TreeParent moveFrom;
					if (object.getScope() == IFScope.EXTERN) {
						moveFrom = moveFromExtVar;
						moveTo = moveToExtVar;
					} else {
						moveFrom = moveFromLocVar;
						moveTo = moveToLocVar;
					}
					to = moveFrom.getChildbyIDBid(object.getId());
					if (to != null) {
						moveFrom.removeChild(to);
						to = TreeObjectFactory.createTreeObject(moveTo,
								object, null);
					}
				}
				if (to != null) {
					moveTo.addChild(to);
					// A node is flagged unused exactly when it lands in the Unused section.
					to.setUnused(!unused);
					getTreeViewer().expandToLevel(moveTo, 2);
				}
			}
			// Restores what the constructor kept: the stub usage and, for advanced usage, each
			// descriptor's size, passing, data format and report flag on the interface object with
			// the same id.
			if (unused && usage != null && hasFunction()) {
				getFunction().setStubUsage(callee, usage);
				if (descriptors != null) {
					for (IFObjectDescriptor descriptor : descriptors) {
						IFObject ifObject = findInterfaceObject(descriptor.getId());
						ifObject.setSize(descriptor.getSize());
						ifObject.setPassing(descriptor.getPassing());
						ifObject.setDataFormat(descriptor.getDataFormat());
						ifObject.setUseInReport(descriptor.getUseInReport());
					}
				}
				getTreeViewer().expandToLevel(treeObject, 3);
			}
		}
	}

}
