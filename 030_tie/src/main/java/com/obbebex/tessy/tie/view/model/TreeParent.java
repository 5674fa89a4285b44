/*
 * Tree node that can hold children, kept in a list that is created lazily on the first add or
 * read. Lookups scan the snapshot array from getChildren, and setUnused spreads its flag through
 * the whole subtree. ChildInfoBuilder walks the interface type below the node and reports visited
 * objects against value-holding ones; toString shows this for top-level interface objects, and
 * getChildInfo caches it.
 */
package com.obbebex.tessy.tie.view.model;

import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFEnum;
import com.obbebex.tessy.idb.api.types.IFEnumValue;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFPointerBase;
import com.obbebex.tessy.idb.api.types.IFScalar;
import com.obbebex.tessy.idb.api.types.IFStructure;

import java.util.ArrayList;
import java.util.List;

public class TreeParent extends TreeObject {

	public TreeParent(final TreeParent parent, final String name) {
		super(parent, name);
	}

	public TreeParent(final TreeParent parent, final IDBObject idb_object) {
		super(parent, idb_object);
	}

	protected List<TreeObject> fChildren;

	protected String fChildInfo;

	@Override
	public void setUnused(final boolean unused) {
		// Passes the flag down to every child, so the whole subtree shares the same value.
		this.unused = unused;

		if(fChildren != null) {
			for(final TreeObject child : fChildren) {
				child.setUnused(unused);
			}
		}
	}

	/**
	 * Children without a database object are skipped; the first id match wins, and null means none
	 * matched.
	 */
	public TreeObject getChildbyIDBid(final int id) {
		for (final TreeObject to : getChildren()) {
			final IDBObject o = to.getIDBObject();
			if (o == null) {
				continue;
			}
			if (o.getId() == id) {
				return to;
			}
		}
		return null;
	}

	/**
	 * Compares against each child's toString, so a name is found only if it equals the displayed
	 * label exactly.
	 */
	public TreeObject getChild(final String name) {
		for (final TreeObject to : getChildren()) {
			if (to.toString().equals(name)) {
				return to;
			}
		}
		return null;
	}

	public void addChild(final TreeObject child) {
		if( fChildren == null ){
			fChildren = new ArrayList<TreeObject>();
		}
		fChildren.add(child);
		child.fParent = this;
	}

	/**
	 * Dropping the list makes hasChildren return false until a child is added or getChildren
	 * recreates an empty list.
	 */
	public void removeChildren() {
		fChildren = null;
	}

	public void removeChild(final TreeObject child) {
		fChildren.remove(child);
		child.fParent = null;
	}

	@Override
	public TreeObject[] getChildren() {
		if( fChildren == null )
		{
			fChildren = new ArrayList<TreeObject>();
		}
		// Returns a copy, so callers can iterate while children are added or removed.
		return fChildren.toArray(new TreeObject[fChildren.size()]);
	}

	@Override
	public boolean hasChildren() {
		if( fChildren != null ){
			return !fChildren.isEmpty();
		}
		return false;
	}

	@Override
	public String toString() {
		final IDBObject idb_object = getIDBObject();
		String result = super.toString();
		if (idb_object == null) {
			return result;
		}

		if (idb_object instanceof IFObject) {
			final IFObject if_object = (IFObject) idb_object;
			if( if_object.getParent() == null ){
				if (fShowIds) {
					result += " (" + new ChildInfoBuilder(idb_object).getChildInfo() + ")";
				}
			}
		}
		return result;
	}

	public String getChildInfo() {
		// Computed once; later changes below the node do not show up in the cached text.
		if (fChildInfo == null) {
			fChildInfo = new ChildInfoBuilder(getIDBObject()).getChildInfo();
		}
		return fChildInfo;
	}

	/**
	 * Counts every non-null object reached as total, and enums, scalars, pointers and enum values
	 * as values. Arrays recurse into their element type, and enums and structures into their
	 * children. Example: a structure with one scalar member and one array of scalars gives 4/2.
	 */
	private class ChildInfoBuilder {

		int fTotal = 0;
		int fValues = 0;

		ChildInfoBuilder(final IDBObject idb_object) {
			if (idb_object instanceof IFObject) {
				visit((IFObject) idb_object);
			}
		}

		String getChildInfo() {
			return fTotal + "/" + fValues;
		}

		private void visit(final IFObject if_object) {
			if (if_object == null) {
				return;
			}
			fTotal++;
			if (if_object instanceof IFEnum) {
				fValues++;
				for (final IFObject if_child : ((IFEnum) if_object).getChildren()) {
					visit(if_child);
				}
			} else if (if_object instanceof IFScalar) {
				fValues++;
			} else if (if_object instanceof IFPointerBase) {
				fValues++;
			} else if (if_object instanceof IFEnumValue) {
				fValues++;
			} else if (if_object instanceof IFArray) {
				visit(((IFArray) if_object).getArrayType());
			} else if (if_object instanceof IFStructure) {
				for (final IFObject if_child : ((IFStructure) if_object).getChildren()) {
					visit(if_child);
				}
			}
		}
	}
}
