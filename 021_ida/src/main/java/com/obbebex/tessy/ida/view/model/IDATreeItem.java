/*
 * Base node of a tree whose items wrap either a plain name or a database object, with a parent
 * link, a lazily created child list and an assignment state. Subclasses decide whether an item is
 * new and whether it is assigned. fixAssignState turns those answers and the children's stored
 * states into this item's state, then repeats for each ancestor up to the root, so one call at a
 * leaf updates the whole path above it. toString shows the given name when there is one, else the
 * object's display name.
 */
package com.obbebex.tessy.ida.view.model;

import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.defines.IFDefine;
import com.obbebex.tessy.idb.api.types.IFEnumValue;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFScalar;
import com.obbebex.tessy.idb.api.types.IFStruct;
import com.obbebex.tessy.services.idb.IDBVariableDisplayNameProvider;

import java.util.ArrayList;
import java.util.List;

public abstract class IDATreeItem {

	protected String fName;
	protected IDBObject fIDBObject;
	protected IDAAssignState fAssignState;
	protected IDATreeItem fParent;
	protected List<IDATreeItem> fChildren;

	protected IDATreeItem(IDATreeItem parent, String name) {
		fName = name;
		fParent = parent;
		fIDBObject = null;
		// A name-only item has no object to judge, so it starts in the warning state, the same as
		// a relevant object.
		fAssignState = IDAAssignState.NOT_ASSIGNED_WARN;
	}

	protected IDATreeItem(IDATreeItem parent, IDBObject idb_object) {
		fName = null;
		fParent = parent;
		fIDBObject = idb_object;
		// isRelevant calls the abstract isNew while this constructor runs, before the subclass
		// constructor body, so an isNew override can only use state that is already set at that
		// point.
		if (isRelevant())
			fAssignState = IDAAssignState.NOT_ASSIGNED_WARN;
		else
			fAssignState = IDAAssignState.NOT_ASSIGNED;
	}

	public abstract boolean isNew();

	public IDBObject getIDBObject() {
		return fIDBObject;
	}

	public IDATreeItem getParent() {
		return fParent;
	}
	
	public boolean isRoot() {
		return false;
	}

	public abstract boolean isAssigned();

	public final IDAAssignState getAssignState() {
		return fAssignState;
	}

	/**
	 * Not relevant means an object whose passing is IRRELEVANT, an enum value on the side that is
	 * not new, or a define on the new side; every other case, including a null object, counts as
	 * relevant.
	 */
	private boolean isRelevant() {
		if (fIDBObject != null) {
			if (fIDBObject instanceof IFObject) {
				if (fIDBObject instanceof IFEnumValue) {
					if (isNew())
						return true;
					else
						return false;
				} else {
					if (((IFObject) fIDBObject).getPassing() != IFPass.IRRELEVANT)
						return true;
					else
						return false;
				}
			} else {
				if (fIDBObject instanceof IFDefine) {
					if (!isNew())
						return true;
					else
						return false;
				}
			}
		}
		return true;
	}

	/**
	 * For an assigned item the state starts as ASSIGNED and is lowered by the children's stored
	 * states, which are read, not recomputed. Example: a struct with a NOT_ASSIGNED scalar of size
	 * 4 and an INCOMPLETE child first promotes the scalar to ASSIGNED, then becomes INCOMPLETE
	 * because of the second child.
	 */
	public void fixAssignState() {
		if (isAssigned()) {
			fAssignState = IDAAssignState.ASSIGNED;
			if (hasChildren()) {
				children:
				for (IDATreeItem child : getChildren()) {
					IDAAssignState state = child.getAssignState();
					switch (state) {
					case NOT_ASSIGNED:
						// The break here leaves only the switch, so the loop goes on with the next
						// child; without the promotion a NOT_ASSIGNED child falls through and
						// marks this item INCOMPLETE.
						if (fIDBObject instanceof IFStruct && child.fIDBObject instanceof IFScalar && ((IFScalar) child.fIDBObject).getSize() != 0) {
							child.fAssignState = IDAAssignState.ASSIGNED;
							break;
						}
					case INCOMPLETE: //fallthrough
						fAssignState = IDAAssignState.INCOMPLETE;
						break;
					case NOT_ASSIGNED_WARN: //fallthrough
					case INCOMPLETE_WARN:
						fAssignState = IDAAssignState.INCOMPLETE_WARN;
						// a warning child decides the state, the remaining children are not checked
						break children;
					default:
						//not handled state
					}
				}
			}
		} else {
			if (isRelevant()) {
				fAssignState = IDAAssignState.NOT_ASSIGNED_WARN;
			} else {
				fAssignState = IDAAssignState.NOT_ASSIGNED;
				// An irrelevant scalar of nonzero size counts as assigned when its parent is;
				// getParent() is used without a null check, so such an item needs a parent.
				if (fIDBObject instanceof IFScalar) {
					IFScalar ifscalar = (IFScalar)fIDBObject;
					if (ifscalar.getSize() != 0 && getParent().isAssigned()) {
						fAssignState = IDAAssignState.ASSIGNED;
					}
				}
			}
		}
		// Each ancestor recomputes from its children's current states, so the item's own state
		// must be final before this call.
		if (fParent != null) {
			fParent.fixAssignState();
		}
	}

	@Override
	public String toString() {
		String result = "";
		if (fName != null) {
			result = fName;
		} else {
			result = IDBVariableDisplayNameProvider.getDisplayName(fIDBObject);
		}
		return result;
	}

	/**
	 * The child is re-parented here but stays in any list of a former parent.
	 */
	public void addChild(IDATreeItem child) {
		if (fChildren == null) {
			fChildren = new ArrayList<IDATreeItem>();
		}
		fChildren.add(child);
		child.fParent = this;
	}
	
	public void removeChildren() {
		// Only the list is dropped; the former children keep their fParent link to this item.
		fChildren = null;
	}

	public void removeChild(IDATreeItem child) {
		// The list is created lazily, so this expects an earlier addChild or getChildren on this
		// item.
		fChildren.remove(child);
		child.fParent = null;
	}

	public IDATreeItem[] getChildren() {
		if (fChildren == null) {
			fChildren = new ArrayList<>();
		}
		// Returns a new array, so changing it does not change the tree; an item with no children
		// gets an empty list as a side effect.
		return fChildren.toArray(new IDATreeItem[fChildren.size()]);
	}
	
	public boolean hasChildren() {
		if (fChildren != null) {
			return !fChildren.isEmpty();
		}
		return false;
	}

}
