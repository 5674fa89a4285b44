package com.obbebex.tessy.tdb.api;

import java.util.List;

/**
 * Enumeration object with a list of constants and lookups by name, by value, or by either.
 */
public interface TDBEnum extends TDBInterfaceObject
{
	List<TDBEnumValue> getValues();
	
	public String[] getEnumNames();
	
	public TDBEnumValue getEnumValue();
	
	public TDBEnumValue getEnumValue(int value);
	
	/**
	 * The argument may be a constant name or its numeric value given as text.
	 */
	public TDBEnumValue getEnumValue(String name_or_value);
	
	/**
	 * @brief Get the value of the enumeration constant with the given name.
	 */
	public int getValue(String name);

	/**
	 * @brief Get the name of the enumeration value.
	 */
	public String getName(int value);
	
	/**
	 * @brief Get the name of an enumeration value passed either as the value
	 * or as the name itself.
	 */
	public String getName(String name_or_value);
	
	/**
	 * @brief Get the name of the enumeration.
	 */
	public String getTypeName();
}
