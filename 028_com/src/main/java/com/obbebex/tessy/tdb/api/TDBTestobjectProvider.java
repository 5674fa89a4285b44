/*
 * Holds the current TDBTestobject and registers TDBTestobjectChangedListener instances.
 */
package com.obbebex.tessy.tdb.api;

public interface TDBTestobjectProvider {

	public TDBTestobject getTestobject();

	public void setTestobject(TDBTestobject tdb_testobject);

	public void addTestobjectChangeListener(TDBTestobjectChangedListener testobjectChangedListener);

	public void removeTestobjectChangeListner(TDBTestobjectChangedListener testobjectChangedListener);

}
