/*
 * Adds to IDBObject a link to an assigned counterpart and a validity check for candidate objects.
 */
package com.obbebex.tessy.idb.api.compare;

import com.obbebex.tessy.idb.api.IDBObject;

public interface IDBCmpObject extends IDBObject{
	
	public abstract IDBObject getAssigned();

	public abstract boolean isAssigned();
	
	boolean validAssignment(IDBObject old);

}
