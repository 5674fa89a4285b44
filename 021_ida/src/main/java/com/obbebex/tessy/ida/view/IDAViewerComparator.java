/*
 * Orders the interface tree by name for items directly under a section item. It returns 0 for
 * every other pair, so those keep their relative order.
 */
package com.obbebex.tessy.ida.view;

import com.obbebex.tessy.ida.view.model.IDATreeItem;
import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IFScope;

import java.util.Comparator;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class IDAViewerComparator extends ViewerComparator implements Comparator<IDATreeItem>{
	public IDAViewerComparator(){super(null);}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		if(e1 instanceof IDATreeItem && e2 instanceof IDATreeItem){
			return compare((IDATreeItem)e1,(IDATreeItem)e2);
		}
		return 0;
	}
	public int compare(IDATreeItem t1, IDATreeItem t2){
		/* Only direct children of root items are sorted */
		if(t1.isRoot() || t2.isRoot()) return 0;
		// This check also excludes nested items, such as members under a variable, from sorting.
		if(!t1.getParent().isRoot() || !t2.getParent().isRoot()) return 0; 
		
		IDBObject idbobject1 = t1.getIDBObject();
		IDBObject idbobject2 = t2.getIDBObject();
		/* Parameters keep their declaration order */
		if(idbobject1.getScope() == IFScope.PARAMETER) return 0;
		
		String name1 = idbobject1.getName();
		String name2 = idbobject2.getName();
        // A null name sorts as the empty string, so unnamed items come before named ones. The
        // comparison is case-sensitive String.compareTo, so "Zeta" sorts before "alpha".
        if (name1 == null) name1 = "";
        if (name2 == null) name2 = "";
        return name1.compareTo(name2);

	}
}
