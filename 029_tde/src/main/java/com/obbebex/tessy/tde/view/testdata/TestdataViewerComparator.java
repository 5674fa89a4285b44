package com.obbebex.tessy.tde.view.testdata;

import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tde.view.testdata.model.TreeObject;

import java.util.Comparator;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Sorts only the direct children of the root's children by name; everything else compares equal
 * and keeps its model order.
 */
public class TestdataViewerComparator extends ViewerComparator implements Comparator<TreeObject> {

	public TestdataViewerComparator() {
		super(null);
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		if(e1 instanceof TreeObject && e2 instanceof TreeObject )
		{
			return compare( (TreeObject)e1, (TreeObject)e2 );
		}
		// Elements that are not TreeObjects compare equal and are left unsorted.
		return 0;
	}
	
	@Override
	public int compare( TreeObject t1, TreeObject t2 ) {
		
		if( t1.isRoot() || t2.isRoot() ) {
			//don't sort root objects
			return 0;
		}
		
		// Requires both parents to be the root, so entries deeper in the tree keep their given
		// order.
		if( !(t1.getParent().isRoot() && t2.getParent().isRoot()) ) {
			//only sort top-level entries
			return 0;
		}
		
		
		TDBObject tdbObject1 = t1.getObject();
		TDBObject tdbObject2 = t2.getObject();
		
		// A parameter compares equal, so parameters keep their declaration order; checking t1 is
		// enough, as the Parameter section holds nothing else. Advanced stub variables have
		// parameter scope but sit among the globals, so they are sorted by name.
		if( tdbObject1 instanceof TDBInterfaceObject ) {
			if(((TDBInterfaceObject)tdbObject1).getInterfaceObject().getScope() == IFScope.PARAMETER
					&& !((TDBInterfaceObject)tdbObject1).getInterfaceObject().isAdvancedStubVariable()) {
				return 0;
			}
		}
		
		String name1 = tdbObject1.getName();
		String name2 = tdbObject2.getName();
		// A null name is treated as empty and sorts before every non-empty name.
		if (name1 == null) {
			name1 = "";
		}
		if (name2 == null) {
			name2 = "";
		}
		return name1.compareTo(name2);
	}

}
