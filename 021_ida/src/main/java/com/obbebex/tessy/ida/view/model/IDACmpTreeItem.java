package com.obbebex.tessy.ida.view.model;

import com.obbebex.tessy.idb.api.compare.IDBCmpObject;

/**
 * Base of compare-side tree items, each of which holds at most one link to a database-side item.
 */
public abstract class IDACmpTreeItem extends IDATreeItem
{
    /**
     * Single target; the database side keeps the reverse links in a list.
     */
    protected IDAIFTreeItem fAssignedItem = null;

    protected IDACmpTreeItem(IDATreeItem parent, IDBCmpObject idbObject)
    {
        super(parent, idbObject);
    }

    public IDBCmpObject getCompareObject()
    {
        return (IDBCmpObject) fIDBObject;
    }

    public boolean isAssigned()
    {
        if (fAssignedItem != null)
        {
            return true;
        }
        return false;
    }

    public abstract boolean assign(IDAIFTreeItem assignedItem);

    public IDAIFTreeItem getAssignedItem()
    {
        return fAssignedItem;
    }

	/**
	 * Compare-side items always report the new side; database-side items report false.
	 */
	public boolean isNew()
	{
		return true;
	}
}
