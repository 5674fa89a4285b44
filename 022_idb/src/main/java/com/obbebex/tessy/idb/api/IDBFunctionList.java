/*
 * Function list that adds lookups by name and by id, removal by name, and a map from names to
 * functions.
 */
package com.obbebex.tessy.idb.api;

import java.util.List;
import java.util.Map;

public interface IDBFunctionList extends List<IDBFunction> {
	public IDBFunction findName(String name);

	public IDBFunction findId(Integer id);

	public IDBFunction remove(String name);

	public Map<String, IDBFunction> getNameMap();
}
