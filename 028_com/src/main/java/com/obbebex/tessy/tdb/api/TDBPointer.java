/*
 * Interface object holding a target TDBObject, settable with or without pointer text.
 */
package com.obbebex.tessy.tdb.api;

public interface TDBPointer extends TDBInterfaceObject
{
    TDBObject getPointerTarget();
    void setPointerTarget(TDBObject target);
    void setPointerTarget(TDBObject target, String pointer_value);
}
