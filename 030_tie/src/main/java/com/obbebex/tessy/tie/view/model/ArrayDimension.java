package com.obbebex.tessy.tie.view.model;

import com.obbebex.tessy.idb.api.IDBObject;

//***************************************************************************
//
// class ArrayDimension
//
// This class represents an example dimension in the tree.
//
//***************************************************************************
public class ArrayDimension extends TreeObject
{
	public ArrayDimension(TreeParent parent, IDBObject idb_object, int dimension)
	{
		super(parent, idb_object);
		// Dimensions are numbered from 1 by the caller, for example "2. Dimension".
		fName = dimension + ". Dimension";
	} // ArrayDimension
	
} // ArrayDimension
