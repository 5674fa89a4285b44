/*
 * Lazily created singleton that builds array type objects; createArray wraps the element type and
 * size in an IFArrayImpl.
 */
package com.obbebex.tessy.idb.api;

import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.impl.IFArrayImpl;

public class IDBFactory {

	private static IDBFactory fInstance;
	
	public static IDBFactory getInstance() {
		if (fInstance == null) {
			fInstance = new IDBFactory();
		}
		return fInstance;
	}

	public IFArray createArray(IFObject arrayType,int size) {
		return new IFArrayImpl(arrayType,size);
	}
	
	private IDBFactory() {
		
	}
}
