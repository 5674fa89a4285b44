package com.obbebex.tessy.tdb.api;

public interface TDBComplexObject
{
	/**
	 * @brief Find a object with a specific name
	 * @param[in] name Name of the object
	 * @return Found Object or null if object is not found
	 */
	TDBInterfaceObject find(String name);
}
