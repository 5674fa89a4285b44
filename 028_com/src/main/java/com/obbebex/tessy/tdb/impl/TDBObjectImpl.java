/*
 * Implements a node in the test data tree: each object holds a type, a data type, a name, an
 * optional parent and a child list that is created lazily. The parent constructor takes its data
 * type from the parent and rejects a null parent, while the second constructor serves root objects
 * that are given a data type directly. Children are stored in a TDBObjectListImpl, which drops
 * interface objects whose passing is not IN or OUT, so adding a child can fail quietly.
 * getChildren may reorder the stored list in place, and accept walks the tree depth first in
 * pre-order.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBNodeVisitor;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBObjectList;
import com.obbebex.tessy.tdb.api.TDBType;
import com.obbebex.tessy.tdb.database.DataType;

import java.util.Collections;
import java.util.Comparator;

class TDBObjectImpl implements TDBObject
{
	protected final DataType fDataType;
	protected final TDBType  fType;
	protected TDBObject      fParent;
	protected String         fName;
	protected TDBObjectList  fChildren;

	TDBObjectImpl(TDBType type, TDBObject parent, String name)
	{
		if (parent == null)
		{
			throw new RuntimeException("bad parameter; parent = null");
		}
		// A child always carries its parent's data type, so a whole subtree shares one data type.
		fDataType = parent.getDataType();
		fParent = parent;
		fType = type;
		fName = name;
	}

	TDBObjectImpl(TDBType type, DataType data_type, String name)
	{
		fType = type;
		fDataType = data_type;
		fParent = null;
		fName = name;
	}
	
	/**
	 * Leaves type and data type null, so getType and getDataType return null for objects built
	 * this way.
	 */
	public TDBObjectImpl()
	{
		fType = null;
		fDataType = null;
		fParent = null;
		fName = "";
	}

	@Override
	public TDBObject getParent()
	{
		return fParent;
	}

	@Override
	public void setParent(TDBObject parent)
	{
		fParent = parent;
	}
	
	@Override
	public TDBObjectList getChildren()
	{
		if (fChildren != null)
		{
			// The preference is read on every call, and the sort rearranges fChildren itself, so
			// any caller holding the list sees the new order.
			if (Services.require(PreferenceService.class).getBoolean("interface.sort"))
			{
				// Example: children [b, param y, a, param x] become [param y, param x, a, b],
				// because parameters keep their relative order and the rest are sorted by name.
				Collections.sort(fChildren, new Comparator<TDBObject>()
						{
							@Override
							public int compare(TDBObject o1, TDBObject o2)
							{
								// Two parameters compare as equal, so the stable sort keeps
								// parameters in their declaration order while other objects are
								// ordered by name.
								// Parameters are placed before all other objects.
								boolean p1 = isParameter(o1);
								boolean p2 = isParameter(o2);
								if (p1 && p2)
								{
									return 0;
								}
								if (p1 != p2)
								{
									return p1 ? -1 : 1;
								}
								return o1.getName().compareTo(o2.getName());
							}
							
							private boolean isParameter(TDBObject tdb_object)
							{
								if (tdb_object instanceof TDBInterfaceObject)
								{
									IFObject if_object = ((TDBInterfaceObject)tdb_object).getInterfaceObject();
									// Advanced stub variables count as non-parameters even when
									// their scope is PARAMETER, so they are sorted by name among
									// the other objects.
									if (if_object.isAdvancedStubVariable())
									{
										return false;
									}
									if (if_object.getScope() == IFScope.PARAMETER)
									{
										return true;
									}
								}
								return false;
							}
						});
			}
		}
		return fChildren;
	}
	
	@Override
	public void setChildren(TDBObjectList children)
	{
		fChildren = children;
	}
	
	@Override
	public void addChildren(TDBObjectList children)
	{
		if (fChildren == null)
		{
			fChildren = new TDBObjectListImpl();
		}
			
		fChildren.addAll(children);
	}
	
	@Override
	public String getName()
	{
		return fName;
	}

	@Override
	public TDBType getType()
	{
		return fType;
	}

	@Override
	public DataType getDataType()
	{
		return fDataType;
	}
	
	@Override
	public TDBObject addChild(TDBObject child)
	{
		if (fChildren == null)
		{
			fChildren = new TDBObjectListImpl();
		}
		// The list rejects interface objects whose passing is not IN or OUT, and in that case null
		// is returned instead of the child.
		if (fChildren.add(child))
		{
			return child;
		}
		return null;
	}
	
	@Override
	public void removeChild(TDBObject child)
	{	
		if (fChildren != null)
		{
			fChildren.remove(child);
		}
	}
	
	@Override
	public boolean accept(TDBNodeVisitor visitor)
	{
		// Children are visited only when the visitor accepts this node. Their results are ignored,
		// and true is returned whenever this node was accepted, with or without children.
		if (visitor.visit(this))
		{	
			if (fChildren != null)
			{
				for (TDBObject child : fChildren)
				{
					child.accept(visitor);
				}
				return true;
			}
			return true;
		}
		return false;
	}
}
