package com.obbebex.tessy.tie.view.model;

import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFObject;

import java.util.ArrayList;
import java.util.List;

//***************************************************************************
//
// class ArrayObject
//
// This class represents an object in the tree.
//
//***************************************************************************
public class ArrayObject extends TreeParent
{
	private TreeObject typeObject;

	public ArrayObject(TreeParent parent, IDBObject idb_object)
	{
		super(parent, idb_object);
		// The element type node is built once here. hasChildren and pointer mode use it even
		// before any children are built.
		typeObject = TreeObjectFactory.createTreeObject(this, ((IFArray)fIDBObject).getArrayType(), null);
	} // ArrayObject

	//------------------------------------------------------
	// getChildren
	// The example is an array, children are the dimension and the array items.
	//------------------------------------------------------	
	public TreeObject[] getChildren()
	{
		if (fChildren == null)
		{
			IFArray if_array = (IFArray)fIDBObject;
			
			// In pointer mode the element type's children are returned directly. fChildren stays
			// null, so switching mode later rebuilds it.
			if (if_array.useAsPointer())
				return typeObject.getChildren();

			fChildren = new ArrayList<TreeObject>();
			
			int i = 0;
			List<IFObject> dimensions = if_array.getDimensions();

			for (IFObject j : dimensions)
			{
				// The pre-increment numbers the dimensions 1, 2 and so on.
				fChildren.add(new ArrayDimension(this, j, ++i));
			}
			
			// After the dimensions comes a fresh element type node, separate from typeObject.
			fChildren.add(TreeObjectFactory.createTreeObject(this, if_array.getArrayType(), null));
		}

		return super.getChildren();
	} // getChildren

	//------------------------------------------------------
	// hasChildren
	// An array may have dimensions and structure members.
	// Assume that in every case it has children.
	//------------------------------------------------------	
   @Override
	public boolean hasChildren()
	{
	   if (((IFArray)fIDBObject).useAsPointer())
         return typeObject.hasChildren();

	   return true;
	} // hasChildren
	

	// Set whether this is used as a pointer
   public void setUseAsPointer(boolean useAsPointer)
   {
      if (fChildren != null)
      {
         // Clearing the cache makes getChildren rebuild it for the new mode.
         fChildren.clear();
         fChildren = null;
      }

      ((IFArray)fIDBObject).setUseAsPointer(useAsPointer);
   } // setUseAsPointer

} // class ArrayObject
