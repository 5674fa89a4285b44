package com.obbebex.tessy.idb.api.types;

import com.obbebex.tessy.idb.api.IFType;

/**
 * Enum type whose enumerators are the children it inherits from IFStructure.
 */
public interface IFEnum extends IFStructure {
	public IFType getEnumTypecode();
	// returns the enumerator value with this name
	public Integer getConstValue(String constname);
	public String getConstName(int constval);
	public IFEnumValue getEnumValuebyValue(int value);

	public int getSize();
}
