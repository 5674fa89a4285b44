/*
 * Exposes a database, a function and a name map, and whether the implementer is a function
 * interface.
 */
package com.obbebex.tessy.idb.api;

public interface IDBParent {
	public IDBDatabase getIDBDatabase();

	public IDBFunction getIDBFunction();

	public boolean isFunctionInterface();

	public IDBNameMap getNameMap();
}
