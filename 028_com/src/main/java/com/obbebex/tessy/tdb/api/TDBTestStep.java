/*
 * A test-data provider bound to one TestStep. It adds per-union component lookup, pointer target
 * lookup, value copying from another step, a modified flag, a name, and calls to clear or
 * invalidate its TDBTestData.
 */
package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.model.common.api.TestStep;

public interface TDBTestStep extends TDBTestdataProvider {

	/**
	 * Same signature as in TDBTestdataProvider, so one method implements both.
	 */
	public boolean hasValue(TDBObject tdb_object);

	public int getComponentIndex(TDBUnion tdb_union);

	public TestStep getTestStep();

	public TDBInterfaceObject getComponentObject(TDBUnion tdb_union);

	public TDBInterfaceObject getPointerTarget(TDBPointer tdb_pointer);

	public void copyValue(TDBTestStep tdbTestStep, TDBInterfaceObject object, TDBInterfaceObject targetObject);

	public boolean isModified();

	public void setModified();

	public void invalidateTestData();

	public void clearTestData();

	boolean hasData(TDBArray tdb_array);

	public boolean isExecuted();

	public TDBTestData getTestData();

	public void setTestData(TDBTestData inputs);

    public String getName();

	public void fixAdvancedStubVectors();

}
