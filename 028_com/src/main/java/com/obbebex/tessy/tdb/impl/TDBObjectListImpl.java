/*
 * An ArrayList of test data objects that filters what is added to it. Interface objects are kept
 * only when their passing reports isIN_Or_OUT, and every other object is accepted. The overridden
 * add and addAll methods drop rejected elements without any error. The copy constructor calls the
 * inherited addAll directly, so it keeps every element of the source list.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBObjectList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TDBObjectListImpl extends ArrayList<TDBObject> implements TDBObjectList
{
	private static final long serialVersionUID = 1L;

	TDBObjectListImpl() {}

	TDBObjectListImpl(TDBObjectList other)
	{
		super.addAll(other);
	}

	TDBObjectListImpl(int size)
	{
		super(size);
	}

	@Override
	public boolean add(TDBObject object)
	{
		if (!isIN_Or_OUT(object))
		{
			// Returning false lets callers such as addChild notice the rejection.
			return false;
		}
		return super.add(object);
	}

	@Override
	public void add(int index, TDBObject element)
	{
		// A rejected element is ignored, and the list and its indices stay unchanged.
		if (isIN_Or_OUT(element))
		{
			super.add(index, element);
		}
	}

	@Override
	public boolean addAll(Collection<? extends TDBObject> collection)
	{
		return super.addAll(getCollection(collection));
	}

	@Override
	public boolean addAll(int index, Collection<? extends TDBObject> collection)
	{
		return super.addAll(index, getCollection(collection));
	}

	private Collection<? extends TDBObject> getCollection(Collection<? extends TDBObject> collection)
	{
		// The filtered copy is built first, so addAll returns false when no element passes the
		// filter.
		List<TDBObject> _collection = new ArrayList<>();
		for (TDBObject i : collection)
		{
			if (isIN_Or_OUT(i))
			{
				_collection.add(i);
			}
		}
		return _collection;
	}

	private boolean isIN_Or_OUT(TDBObject object)
	{
		if (object instanceof TDBInterfaceObject)
		{
			return ((TDBInterfaceObject)object).getInterfaceObject().getPassing().isIN_Or_OUT();
		}
		return true;
	}
}
