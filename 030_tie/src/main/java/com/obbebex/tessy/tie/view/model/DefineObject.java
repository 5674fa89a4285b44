/*
 * Leaf node for a database object; keeps TreeObject's default of no children.
 */
package com.obbebex.tessy.tie.view.model;

import com.obbebex.tessy.idb.api.IDBObject;

public class DefineObject extends TreeObject
{
	public DefineObject(TreeParent	parent, IDBObject idb_object)
	{
		super(parent, idb_object);
		
	} // DefineObject
	
} // class DefineObject
