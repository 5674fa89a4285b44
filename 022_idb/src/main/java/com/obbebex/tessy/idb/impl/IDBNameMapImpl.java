/*
 * Maps names to ids in two steps. Names map to a type id held in two in-memory maps, and an IdMap
 * built from the given file translates between that type id and the id callers see. getId returns
 * 0 for an unknown name, and getName returns null for an unknown id. save persists only the IdMap,
 * not the name maps.
 */
package com.obbebex.tessy.idb.impl;

import com.obbebex.tessy.idb.api.IDBNameMap;
import com.obbebex.tessy.idb.api.IdMap;

import java.io.File;
import java.util.HashMap;

public class IDBNameMapImpl implements IDBNameMap {

	IdMap fIdMap;
	private HashMap<String, Integer> fNameIdMap;
	private HashMap<Integer, String> fIdNameMap;

	protected IDBNameMapImpl(File namemapFile) {
		fIdMap = new IdMap(namemapFile);
		fNameIdMap = new HashMap<String, Integer>();
		fIdNameMap = new HashMap<Integer, String>();
	}

	@Override
	public int getId(String name) {
		Integer typeId = fNameIdMap.get(name);
		if (typeId != null) {
			// The IdMap key for this type id is the externally visible id.
			return fIdMap.getKey(typeId);
		}
		return 0;
	}

	@Override
	public String getName(int id) {
		// Translate the visible id back to the type id before the name lookup.
		Integer typeid = fIdMap.get(id);
		if (typeid != null) {
			return fIdNameMap.get(typeid);
		}
		return null;
	}

	public boolean containsKey(String name) {
		return fNameIdMap.containsKey(name);
	}

	public void put(String name, Integer id) {
		fNameIdMap.put(name, id);
		fIdNameMap.put(id, name);
	}

	@Override
	public void save() {
		fIdMap.save();
	}

}
