/*
 * An undoable operation that sets the stub usage of one or more called functions: module-wide when
 * no calling test object applies, otherwise for that caller. The constructor records the old and
 * new usage per callee id; redo applies new over old and undo passes the maps swapped, so both go
 * through doCreateStubs. When a callee leaves the advanced-stub state for a caller, descriptors of
 * its advanced stub variables are saved. Returning to the advanced stub on undo then reapplies
 * their size, passing, data format and report flag.
 */
package com.obbebex.tessy.tie.view.operations;

import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IFStubUsage;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.tie.view.model.TreeObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CreateStubsOperation extends AbstractTIEOperation {

	/**
	 * Old, new and saved-descriptor maps are all keyed by callee function id.
	 */
	private final Map<Integer, IFStubUsage> oldValues = new HashMap<>();
	private final Map<Integer, IFStubUsage> newValues = new HashMap<>();
	private final Map<Integer, Set<IFObjectDescriptor>> advancedStubs = new HashMap<>();

	public CreateStubsOperation(TreeObject treeObject, IFStubUsage usage) {
		this(new TreeObject[] { treeObject }, usage);
	}
	
	public CreateStubsOperation(TreeObject[] treeObjects, IFStubUsage usage) {
		for (TreeObject treeObject : treeObjects) {
			IDBFunction callee = treeObject.getIDBFunction();
			if (callee != null) {
				IDBFunction caller = getFunction();
				// Without a caller the module-wide usage is read; with one, the usage that caller
				// has for this callee.
				IFStubUsage oldUsage = (caller == null) ? callee.getModuleStubUsage() : caller.getStubUsage(callee);
				oldValues.put(callee.getId(), oldUsage);
				newValues.put(callee.getId(), usage);
				// Descriptors are captured only for a change away from an advanced stub with a
				// caller, the one transition doCreateStubs later reverses by restoring them.
				if (oldUsage.isAdvancedStub() && !usage.isAdvancedStub() && caller != null) {
					Set<IFObjectDescriptor> descriptors = 
							getDescriptors(caller.getAdvancedStubVariables(callee));
					advancedStubs.put(callee.getId(), descriptors);
				}
			}
		}
	}

	public String getLabel() {
		return "Create Stubs";
	}

	@Override
	protected void doExecute() {
		doRedo();
	}

	@Override
	protected void doUndo() {
		doCreateStubs(newValues, oldValues);
	}

	@Override
	protected void doRedo() {
		doCreateStubs(oldValues, newValues);
	}
	
	@Override
	protected String[] getCommandIds() {
		String[] result = {"com.obbebex.tessy.tie.createStubModule",
		                   "com.obbebex.tessy.tie.createAdvStubModule",
		                   "com.obbebex.tessy.tie.createStubTestobject",
		                   "com.obbebex.tessy.tie.createAdvStubTestobject",
		                   "com.obbebex.tessy.tie.dontCreateStubModule",
		                   "com.obbebex.tessy.tie.dontCreateAdvStubModule",
		                   "com.obbebex.tessy.tie.dontCreateStubTestobject",
		                   "com.obbebex.tessy.tie.dontCreateAdvancedStubTestobject",
		                   "com.obbebex.tessy.tie.useGlobalSetting",
		                   "com.obbebex.tessy.tie.createStubs",
		                   "com.obbebex.tessy.tie.dontCreateStubs",
		                  };
		return result;
	}

	private void doCreateStubs(Map<Integer, IFStubUsage> oldValues, Map<Integer, IFStubUsage> newValues) {
		// With one function its usage is always written; with several, a function whose current
		// usage reports isStub keeps it when the new usage also reports isStub.
		boolean overwrite = newValues.size() == 1;
		for (Map.Entry<Integer, IFStubUsage> entry : newValues.entrySet()) {
			Integer id = entry.getKey();
			TreeObject treeObject = findFunctionTreeObject(id);
			IDBFunction callee = treeObject.getIDBFunction();
			IDBFunction caller = null;
			// Tree objects marked unused are set at module level even when a test object is
			// selected.
			if (!treeObject.isUnused()) caller = getFunction();
			IFStubUsage oldUsage = oldValues.get(id);
			IFStubUsage newUsage = entry.getValue();
			if (caller == null) {
				IFStubUsage usage = callee.getModuleStubUsage();
				if (overwrite || !usage.isStub() || !newUsage.isStub()) {
					callee.setModuleStubUsage(newUsage);
				}
			} else {
				IFStubUsage usage = caller.getStubUsage(callee);
				if (overwrite || !usage.isStub() || !newUsage.isStub()) {
					caller.setStubUsage(callee, newUsage);
					// Saved settings are applied only on the change into an advanced stub, then
					// the tree is expanded three levels below the callee.
					if (newUsage.isAdvancedStub() && !oldUsage.isAdvancedStub()) {
						Set<IFObjectDescriptor> descriptors = advancedStubs.get(callee.getId());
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
	}
	
	
}
