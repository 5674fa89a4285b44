/*
 * Value formats, each with a fixed readable label from getWording; for example CHAR gives
 * "Character".
 */
package com.obbebex.tessy.idb.api;

public enum IFDataFormat {
	NONE("None"), DECIMAL("Decimal"), HEXADECIMAL("Hexadecimal"), BINARY("Binary"), CHAR("Character"), STRING("String");

	private String wording;

	private IFDataFormat(String wording) {
		this.wording = wording;
	}

	public String getWording() {
		return this.wording;
	}
}
