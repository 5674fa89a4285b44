package com.obbebex.tessy.idb.impl;

import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IDBFunctionList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * the operations optional for this Class, because we are only using the add, and remove
 * method, so we want to guarantee that the maps are syncrone
 *
 */
@SuppressWarnings("serial")
public class IDBFunctionListImpl extends ArrayList<IDBFunction> implements IDBFunctionList {
	/**
	 * Name and id indexes kept in step with the list; a duplicate name or id replaces the older
	 * map entry while the list keeps both.
	 */
	HashMap<String,IDBFunction> nameMap;
	HashMap<Integer, IDBFunction> idMap;

	/**
	 * Only add, addAll, remove and clear keep the maps in step, so the other mutators throw.
	 */
	public IDBFunctionListImpl() {
		nameMap = new HashMap<String, IDBFunction>();
		idMap =  new HashMap<Integer, IDBFunction>();
	}

	@Override
	public IDBFunction findName(String name) {
		return nameMap.get(name);
	}
	
	@Override
	public IDBFunction findId(Integer id) {
		return idMap.get(id);
	}
	
	@Override
	public IDBFunction remove(String name) {
		// Removes by the name index; the list entry is then dropped through remove(Object), which
		// also clears both maps.
		IDBFunction result = nameMap.get(name);
		if (result != null) {
			remove(result);
		}
		return result;
	}

	@Override
	public Map<String, IDBFunction> getNameMap() {
		return nameMap;
	}
	
	@Override
	public boolean add(IDBFunction ifobject) {
		// Maps are filled before the list so lookups work as soon as add returns.
		nameMap.put(ifobject.getName(), ifobject);
		idMap.put(ifobject.getId(), ifobject);
		return super.add(ifobject);
	}

	@Override
	public boolean addAll(Collection<? extends IDBFunction> ifobjects) {
		for (IDBFunction id : ifobjects ) {
			nameMap.put(id.getName(), id);
			idMap.put(id.getId(), id);
		}
		return super.addAll(ifobjects);
	}
	
	@Override
	public IDBFunction remove(int index) {
		// Removal from the list comes first; an out-of-range index throws before the maps are
		// touched.
		IDBFunction result = super.remove(index);
		if (result != null) {
			nameMap.remove(result.getName());
			idMap.remove(result.getId());
		}
		return result;
	}
	
	@Override
	public boolean remove(Object function) {
		// The cast throws ClassCastException for a non-IDBFunction argument, before the list is
		// changed.
		nameMap.remove(((IDBFunction)function).getName());
		idMap.remove(((IDBFunction)function).getId());
		return super.remove(function);
	}
	
	@Override
	public void clear(){
		super.clear();
		nameMap.clear();
		idMap.clear();
	}
	
	/* (non-Javadoc)
	 * operation not allowed
	 * @see java.util.AbstractList#add(int, java.lang.Object)
	 */
	@Override
	public void add(int index, IDBFunction ifobject) {
		throw new UnsupportedOperationException("operation not supported for IFObjectList");
	}

	/* (non-Javadoc)
	 * operation not allowed
	 * @see java.util.AbstractList#addAll(int, java.util.Collection)
	 */
	@Override
	public boolean addAll(int index,
			Collection<? extends IDBFunction> ifobjects) {
		throw new UnsupportedOperationException("operation not supported for IFObjectList");
	}

	/* (non-Javadoc)
	 * operation not allowed
	 * @see java.util.AbstractList#removeRange(int, int)
	 */
	@Override
	protected void removeRange(int fromIndex, int toIndex) {
		throw new UnsupportedOperationException("operation not supported for IFObjectList");
	}

	/* (non-Javadoc)
	 * operation not allowed
	 * @see java.util.AbstractList#set(int, java.lang.Object)
	 */
	@Override
	public IDBFunction set(int index, IDBFunction element) {
		throw new UnsupportedOperationException("operation not supported for IFObjectList");
	}

	/* (non-Javadoc)
	 * operation not allowed
	 * @see java.util.AbstractList#removeAll(java.util.Collection)
	 */
	@Override
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException("operation not supported for IFObjectList");
	}

	/* (non-Javadoc)
	 * operation not allowed
	 * @see java.util.AbstractList#retainAll(java.util.Collection)
	 */
	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException("operation not supported for IFObjectList");
	}

	
	
}
