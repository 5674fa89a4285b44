/*
 * Adds a name and a single int dimension to TDBValue.
 */
package com.obbebex.tessy.tdb.api;

public interface TDBDynamicValue extends TDBValue
{
	public String getName();
	
	public int getDimension();
}
