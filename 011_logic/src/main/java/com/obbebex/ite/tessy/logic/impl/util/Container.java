/*
 * Stores entities in insertion order in a list, with two maps from name and from id to list
 * position that put and remove keep in step. Lookups by name or id go through these maps, and
 * asList hands out a read-only view of the list.
 */
package com.obbebex.ite.tessy.logic.impl.util;

import com.obbebex.ite.tessy.logic.api.ITEObjectXMLEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Container<E extends ITEObjectXMLEntity> {

	private List<E> fList;
	private Map<String, Integer> fNameMap;
	private Map<Long, Integer> fIdMap;
	
	public Container() {
		fList = new ArrayList<E>();
		fNameMap = new HashMap<String, Integer>();
		fIdMap = new HashMap<Long, Integer>();
	}

	public void put(E elem) {
		String name = elem.getName();
		long id = elem.getId();
		// Both duplicate checks run before anything is added, so a rejected element leaves the
		// list and both maps unchanged.
		if (fNameMap.containsKey(name)) {
			throw new RuntimeException("duplicate name '" + name + "'");
		}
		if (fIdMap.containsKey(id)) {
			throw new RuntimeException("duplicate id '" + id + "'");
		}
		fList.add(elem);
		// The new element is last, so its position is size minus one: the third element put gets
		// index 2.
		int index = fList.size() - 1;
		fNameMap.put(name, index);
		fIdMap.put(id, index);
	}

	public void remove(ITEObjectXMLEntity elem) {
		// A null or absent element is ignored, so removing by an unknown name or id does nothing,
		// because get returns null for it.
		if (elem != null && fList.contains(elem)) {
			fList.remove(elem);
			fNameMap.remove(elem.getName());
			fIdMap.remove(elem.getId());
			// indices of the following elements have shifted
			for (int i = 0; i < fList.size(); i++) {
				fNameMap.put(fList.get(i).getName(), i);
				fIdMap.put(fList.get(i).getId(), i);
			}
		}
	}

	public void remove(String name) {
		remove(get(name));
	}

	public void remove(long id) {
		remove(get(id));
	}
	
	public boolean contains(String name) {
		return fNameMap.containsKey(name);
	}

	public boolean contains(long id) {
		return fIdMap.containsKey(id);
	}

	public E get(String name) {
		if (contains(name)) {
			return fList.get(fNameMap.get(name));
		}
		return null;
	}

	public E get(long id) {
		if (contains(id)) {
			return fList.get(fIdMap.get(id));
		}
		return null;
	}

	public List<E> asList() {
		return Collections.unmodifiableList(fList);
	}

}
