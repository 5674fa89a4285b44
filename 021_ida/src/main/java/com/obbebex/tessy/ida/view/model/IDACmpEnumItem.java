/*
 * Compare-side tree item whose children are built lazily from the members of the wrapped object,
 * read as a structure.
 */
package com.obbebex.tessy.ida.view.model;

import com.obbebex.tessy.idb.api.IFObjectList;
import com.obbebex.tessy.idb.api.compare.IFCmpObject;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFStructure;

import java.util.ArrayList;

public class IDACmpEnumItem extends IDACmpVariableItem
{
	protected IDACmpEnumItem(IDATreeItem parent, IFCmpObject idb_object)
	{
		super(parent, idb_object);
	}

	@Override
	public IDATreeItem[] getChildren()
	{
		IFObjectList children = ((IFStructure) fIDBObject).getChildren();
		if (children != null)
		{
			// The list is built once, on the first call, and children get no global struct list.
			if (fChildren == null)
			{
				fChildren = new ArrayList<IDATreeItem>();
				for (IFObject child : children)
				{
					addChild(TreeObjectFactory.createVariableItem(this, child, null));
				}
			}
		}

		return super.getChildren();
	}

	@Override
	public boolean hasChildren()
	{
		// Reads the structure's members directly, so this can return true before getChildren has
		// built any items.
		return !((IFStructure) fIDBObject).getChildren().isEmpty();
	}
}
