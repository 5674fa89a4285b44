/*
 * Compare-side tree item for a define; it links to a database-side define item and updates the
 * compare object and both tree items together.
 */
package com.obbebex.tessy.ida.view.model;

import com.obbebex.tessy.idb.api.compare.IFCmpDefine;
import com.obbebex.tessy.idb.api.defines.IFDefine;

public class IDACmpDefineItem extends IDACmpTreeItem
{
	protected IDACmpDefineItem(IDATreeItem parent, IFCmpDefine cmpDefine)
	{
		super(parent, cmpDefine);
	}

	@Override
	public boolean assign(IDAIFTreeItem assignedItem)
	{
		IFCmpDefine compareObject = (IFCmpDefine) getCompareObject();
		// A null target unlinks, but only if something is linked; otherwise it returns false.
		if (assignedItem == null)
		{
			if (fAssignedItem != null)
			{
				// deassign item
				fAssignedItem.deassign(this);
				fAssignedItem = null;
				compareObject.assign(null);

				fixAssignState();
				return true;
			}
		}
		else
		{
			if (assignedItem instanceof IDAIFDefineItem)
			{
				// Only a different target rewrites the compare object's link; a target it already
				// records only joins the tree items.
				if (assignedItem.getIDBObject() != compareObject.getAssigned())
				{
					compareObject.assign((IFDefine) assignedItem.getIDBObject());
					fAssignedItem = assignedItem;

					// assign to target item
					fAssignedItem.assign(this);
					
					fixAssignState();
					// ok done
					return true;
				}
				else
				{
					if (fAssignedItem == null)
					{
						fAssignedItem = assignedItem;
						// assign to target item
						fAssignedItem.assign(this);

						fixAssignState();
						// ok done
						return true;
					}
				}
			}
		}
		return false;
	}
}
