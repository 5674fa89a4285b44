/*
 * Tree node for a structure whose members become child nodes. They are built on the first
 * getChildren call and cached in fChildren. hasChildren queries the database directly, so it never
 * builds the child nodes.
 */
package com.obbebex.tessy.tie.view.model;

import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IFObjectList;
import com.obbebex.tessy.idb.api.types.IFStructure;

import java.util.ArrayList;

//***************************************************************************
//
// class StructureObject
//
// This class represents an structure object in the tree.
//
//***************************************************************************
public class StructureObject extends TreeParent
{
	
	public StructureObject(TreeParent parent, IDBObject idb_object)
	{
		super(parent, idb_object);
	} // StructureObject

	//-------------------------------------------------------
	// getChildren
	//-------------------------------------------------------	
   @Override
   public TreeObject[] getChildren()
	{
		// Children are built once; later calls reuse the cache, even if the structure's member
		// list changes, until fChildren is set back to null.
		if (fChildren == null)
		{
			fChildren = new ArrayList<TreeObject>();
	
			IFStructure if_struct = (IFStructure)fIDBObject;
			IFObjectList children = if_struct.getChildren();

			for (IDBObject child : children)
				addChild(TreeObjectFactory.createTreeObject(this, child, null));
		}
		
		return super.getChildren();
	} // getChildren

	//-------------------------------------------------------
	// hasChildren
	//-------------------------------------------------------	
   @Override
   public boolean hasChildren()
	{
		// Each call reads the member list again, so a structure with no members shows as a leaf.
		return !((IFStructure)fIDBObject).getChildren().isEmpty();
	} // hasChildren
	
} // class StructureObject
