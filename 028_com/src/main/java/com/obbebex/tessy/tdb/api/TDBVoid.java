/*
 * Marker subtype of TDBInterfaceObject that adds no members of its own.
 */
package com.obbebex.tessy.tdb.api;

public interface TDBVoid extends TDBInterfaceObject
{
}
