/*
 * An interface object that also reports a type name string.
 */
package com.obbebex.tessy.tdb.api;

public interface TDBScalar extends TDBInterfaceObject {

	String getTypeName();

}
