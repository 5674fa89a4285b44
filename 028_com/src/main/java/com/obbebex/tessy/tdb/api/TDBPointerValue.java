package com.obbebex.tessy.tdb.api;

/**
 * A POINTER VALUE does contain the value of the pointer as entered by the user - either the target of the pointer or the NULL pointer value.
 */
public interface TDBPointerValue extends TDBValue
{
    TDBInterfaceObject getTargetObject();
    void setTargetObject(TDBInterfaceObject target_object);
}
