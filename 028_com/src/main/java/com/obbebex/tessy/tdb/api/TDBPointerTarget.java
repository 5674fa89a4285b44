/*
 * Interface object that exposes its target object, target type and target name.
 */
package com.obbebex.tessy.tdb.api;

public interface TDBPointerTarget extends TDBInterfaceObject
{
    TDBInterfaceObject getTargetObject();

    TDBType getTargetDataType();

    String getTargetName();

}
