/*
 * A map from String keys to defines, with lookup by name or by id.
 */
package com.obbebex.tessy.idb.api.defines;

import java.util.Map;

public interface IFDefineList extends Map<String, IFDefine>{
	
	IFDefine findByName(String defineName);

	IFDefine findById(int id);
}
