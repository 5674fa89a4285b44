/*
 * Builds the test-data objects that mirror interface types, through one lazily created shared
 * factory instance. The central createObject checks the interface object's kind in a fixed order
 * and hands it to a create method for that kind. Each create method comes in two overloads: a root
 * form that takes the test object and data type directly, and a child form that takes a parent and
 * reads the test object from it. Structs and unions are built recursively: each child goes back
 * through createObject with the new aggregate as its parent. The remaining methods wrap
 * constructors for values, pointer values, dynamic objects and import columns.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFEnum;
import com.obbebex.tessy.idb.api.types.IFFunction;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFPointerBase;
import com.obbebex.tessy.idb.api.types.IFScalar;
import com.obbebex.tessy.idb.api.types.IFStruct;
import com.obbebex.tessy.idb.api.types.IFStructure;
import com.obbebex.tessy.idb.api.types.IFVoid;
import com.obbebex.tessy.tdb.api.TDBConverter;
import com.obbebex.tessy.tdb.api.TDBDynamic;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;
import com.obbebex.tessy.tdb.api.TDBImportDataColumn;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBNullPointerTarget;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBPointerValue;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;

public class TDBInterfaceObjectFactoryImpl {

    /**
     * singleton
     */
    private static TDBInterfaceObjectFactoryImpl fInstance;

    /**
     * Constructor
     */
    private TDBInterfaceObjectFactoryImpl() {}




    /**
     * Provides access to the <code>TDBInterfaceObjectFactoryImpl</code> singleton
     * @return a {@link TDBInterfaceObjectFactoryImpl} singleton
     */
    public static TDBInterfaceObjectFactoryImpl getInstance() {
        // The instance is created on the first call and reused by every later call.
        if (fInstance == null) {
            fInstance = new TDBInterfaceObjectFactoryImpl();
        }
        return fInstance;
    }

    /**
     * Does not build a converter; it returns the converter implementation's own shared instance.
     */
    public TDBConverter getConverter() {
        return TDBConverterImpl.getSharedInstance();
    }

    /**
     * With no parent, the object is created as a root with the given data type. With a parent, it
     * is attached to that parent, and data_type is used only to set the passing direction.
     */
    public TDBDynamic createDynamicObject(TDBTestobject tdb_testobject, DataType data_type, TDBObject parent, String name, int size, IFObject if_object) {
        TDBDynamicImpl result;

        if (parent == null) {
            result = new TDBDynamicImpl(tdb_testobject, data_type, name, -1, size, if_object);
        }
        else {
            result = new TDBDynamicImpl(tdb_testobject, parent, name, -1, size, if_object);

            if (data_type != null) {
                // Input maps to IN and any other non-null data type maps to OUT; a null data_type
                // leaves the passing untouched.
                result.setPassing(DataType.Input == data_type ? IFPass.IN : IFPass.OUT);
            }
        }
        return result;
    }

    public TDBInterfaceObject createNullPointerTarget() {
        return new TDBNullPointerTarget();
    }

    public TDBInterfaceObject createObject(TDBTestobject tdb_testobject, DataType data_type, TDBObject parent, IFObject if_object) {

        // A null test object is allowed only when the parent is an interface object, because the
        // test object is then taken from it. A null parent together with a null test object
        // throws.
        if (tdb_testobject == null) {
            if (parent instanceof TDBInterfaceObject) {
                tdb_testobject = ((TDBInterfaceObject)parent).getTestObject();
            }
            else {
                throw new RuntimeException("parent must be an interface object if a null testobject is passed");
            }
        }

        // The type checks run in a fixed order and the first match wins. An interface object that
        // implements several of these interfaces therefore becomes a scalar before an enum, and so
        // on down to a function.
        if (if_object instanceof IFScalar) {
            if (parent == null) {
                return createScalar(tdb_testobject, data_type, (IFScalar) if_object);
            }
            else {
                return createScalar(parent, (IFScalar) if_object);
            }
        }

        if (if_object instanceof IFEnum) {
            if (parent == null) {
                return createEnum(tdb_testobject, data_type, (IFEnum) if_object);
            }
            else {
                return createEnum(parent, (IFEnum) if_object);
            }
        }

        if (if_object instanceof IFArray) {
            if (parent == null) {
                return createArray(tdb_testobject, data_type, (IFArray) if_object);
            }
            else {
                return createArray(parent, (IFArray) if_object);
            }
        }

        if (if_object instanceof IFPointerBase) {
            if (parent == null) {
                return createPointer(tdb_testobject, data_type, (IFPointerBase) if_object);
            }
            else {
                return createPointer(parent, (IFPointerBase) if_object);
            }
        }

        if (if_object instanceof IFStructure) {
            if (parent == null) {
                return createStructure(tdb_testobject, data_type, (IFStructure) if_object);
            }
            else {
                return createStructure(parent, (IFStructure) if_object);
            }
        }

        if (if_object instanceof IFVoid) {
            if (parent == null) {
                return createVoid(tdb_testobject, data_type, (IFVoid) if_object);
            }
            else {
                return createVoid(parent, (IFVoid) if_object);
            }
        }

        if (if_object instanceof IFFunction) {
            if (parent == null) {
                return createFunction(tdb_testobject, data_type, (IFFunction) if_object);
            }
            else {
                return createFunction(parent, (IFFunction) if_object);
            }
        }

        // Reached only when the interface object matches none of the seven handled kinds.
        throw new RuntimeException("failed to create object for " +if_object.getClass().getCanonicalName());
    }

    /**
     * Convenience form for root objects; passing a null parent selects the root overloads in
     * createObject.
     */
    public TDBInterfaceObject createObject(TDBTestobject tdb_testobject, DataType data_type, IFObject if_object) {
        return createObject(tdb_testobject, data_type, null, if_object);
    }

    private TDBInterfaceObject createVoid(TDBObject parent, IFVoid if_void) {
        return new TDBVoidImpl(parent, if_void);
    }

    private TDBInterfaceObject createVoid(TDBTestobject tdb_testobject, DataType data_type, IFVoid if_void) {
        return new TDBVoidImpl(tdb_testobject, data_type, if_void);
    }

    private TDBInterfaceObject createScalar(TDBObject parent, IFScalar if_scalar) {
        return new TDBScalarImpl(parent, if_scalar);
    }

    private TDBInterfaceObject createScalar(TDBTestobject tdb_testobject, DataType data_type, IFScalar if_scalar) {
        return new TDBScalarImpl(tdb_testobject, data_type, if_scalar);
    }

    private TDBInterfaceObject createEnum(TDBTestobject tdb_testobject, DataType data_type, IFEnum if_enum) {
        return new TDBEnumImpl(tdb_testobject, data_type, if_enum);
    }

    private TDBInterfaceObject createEnum(TDBObject parent, IFEnum if_enum) {
        return new TDBEnumImpl(parent, if_enum);
    }

    private TDBInterfaceObject createArray(TDBTestobject tdb_testobject, DataType data_type, IFArray if_array) {

        // An array flagged to be used as a pointer produces a pointer object built from its
        // pointer type, not an array object.
        if (if_array.useAsPointer()) {
            return createPointer(tdb_testobject, data_type, if_array.getPointer());
        }
        else {
            return new TDBArrayImpl(tdb_testobject, data_type, if_array);
        }
    }

    private TDBInterfaceObject createArray(TDBObject parent, IFArray if_array) {

        if (if_array.useAsPointer()) {
            return createPointer(parent, if_array.getPointer());
        }
        else {
            return new TDBArrayImpl(parent, if_array);
        }
    }

    private TDBInterfaceObject createPointer(TDBObject parent, IFPointerBase if_pointer) {
        return new TDBPointerImpl(parent, if_pointer);
    }

    private TDBInterfaceObject createPointer(TDBTestobject tdb_testobject, DataType data_type, IFPointerBase if_pointer) {
        return new TDBPointerImpl(tdb_testobject, data_type, if_pointer);
    }

    private TDBInterfaceObject createStructure(TDBTestobject tdb_testobject, DataType data_type, IFStructure if_structure) {
        TDBInterfaceObject result;
        // Only IFType.STRUCT yields a struct object; every other structure type is built as a
        // union.
        if (if_structure.getType() == IFType.STRUCT) {
            result = new TDBStructImpl(tdb_testobject, data_type, (IFStruct)if_structure);
        }
        else {
            result = new TDBUnionImpl(tdb_testobject, data_type, if_structure);
        }

        // Each child is created with the aggregate as its parent, so createObject takes the child
        // overloads. In that path data_type is not consulted.
        for (IFObject o : if_structure.getChildren()) {
            result.addChild(createObject(tdb_testobject, data_type, result, o));
        }
        return result;
    }

    private TDBInterfaceObject createStructure(TDBObject parent, IFStructure if_structure) {

        // The parent must be a TDBInterfaceObject, or this cast throws; the children are given the
        // test object read from it.
        TDBTestobject tdb_testobject = ((TDBInterfaceObject)parent).getTestObject();

        TDBInterfaceObject result;
        if (if_structure.getType() == IFType.STRUCT) {
            result = new TDBStructImpl(parent, (IFStruct)if_structure);
        }
        else {
            result = new TDBUnionImpl(parent, if_structure);
        }

        for (IFObject o : if_structure.getChildren()) {
            // With a non-null parent, a null data type is enough here, because createObject does
            // not use it on that path.
            result.addChild(createObject(tdb_testobject, null, result, o));
        }
        return result;
    }

    public TDBPointerValue createPointerValue(long value_id, long type_id) {
        return new TDBPointerValueImpl(value_id, type_id);
    }

   public TDBInterfaceObject createFunction(TDBObject parent, IFFunction if_function) {
        return new TDBFunctionImpl(parent, if_function);
    }

    public TDBInterfaceObject createFunction(TDBTestobject tdb_testobject, DataType data_type, IFFunction if_function) {
        return new TDBFunctionImpl(tdb_testobject, data_type, if_function);
    }

    /**
     * Input values always carry DataType.Input.
     */
    public TDBValue createInputValue(String value) {
        return new TDBValueImpl(DataType.Input, value);
    }

    /**
     * Expected values are keyed by an evaluation mode rather than a data type.
     */
    public TDBValue createExpectedValue(TDBEvaluationMode mode, String value) {
        return new TDBValueImpl(mode, value);
    }

    public TDBImportDataColumn createImportDataColumn(String name, IFPass passing) {
        return new TDBImportDataColumnImpl(name, passing);
     }
}
