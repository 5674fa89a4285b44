/*
 * Declares an interface object that can link to another TDBDynamic, report a size, save itself
 * into a TestDatabase under a value id, and accept a type id and an IFPass.
 */
package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.tdb.database.TestDatabase;

public interface TDBDynamic extends TDBInterfaceObject, Comparable<TDBArrayElement>
{
	public void link(TDBDynamic link);
	
	public TDBDynamic getLink();
	
	public TDBInterfaceObject getTDBObject();
	
	public int getSize(); 
	
	public void save(TestDatabase database, long value_id);
	
	public void setTypeId(long typeId);
	
	@Override
	public long getTypeId();

	public void setPassing(IFPass passing);
}
