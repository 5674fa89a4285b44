/*
 * An undoable operation that either creates a global variable in the database and adds its node
 * under the viewer's global root, or deletes an existing global and removes its node. The
 * constructor that is used sets the mode: in create mode, execute and redo add and undo removes;
 * in delete mode, undo adds and execute and redo remove. On the first removal it records, for each
 * test object that holds the global, descriptors of the variable and its nested parts. Re-adding
 * moves the variable back into those test objects and reapplies the recorded settings.
 */
package com.obbebex.tessy.tie.view.operations;

import com.obbebex.tessy.idb.api.IDBDatabase;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFPointer;
import com.obbebex.tessy.idb.api.types.IFStruct;
import com.obbebex.tessy.tie.view.model.TreeObject;
import com.obbebex.tessy.tie.view.model.TreeObjectFactory;
import com.obbebex.tessy.tie.view.model.TreeParent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CreateDeleteVariableOperation extends AbstractTIEOperation {

	private CreateVariableData fCreateData;
	private IFObject fIFObject = null;
	private TreeObject fTreeObject = null;
	private TreeParent fTreeParent = null;
	private boolean fCreate;
	/**
	 * Keyed by test object id and null until the first removal, so the snapshot reflects the state
	 * before the first delete and later removals reuse it.
	 */
	private Map<Integer, Set<IFObjectDescriptor>> fUsingFunctions;

	public CreateDeleteVariableOperation(CreateVariableData data) {
		fCreateData = data;
		fCreate = true;
	}
	
	public CreateDeleteVariableOperation(TreeObject treeObject) {
		fTreeObject = treeObject;
		fTreeParent = treeObject.getParent();
		fIFObject = treeObject.getIFObject();
		fCreateData = null;
		fCreate = false;
	}

	@Override
	protected void doExecute() {		
		if (fCreate) {
			// In create mode the parent is looked up at execute time; without a global root
			// nothing is created.
			fTreeParent = getViewer().getGlobalRootNode();
			if (fTreeParent != null) {
				IDBDatabase database = getDatabase();
				IDBFunction function = getFunction();
				fIFObject = database.createGlobal(function, fCreateData.fVarName, 
						  fCreateData.fVarType, fCreateData.fVarReference, fCreateData.fVarPointer, fCreateData.fVarArray);
				// createGlobal may return null, in which case no tree node is built and the view
				// is not marked modified.
				if (fIFObject != null) {
					fTreeObject = TreeObjectFactory.createTreeObject(fTreeParent, fIFObject, null);
					fTreeParent.addChild(fTreeObject);
					getView().setModified(true);
				}
			}
		} else {
			doRemove();
		}
	}

	@Override
	protected void doUndo() {
		if (fCreate) {
			doRemove();
		} else {
			doAdd();
		}
	}

	@Override
	protected void doRedo() {
		if (fCreate) {
			doAdd();
		} else {
			doRemove();
		}
	}
	
	private void doAdd() {
		IDBDatabase database = getDatabase();
		if (database != null) {
			database.addGlobal(fIFObject);
			if (fUsingFunctions != null) {
				for (IDBFunction f : database.getTestobjects()) {
					// Only test objects recorded at removal get the variable back; if ids 3 and 7
					// used it, only those two find descriptors here.
					Set<IFObjectDescriptor> descriptors = fUsingFunctions.get(f.getId());
					if (descriptors != null) {
						// Settings are reapplied to the object returned by moveVariable, not to
						// fIFObject itself.
						IFObject variable = f.moveVariable(fIFObject);
						restoreSettings(variable, descriptors);
					}
				}
			}
			fTreeParent.addChild(fTreeObject);
			getView().setModified(true);
		}
	}

	private void doRemove() {
		IDBDatabase database = getDatabase();
		if (database != null) {
			if (fUsingFunctions == null) {
				fUsingFunctions = new HashMap<>();
				for (IDBFunction f : database.getTestobjects()) {
					// A test object counts as using the variable when its globals contain an
					// object with the same id.
					IFObject used = f.getGlobals().findId(fIFObject.getId());
					if (used != null) {
						fUsingFunctions.put(f.getId(), getDescriptors(used));
					}
				}
			}
			database.deleteGlobal(fIFObject);
			// tree object and parent are kept so that doAdd can restore them
			fTreeParent.removeChild(fTreeObject);
			getView().setModified(true);
		}
	}

	public String getLabel() {
		if (fCreate) return "Create Variable";
		return "Delete Variable";
	}
	
	/**
	 * Recurses into the element type of an array, every member of a struct or union, and the final
	 * target of a pointer; other types add only themselves, so a struct with two int members
	 * yields three descriptors.
	 */
	private Set<IFObjectDescriptor> getDescriptors(IFObject object) {
		Set<IFObjectDescriptor> result = new HashSet<>();
		result.add(new IFObjectDescriptor(object));
		switch (object.getType()) {
			case ARRAY: {
				result.addAll(getDescriptors(((IFArray)object).getArrayType()));
				break; }
			case STRUCT:
			case UNION: {
				for (IFObject child : ((IFStruct)object).getChildren()) {
					result.addAll(getDescriptors(child));
				}
				break; }
			case POINTER: {
				result.addAll(getDescriptors(((IFPointer)object).getFinalTarget()));
				break; }
			default: {
				break; }
		}
		return result;
	}

	private void restoreSettings(IFObject object, Set<IFObjectDescriptor> descriptors) {
		for (IFObjectDescriptor descriptor : descriptors) {
			// Recorded ids that no longer match an object inside the variable are skipped.
			IFObject o = object.findId(descriptor.getId(), true);
			if (o != null) {
				o.setSize(descriptor.getSize());
				o.setPassing(descriptor.getPassing());
				o.setDataFormat(descriptor.getDataFormat());
				o.setUseInReport(descriptor.getUseInReport());
			}
		}
	}

	public void selectNewItem() {
		if (fTreeParent != null) {
			// Expands the parent by one level so its children, including a newly added node, are
			// shown.
			getViewer().getViewer().expandToLevel(fTreeParent, 1);
		}
	}

}
