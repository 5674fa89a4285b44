/*
 * Database-side tree item for a define, the only target that IDACmpDefineItem accepts.
 */
package com.obbebex.tessy.ida.view.model;

import com.obbebex.tessy.idb.api.defines.IFDefine;

public class IDAIFDefineItem extends IDAIFTreeItem
{
	protected IDAIFDefineItem(IDATreeItem parent, IFDefine idbObject)
	{
		super(parent, idbObject);
	}
}
