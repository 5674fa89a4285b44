/*
 * SAXException subtype that carries just a message and adds no state.
 */
package com.obbebex.tessy.idb.api;

import org.xml.sax.SAXException;

public class IDBVersion15Exception extends SAXException {
	public IDBVersion15Exception(String msg) {
		super(msg);
	}

}
