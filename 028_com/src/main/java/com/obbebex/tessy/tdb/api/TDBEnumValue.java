/*
 * Declares one enumeration constant as a name and a long value.
 */
package com.obbebex.tessy.tdb.api;

public interface TDBEnumValue
{
	public String getName();
	
	public long getValue();
}
