package com.obbebex.tessy.ida.view.properties.mapper;

import com.obbebex.tessy.ida.view.model.IDACmpVariableItem;
import com.obbebex.tessy.ida.view.model.IDAIFVariableItem;
import com.obbebex.tessy.ida.view.model.IDATreeItem;
import com.obbebex.tessy.idb.api.types.IFObject;

import org.eclipse.ui.views.properties.tabbed.AbstractTypeMapper;

/**
 * Maps variable items that are backed by an interface object to
 * {@link IDATreeItem} for the tabbed properties view.
 */
public class TypeMapper extends AbstractTypeMapper {

	/**
	 * Tabbed property sections register against IDATreeItem, so items backed by an interface
	 * object are reported as that type; anything else falls through to the default mapping.
	 */
	@Override
	public Class<?> mapType(Object object) {
		
		if(object instanceof IDACmpVariableItem) {
			// The instanceof test also rejects a null compare object.
			if(((IDACmpVariableItem)object).getCompareObject() instanceof IFObject) {
				return IDATreeItem.class;
			}
		}
		
		if(object instanceof IDAIFVariableItem) {
			if(((IDAIFVariableItem)object).getIFObject() != null) {
				return IDATreeItem.class;
			}
		}

	// Reached for other item kinds and for variable items without an interface object.
	return super.mapType(object);
}

}
