/*
 * Contract for a variable bound to an interface object: it checks completeness per data table,
 * saves its data for a test step and resets its value.
 */
package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.tdb.database.DataType;

public interface TDBVariable
{
	public boolean isComplete(DataType table);
    
    public TDBInterfaceObject getInterfaceObject();
    
    public void saveData(TDBTestobject test_object, long teststep_id);
    
    public void resetValue();
}
