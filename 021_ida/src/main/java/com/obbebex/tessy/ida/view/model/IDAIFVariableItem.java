/*
 * Database-side tree item for a variable; getIFObject returns its object so that compare items can
 * check links by identity.
 */
package com.obbebex.tessy.ida.view.model;

import com.obbebex.tessy.idb.api.types.IFObject;

public class IDAIFVariableItem extends IDAIFTreeItem
{
	protected IDAIFVariableItem(IDATreeItem parent, IFObject ifObject)
	{
		super(parent, ifObject);
	}
	
	public IFObject getIFObject()
	{
		return (IFObject)fIDBObject;
	}
}
