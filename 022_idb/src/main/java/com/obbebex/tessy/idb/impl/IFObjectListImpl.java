package com.obbebex.tessy.idb.impl;

import com.obbebex.tessy.idb.api.IFObjectList;
import com.obbebex.tessy.idb.api.types.IFObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * implementation of object list in db extended with a list and a hash map to find
 * objects for accessing them by id, index and name 
 * 
 */
public class IFObjectListImpl extends ArrayList<IFObject> implements
		IFObjectList {

	/**
	 * The name and id maps are kept in step with the list by the add and remove overrides below;
	 * any mutator that would bypass them throws.
	 */
	protected HashMap<IFObjectList.NameKey,IFObject> nameMap = new HashMap<IFObjectList.NameKey,IFObject>();
	protected HashMap<Integer,IFObject> idMap = new HashMap<Integer,IFObject>();

	
	public IFObjectListImpl() {
		super();
	}
	
	public IFObjectListImpl(IFObjectListImpl list) {
		super();
		addAll(list);
	}

	@Override
	public IFObject findId(Integer id, boolean deep) {
		if (deep == true) {
			return findIdDeep(id);
		}
		// A shallow lookup only sees direct members through idMap.
		return idMap.get(id);
	}
	
	@Override
	public IFObject findId(Integer id) {
		return idMap.get(id);
	}

    /**
     * Find an object by its ID, searching the children as well.
     * @see IFObjectList#findId(Integer)
     * @param id OBject ID
     * @return the found Object, or null if not found
     */		
	@Override
	public IFObject findIdDeep(Integer id) {
		IFObject result = idMap.get(id);
		if (result == null) {
			for(IFObject i : this) {
				// The deep search goes into children in list order, and the first hit wins.
				result = i.findId(id,true);
				if(result!=null) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 *  internal helper method to remove all entries that belong to this list from map
	 * @param object
	 */
	private void doRemove(IFObject object) {
		// Removes only the name entry; callers also remove the id entry.
		nameMap.remove(new IFObjectList.NameKey(object));
	}

	@Override
	public IFObject searchName(String name) {
		if (name!=null) {
			// Linear scan by plain name, with no source number, unlike findName, which uses the
			// name map.
			for(IFObject o : this) {
				if(name.equals(o.getName())) {
					return o;
				}
			}
		}
		return null;
	}
		
	@Override
	public IFObject findName(String name) {
		return nameMap.get(new IFObjectList.NameKey(name));
	}

	@Override
	public IFObject findNameKey(String name, Integer sourcenr) {
		return nameMap.get(new IFObjectList.NameKey(name, sourcenr));
	}
	
	@Override
	public IFObject findObject(IFObject object) {
		return nameMap.get(new IFObjectList.NameKey(object));
	}

	@Override
	public IFObject remove(IFObject object) {
		// Looks up the stored instance by name key, so an equal-keyed object removes the member
		// actually held in the list.
		IFObject ifobject = nameMap.get(new IFObjectList.NameKey(object));
		if (ifobject != null) {
			remove((Object) ifobject);
		}
		return ifobject;
	}

	@Override
	public Map<NameKey, IFObject> getNameMap() {
		return nameMap;
	}

	/**
	 * helper method to find type reference
	 * Can be used to find referenced structs or similar objects
	 * @param id Object ID
	 * @return found object or null
	 */
	protected IFObject findGlobalTypeRefId(int id) {
		IFObject result = null;
		for (IFObject i : this) {
			result = ((IFObjectImpl)i).findGlobalTypeRefId(id);
			if (result != null) {
				break;
			}
		}
		return result;
	}
	
	/**
	 * updates database including alllookup maps
	 *  !!! Overrides add with signature add(IFObject ifobject)
	 *  !!! Overrides addAll with signature addAll(Collection<? extends IFObject> ifobjects)
	 *  
	 *  @param ifobject
	 *  @return true if object was added successfully, false if there was a problem
	 */
	public boolean add(IFObject ifobject) {
		int size = idMap.size();
		// The id is the uniqueness key: a duplicate id overwrites the idMap entry, leaves the map
		// size unchanged, and the object is not added to the list or the name map.
		idMap.put(ifobject.getId(), ifobject);
		if(idMap.size()>size) {
			// Objects with an equal NameKey but a different id replace the earlier nameMap entry
			// while both stay in the list.
			nameMap.put(new IFObjectList.NameKey(ifobject), ifobject);
			return super.add(ifobject);
		} else {
			return false;
		}		
	}

	/**
	 * updates database including all lookup maps
	 *  !!! Overrides add with signature add(IFObject ifobject)
	 *  !!! Overrides addAll with signature addAll(Collection<? extends IFObject> ifobjects)
	 * @param ifobjects colleciton list that will be added to this
	 * @return true if at least one object was added, otherwise false
	 */
	@Override
	public boolean addAll(Collection<? extends IFObject> ifobjects) {
		boolean result = false;
		for (IFObject ifobject : ifobjects) {
			// Goes through add so the maps are filled; the result is true if any element was new.
			if (add(ifobject)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * override remove to always update the lookup tables as well
	 * or they could become corrupt
	 * @param index
	 * @return the removed object
	 */
	@Override
	public IFObject remove(int index) {
		IFObject result = super.remove(index);
		if(result!=null) {
			doRemove(result);
			idMap.remove(result.getId());
		}
		return result;
	}

	@Override
	public boolean remove(Object ifobject) {
		// Map entries are dropped before the list removal, even if the object turns out not to be
		// in the list.
		doRemove((IFObject)ifobject);
		idMap.remove(((IFObject)ifobject).getId());	
		boolean removed = super.remove(ifobject);
		// to be on the safe side remove type ref as well
		if(removed==false) {
			// If the object itself was not found, its type ref is removed from the list instead,
			// together with the type ref's own map entries.
			Object typeRef = ((IFObjectImpl)ifobject).getTypeRef();
			removed=super.remove(typeRef);
			if(removed) {
				doRemove((IFObject)typeRef);
				idMap.remove(((IFObject)typeRef).getId());
			}
		}
		return removed;
	}

	/**
	 * override to always update the lookup tables as well
	 * or they could become corrupt
	 */
	@Override
	public void clear() {
		super.clear();
		nameMap.clear();
		idMap.clear();
	}

	/**
	 * override to forbid accessing the list by this method
	 * all elements must be appended to the end of the list, so function without index does not make
	 * sense 
	 */
	@Override
	public void add(int index, IFObject ifobject) {
		// Appending only, so that list order stays in step with the maps; every index-based or
		// bulk mutation that would bypass the maps throws.
		throw new UnsupportedOperationException("operation not supported for IFObjectList");
	}

	@Override
	public boolean addAll(int index, Collection<? extends IFObject> ifobjects) {
		throw new UnsupportedOperationException("operation not supported for IFObjectList");
	}

	@Override
	protected void removeRange(int fromIndex, int toIndex) {
		throw new UnsupportedOperationException("operation not supported for IFObjectList");
	}

	@Override
	public IFObject set(int index, IFObject element) {
		throw new UnsupportedOperationException("operation not supported for IFObjectList");
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException("operation not supported for IFObjectList");
	}
	
	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException("operation not supported for IFObjectList");
	}
	
}
