/*
 * Two-way mapping between names and int ids, plus a save operation.
 */
package com.obbebex.tessy.idb.api;

public interface IDBNameMap {
	public int getId(String name);

	public String getName(int id);

	public void save();
}
