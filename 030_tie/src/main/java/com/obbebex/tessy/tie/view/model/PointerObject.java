/*
 * Tree node for a pointer. When the pointer's final target is an array or a structure, it creates
 * a separate node for that target and hands getChildren and hasChildren to it. RPOINTER pointers
 * and pointers to any other type get no target node, so hasChildren returns false.
 */
package com.obbebex.tessy.tie.view.model;

import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFPointerBase;

//***************************************************************************
//
// class PointerObject
//
// This class represents an pointer in the tree.
//
//***************************************************************************
public class PointerObject extends TreeParent
{
	private TreeParent targetObject;

	public PointerObject(TreeParent parent, IDBObject idb_object)
	{
		super(parent, idb_object);

		IFPointerBase pointer = (IFPointerBase) idb_object;

		targetObject = null;

		// RPOINTER pointers are not followed, so their target is never resolved.
		if (pointer.getType() != IFType.RPOINTER)
		{
			IFObject target = pointer.getFinalTarget();
			if (target.getType() == IFType.ARRAY)
			{
				// The target node is attached to this pointer's parent, not to the pointer, and
				// takes its initial unused flag from that parent.
				targetObject = new ArrayObject(parent, target);
			}
			else if (target.getType().isStructure())
			{
				targetObject = new StructureObject(parent, target);
			}
		}
	} // PointerObject

	public TreeParent getTargetObject()
	{
		return targetObject;
	} // getTargetObject
	
	//-------------------------------------------------------
	// getChildren
	//-------------------------------------------------------	
   @Override
   public TreeObject[] getChildren()
	{
		if (targetObject != null)
			return targetObject.getChildren();

		return super.getChildren();
	} // getChildren

	//-------------------------------------------------------
	// hasChildren
	//-------------------------------------------------------	
   @Override
   public boolean hasChildren()
	{
		if (targetObject != null)
			return targetObject.hasChildren();

		return false;
	} // hasChildren

	@Override
   public void setUnused(boolean unused)
	{
		// The flag is passed on to the target node, so child nodes it creates afterwards copy the
		// same value.
		this.unused = unused;
		if (targetObject != null)
			targetObject.setUnused(unused);
	} // setUnused

} // PointerObject
