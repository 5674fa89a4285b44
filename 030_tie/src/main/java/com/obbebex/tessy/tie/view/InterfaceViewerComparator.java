package com.obbebex.tessy.tie.view;

import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.tie.view.model.TreeObject;

import java.util.Comparator;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Orders tree nodes for the interface viewer; only direct children of root sections are sorted, by
 * name, and everything else keeps its insertion order.
 */
public class InterfaceViewerComparator extends ViewerComparator implements Comparator<TreeObject> {

	/**
	 * Constructs comparator with the default comparator
	 */
	public InterfaceViewerComparator() {
		super(null);// default comparator
	}

	public int compare(Viewer viewer, Object e1, Object e2) {
		if ((e1 instanceof TreeObject) && (e2 instanceof TreeObject)) {
			return compare((TreeObject) e1, (TreeObject) e2);
		} else {
			// Elements that are not TreeObjects compare as equal, so the viewer leaves their order
			// unchanged.
			return 0;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(TreeObject t1, TreeObject t2) {
		if (t1.isRoot() || t2.isRoot()) {
			// we don't sort roots
			return 0;
		}

		// Only entries directly under a top-level section are sorted; deeper nodes keep the order
		// they were added in.
		if (t1.getParent().isRoot() && t2.getParent().isRoot()) {
			IDBObject idbobject1 = t1.getIDBObject();
			IDBObject idbobject2 = t2.getIDBObject();
			// Only the first object's scope is checked, so whether a pair is left unsorted depends
			// on argument order when scopes differ.
			if (idbobject1.getScope() == IFScope.PARAMETER) {
				// parameter must not be sorted, we must care about order
				// of declaration
				return 0;
			} else {
				String name1 = idbobject1.getName();
				String name2 = idbobject2.getName();
				// A null name sorts as the empty string, ahead of every non-empty name.
				if (name1 == null) {
					name1 = "";//$NON-NLS-1$
				}
				if (name2 == null) {
					name2 = "";//$NON-NLS-1$
				}
				return name1.compareTo(name2);
			}
		}
		return 0;

	}

}
