package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.tdb.api.TDBEnumValue;

/**
 * @see TDBEnumValue
 */
class TDBEnumValueImpl 
implements TDBEnumValue 
{

	/**
	 * The name
	 */
	private final String fName;

	/**
	 * The value
	 */
	private final long fValue;

	/**
	 * Constructor
	 * 
	 * @param name
	 *            the name
	 * @param value
	 *            the enum value
	 * 
	 */
	TDBEnumValueImpl(String name, long value) {
		// Name and value never change after construction.
		fName = name;
		fValue = value;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return fName;
	}

	/**
	 * @return the value
	 */
	public long getValue() {
		return fValue;
	}
}
