package com.obbebex.tessy.tdb.api;

/**
 * Array object whose element objects can be looked up by name through find.
 */
public interface TDBArray extends TDBComplexObject, TDBInterfaceObject
{
	/**
	 * @brief Get the dimensions of the array. dim.length defines the array dimension
	 */
	int[] getDimensions();

	TDBInterfaceObject getArrayType();
}
