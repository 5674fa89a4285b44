/*
 * Describes a composite type by its tag name, children, type reference id and declaration context.
 */
package com.obbebex.tessy.idb.api.types;

import com.obbebex.tessy.idb.api.IFObjectList;

public interface IFStructure extends IFObject {
	public String getTagname();
	public boolean hasTessyTag();
	public boolean declaredInsideStruct();
	public IFObjectList getChildren();
	public int getTypeRefId();
}
