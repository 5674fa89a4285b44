/*
 * Compare-side tree item for a structured variable, with child items built eagerly from the
 * structure's members. When a list of global struct items is given, the constructor looks up the
 * global item with the same type reference id and registers this item there. The global item thus
 * collects, in fVariableList, the variables of its type that were built with that list.
 * getGlobalType and getVariables expose the two ends of this link.
 */
package com.obbebex.tessy.ida.view.model;

import com.obbebex.tessy.idb.api.IFObjectList;
import com.obbebex.tessy.idb.api.compare.IFCmpObject;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFStructure;

import java.util.ArrayList;
import java.util.List;

public class IDACmpStructItem extends IDACmpVariableItem
{
	IFStructure fStruct;
	/**
	 * Filled only on global type items, through addVariable; it stays null until the first
	 * variable registers.
	 */
	List<IDACmpStructItem> fVariableList = null;
	/**
	 * Stays null when no global list was given or no global struct matches the type reference id.
	 */
	IDACmpStructItem fGlobalType = null;

	protected IDACmpStructItem(IDATreeItem parent, IFCmpObject idb_object, IFStructure struct, IDATreeItem[] global_structs)
	{
		super(parent, idb_object);
		this.fStruct = struct;

		if (global_structs != null)
		{
			// find global object reference
			int typerefid = fStruct.getTypeRefId();
			
			fGlobalType = findGlobalType(typerefid, global_structs);
			
			if (fGlobalType != null)
			{
				fGlobalType.addVariable(this);
			}
		}
		createChildren(global_structs);

	}

	/**
	 * A depth-first search that descends only into structure items and returns the first one whose
	 * type reference id matches. It returns null when none matches.
	 */
	private IDACmpStructItem findGlobalType(int typerefid, IDATreeItem[] items)
	{
		for(IDATreeItem item : items) {
			IFObject ifobject = (IFObject)item.getIDBObject(); 
			if (ifobject.getType().isStructure())
			{
				if (((IFStructure)ifobject).getTypeRefId() == typerefid)
				{
					return (IDACmpStructItem)item;
				}
				
				IDACmpStructItem result = findGlobalType(typerefid, item.getChildren());
				if (result != null)
				{
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Built eagerly and given the global list, so nested struct members resolve their own global
	 * type during construction.
	 */
	private void createChildren(IDATreeItem[] global_structs)
	{
		IFObjectList children = fStruct.getChildren();
		fChildren = new ArrayList<IDATreeItem>();
		for (IFObject child : children)
		{
			addChild(TreeObjectFactory.createVariableItem(this, child, global_structs));
		}
	}

	public IFStructure getStruct()
	{
		return fStruct;
	}

	@Override
	public IDATreeItem[] getChildren()
	{
		return super.getChildren();
	}

	@Override
	public boolean hasChildren()
	{
		// Because createChildren always sets the list, this is true after construction even for a
		// structure without members.
		return fChildren != null ? true : false;
	}

	/**
	 * Returns the first child whose object name equals the given name, or null when none does.
	 */
	public IDACmpTreeItem getChild(String name)
	{
		for (IDATreeItem child : fChildren)
		{
			if (child.getIDBObject().getName().equals(name))
			{
				return (IDACmpTreeItem) child;
			}
		}
		return null;
	}

	private void addVariable(IDACmpVariableItem item)
	{
		if (fVariableList == null)
		{
			fVariableList = new ArrayList<IDACmpStructItem>();
		}
		fVariableList.add((IDACmpStructItem) item);
	}

	public List<IDACmpStructItem> getVariables()
	{
		return fVariableList;
	}

	public IDACmpStructItem getGlobalType()
	{
		return fGlobalType;
	}
}
