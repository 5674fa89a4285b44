/*
 * Picks the class that tabbed property sections are matched against. A TreeObject that wraps a
 * TDBInterfaceObject maps to its own runtime class. Any other object, including a TreeObject that
 * wraps a different TDB object, maps to Object.class, so these never resolve to a TreeObject
 * class.
 */
package com.obbebex.tessy.tde.view.testdata.properties.mapper;

import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tde.view.testdata.model.TreeObject;

import org.eclipse.ui.views.properties.tabbed.AbstractTypeMapper;

/**
 * Mapper responsible for selecting properties suitable for {@link TreeObject}.
 */
public class TypeMapper extends AbstractTypeMapper {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.views.properties.tabbed.AbstractTypeMapper#mapType(java.lang.Object)
	 */
	@Override
	public Class<?> mapType(Object object) {
		if (object instanceof TreeObject) {
			TreeObject treeObject = (TreeObject) object;
			TDBObject tdbObject = treeObject.getObject();
			if (tdbObject instanceof TDBInterfaceObject) {
				// Returns the runtime class, which may be a TreeObject subclass rather than
				// TreeObject itself.
				return ((TreeObject) object).getClass();
			}
		}
		return Object.class;
	}
}
