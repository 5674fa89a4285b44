package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.idb.api.types.IFObject;

/**
 * Abstract Test Data interface for test data objects
 * The purpose of this interface is to provide the test data object with
 * methods for accessing relevant data.
 */
public interface TDBInterfaceObject extends TDBObject
{

    /**
     * Base contract for test-data objects: value and type ids, current value, and the dynamic,
     * union and array views.
     */
    TDBTestobject getTestObject();

    long getValueId();
    
    void setValueId(long value_id);

    void resetValueId();

    long getTypeId();

    TDBValue getValue();

    boolean hasData();

    boolean hasData(TDBTestdataProvider provider);

    void setValue(TDBValue value);

    IFObject getInterfaceObject();

    String getDeclaration();
    
    String getIds();

    TDBVariable getVariable();

    void resetValue();

    void evaluate();

    String getQualifiedName();

    boolean isDynamicObject();

    boolean isUnionComponent();

    boolean isArrayObject();

    TDBDynamic getDynamicObject();

    TDBInterfaceObject getUnionComponent();

    /*
     * This method returns TDBArray object if there's any; if this object is not
     * an array, it returns null.
     */
    TDBArray getArrayObject();

    TDBArrayElement getArrayElementObject();

    /**
     * Takes a selector string and returns a min or max value as text; the placeholder targets
     * return null.
     */
    String getMinMaxValue(String min_or_max);

}
