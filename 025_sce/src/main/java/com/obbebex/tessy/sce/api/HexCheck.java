/*
 * Check variable over a raw memory block, with a writable name and type.
 */
package com.obbebex.tessy.sce.api;

public interface HexCheck extends HexElement, CheckVariable, Evaluable {
	public void setName(String name);
	public void setType(String type);
}
