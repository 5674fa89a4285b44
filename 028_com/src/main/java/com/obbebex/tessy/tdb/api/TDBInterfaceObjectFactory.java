/*
 * Static entry point for building interface objects, dynamic objects, the NULL pointer target,
 * pointer, input and expected values, and import-data columns. Most methods forward their
 * arguments unchanged to the object returned by TDBInterfaceObjectFactoryImpl.getInstance(), and
 * the class itself keeps no state. getConverter is the exception: it hands out TDBConverterImpl's
 * shared instance instead.
 */
package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tdb.impl.TDBConverterImpl;
import com.obbebex.tessy.tdb.impl.TDBInterfaceObjectFactoryImpl;

public class TDBInterfaceObjectFactory
{
    public static TDBConverter getConverter()
    {
        return TDBConverterImpl.getSharedInstance();
    }

    public static TDBDynamic createDynamicObject(TDBTestobject tdb_testobject,
        DataType data_type, TDBObject parent, String name, int size,
        IFObject if_object)
    {
        // The size argument is passed through as given; nothing here checks it for zero or
        // negative values.
        return TDBInterfaceObjectFactoryImpl.getInstance().createDynamicObject(
            tdb_testobject, data_type, parent, name, size, if_object);
    }

    public static TDBInterfaceObject createNullPointerTarget()
    {
        return TDBInterfaceObjectFactoryImpl.getInstance().createNullPointerTarget();
    }

    public static TDBInterfaceObject createObject(TDBTestobject tdb_testobject,
        DataType data_type, TDBObject parent, IFObject if_object)
    {
        return TDBInterfaceObjectFactoryImpl.getInstance().createObject(
            tdb_testobject, data_type, parent, if_object);
    }

    public static TDBInterfaceObject createObject(TDBTestobject tdb_testobject,
        DataType data_type, IFObject if_object)
    {
        // Routes through the four-argument overload with a null parent, so the result matches
        // calling createObject(tdb_testobject, data_type, null, if_object) directly.
        return TDBInterfaceObjectFactory.createObject(tdb_testobject, data_type,
            null, if_object);
    }

    /**
     * Builds the pointer value from the two raw IDs alone; no target object is supplied here.
     */
    public static TDBPointerValue createPointerValue(long value_id,
        long type_id)
    {
        return TDBInterfaceObjectFactoryImpl.getInstance().createPointerValue(
            value_id, type_id);
    }

    public static TDBValue createInputValue(String value)
    {
        return TDBInterfaceObjectFactoryImpl.getInstance().createInputValue(
            value);
    }

    public static TDBValue createExpectedValue(TDBEvaluationMode mode,
        String value)
    {
        return TDBInterfaceObjectFactoryImpl.getInstance().createExpectedValue(
            mode, value);
    }

    public static TDBImportDataColumn createImportDataColumn(String name,
        IFPass passing)
    {
        return TDBInterfaceObjectFactoryImpl.getInstance().createImportDataColumn(
            name, passing);
    }

}
