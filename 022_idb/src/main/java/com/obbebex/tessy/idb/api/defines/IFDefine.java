/*
 * A define object exposing its value text and a comparison against another define.
 */
package com.obbebex.tessy.idb.api.defines;

import com.obbebex.tessy.idb.api.IDBObject;

public interface IFDefine extends IDBObject{

	String getValue();
	
	boolean compare(IFDefine ifDefine);
}
