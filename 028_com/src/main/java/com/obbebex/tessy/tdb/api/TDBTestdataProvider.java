/*
 * Test-data access for a TDBTestobject. Values are read and written per TDBInterfaceObject, with
 * separate input, expected and actual string getters. It also handles union component selection,
 * dynamic objects grouped by IFPass, and array element lists keyed by array.
 */
package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.tdb.database.DataType;

import java.util.List;
import java.util.Map;

public interface TDBTestdataProvider {

	public TDBTestobject getTDBTestObject();

	public List<TDBDynamic> getDynamicObjects(IFPass pass);

	public Map<TDBArray, List<TDBArrayElement>> getArrayObjects();

	public void setComponentIndex(TDBUnion tdb_union, int index);

	public String getComponentName(TDBUnion tdbUnion);

	public void addDynamicObject(IFPass pass, TDBDynamic tdb_dynamic);

	public void removeDynamicObject(IFPass pass, TDBDynamic tdb_dynamic);

	public TDBValue getValue(TDBInterfaceObject tdb_interfaceObject);

	/**
	 * The DataType passed here is the same kind of key that TDBValue.hasValue and getValue accept.
	 */
	public void setValue(TDBInterfaceObject tdb_output, DataType inputValue, TDBValue tdb_value);

	public void setPointerValue(TDBInterfaceObject tdb_value, DataType expectedValue, TDBValue tdb_value2, String pointer, TDBObject object);

	public void commit();

	public void commitActual();

	public boolean hasValue(TDBObject tdb_object);

	/**
	 * These three getters each pair an interface object with a TDBValue and return a String,
	 * mirroring the three TDBValue getters that take a TDBConverter.
	 */
	public String getInputValue(TDBInterfaceObject tdb_interfaceObject, TDBValue value);

	public String getExpectedValue(TDBInterfaceObject tdb_interfaceObject, TDBValue value);

	public String getActualValue(TDBInterfaceObject tdb_interfaceObject, TDBValue value);
	
	public boolean isReadOnly();

	public boolean hasTestData();

}
