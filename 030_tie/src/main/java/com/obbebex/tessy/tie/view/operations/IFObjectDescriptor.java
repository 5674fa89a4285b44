/*
 * Holds an interface object's id, size, passing, data format and report flag, read once at
 * construction. The stub and variable operations keep these sets and later reapply the settings to
 * objects found by the same id.
 */
package com.obbebex.tessy.tie.view.operations;

import com.obbebex.tessy.idb.api.IFDataFormat;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.types.IFObject;

class IFObjectDescriptor {

	private final int id;
	private final int size;
	private final IFPass passing;
	private final IFDataFormat dataFormat;
	private final boolean useInReport;
	
	public IFObjectDescriptor(IFObject ifObject) {
		id = ifObject.getId();
		size = ifObject.getSize();
		passing = ifObject.getPassing();
		dataFormat = ifObject.getDataFormat();
		useInReport = ifObject.useInReport();
	}
	
	public int getId() {
		return id;
	}
	
	public int getSize() {
		return size;
	}
	
	public IFPass getPassing() {
		return passing;
	}

	public IFDataFormat getDataFormat() {
		return dataFormat;
	}
	
	public boolean getUseInReport() {
		return useInReport;
	}

}
