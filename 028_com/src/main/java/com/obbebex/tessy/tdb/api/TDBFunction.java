/*
 * Extends TDBInterfaceObject and declares no members of its own.
 */
package com.obbebex.tessy.tdb.api;

public interface TDBFunction extends TDBInterfaceObject
{
}
