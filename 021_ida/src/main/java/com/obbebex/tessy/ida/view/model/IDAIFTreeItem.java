/*
 * Base of database-side tree items, each of which can be the target of several compare-side items.
 * assign and deassign keep the list of those items, and recompute the item's state only when the
 * list becomes non-empty or becomes empty again.
 */
package com.obbebex.tessy.ida.view.model;

import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.types.IFObject;

import java.util.ArrayList;
import java.util.List;

public abstract class IDAIFTreeItem extends IDATreeItem
{
	/**
	 * Compare-side items currently pointing here; the same item can be added more than once.
	 */
	protected ArrayList<IDACmpTreeItem> fAssignedItems = new ArrayList<IDACmpTreeItem>();

	protected IDAIFTreeItem(IDATreeItem parent, IDBObject idbObject)
	{
		super(parent, idbObject);
	}

	public boolean isAssigned()
	{
		return !fAssignedItems.isEmpty();
	}
	
	public IFObject getIFObject()
	{
		// The base returns null; variable items override it to expose their object.
		return null;
	}

	protected boolean assign(IDACmpTreeItem assignedItem)
	{
		fAssignedItems.add(assignedItem);
		// The state is recomputed only on the change from none to one; a second link leaves it as
		// it is.
		if (fAssignedItems.size() == 1) {
			fixAssignState();
		}
		return true;
	}

	protected boolean deassign(IDACmpTreeItem assignedItem)
	{
		fAssignedItems.remove(assignedItem);
		// The state is recomputed only when the last link goes; removing an item not in the list,
		// when the list is already empty, also triggers it.
		if (fAssignedItems.size() == 0) {
			fixAssignState();
		}
		return true;
	}
	
	public List<IDACmpTreeItem> getAssignedItems()
	{
		return fAssignedItems;
	}

	public boolean isNew()
	{
		return false;
	}
}
