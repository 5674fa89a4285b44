/*
 * Compare-side tree item for a plain variable, linked to a database-side variable item by object
 * identity.
 */
package com.obbebex.tessy.ida.view.model;

import com.obbebex.tessy.idb.api.compare.IFCmpObject;

public class IDACmpVariableItem extends IDACmpTreeItem
{
	protected IDACmpVariableItem(IDATreeItem parent, IFCmpObject idbObject)
	{
		super(parent, idbObject);
		fAssignedItem = null;
	}

	@Override
	public boolean assign(IDAIFTreeItem assignedItem)
	{
		IFCmpObject compareObject = (IFCmpObject) getCompareObject();
		if (assignedItem == null)
		{
			if (fAssignedItem != null)
			{
				
				//deassign item
				fAssignedItem.deassign(this);
				fAssignedItem = null;
				compareObject.assign(null,false);
				
				fixAssignState();
				return true;
			}
		}
		else
		{
			if (assignedItem instanceof IDAIFVariableItem)
			{
				// The compare object already records this target, so only the tree items are
				// joined, and only if none is linked yet.
				if (assignedItem.getIFObject() == compareObject.getAssigned())
				{
					if (fAssignedItem == null)
					{
						fAssignedItem = assignedItem;
						//assign to target item
						fAssignedItem.assign(this);
						
						fixAssignState();
						return true;
					}
				}
				else
				{
					// The compare object may refuse the link; the item then stays unchanged and
					// false is returned.
					if (compareObject.assign(assignedItem.getIFObject(),false))
				    {
						fAssignedItem = assignedItem;

						//2. Assign to AssignTarget
						fAssignedItem.assign(this);
						
						fixAssignState();
						return true;
				    }
				}
			}
		}
		
		return false;
	}

	@Override
	public boolean isAssigned()
	{
		if (fAssignedItem != null)
		{
			return true;
		}
		return false;
	}
}
