/*
 * Combines TDBComplexObject and TDBInterfaceObject and adds no members.
 */
package com.obbebex.tessy.tdb.api;

public interface TDBStruct extends TDBComplexObject, TDBInterfaceObject {

}
