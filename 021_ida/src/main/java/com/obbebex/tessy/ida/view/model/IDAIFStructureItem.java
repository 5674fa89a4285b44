/*
 * Database-side tree item for a structured variable, with child items built eagerly from the
 * structure's members. When a global struct list is given, it keeps the global item whose object
 * id equals this structure's type reference id.
 */
package com.obbebex.tessy.ida.view.model;

import com.obbebex.tessy.idb.api.IFObjectList;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFStruct;
import com.obbebex.tessy.idb.api.types.IFStructure;

import java.util.ArrayList;

public class IDAIFStructureItem extends IDAIFVariableItem
{
	IFStructure fStruct;
	IDAIFStructureItem fGlobalType;

	protected IDAIFStructureItem(IDATreeItem parent, IFObject ifObject, IFStructure struct, IDATreeItem[] global_structs)
	{
		super(parent, ifObject);

		this.fStruct = struct;
		this.fGlobalType = null;
		if (global_structs != null)
		{
			// Only the top level of the list is searched, and the match compares object id with
			// type reference id. The compare-side struct item instead compares type reference ids
			// recursively.
			int typerefid = fStruct.getTypeRefId();
			for(IDATreeItem item : global_structs) {
				if (((IFObject)item.getIDBObject()).getId() == typerefid)
				{
					this.fGlobalType = (IDAIFStructureItem)item;
					break;
				}
			}
		}

		this.createChildren(global_structs);

	}

	public IDAIFStructureItem getGlobalType()
	{
		return fGlobalType;
	}

	/**
	 * Casts the structure to IFStruct, or returns null when there is no structure.
	 */
	public IFStruct getStruct()
	{
		if (fStruct != null)
		{
			return (IFStruct) fStruct;
		}
		return null;
	}

	/**
	 * Returns the first child whose object name equals the given name, or null when none does.
	 */
	public IDAIFTreeItem getChild(String name)
	{
		for (IDATreeItem child : fChildren)
		{
			if (child.getIDBObject().getName().equals(name))
			{
				return (IDAIFTreeItem) child;
			}
		}
		return null;
	}

	public IDATreeItem[] getChildren()
	{
		return super.getChildren();
	}

	private void createChildren(IDATreeItem[] global_structs)
	{
		IFObjectList children = fStruct.getChildren();
		fChildren = new ArrayList<IDATreeItem>();
		for (IFObject child : children)
		{
			addChild(TreeObjectFactory.createVariableItem(this, child, global_structs));
		}

	}

	@Override
	public boolean hasChildren()
	{
		// Reads the structure's members, so this matches what the constructor built.
		return !fStruct.getChildren().isEmpty();
	}

}
