/*
 * Holds the settings of one advanced stub variable, identified by a fixed id: passing, vector
 * size, report flag and data format. Every field except the id can be changed through a setter. A
 * new instance starts with vector size 0, reporting switched on and decimal format.
 */
package com.obbebex.tessy.idb.impl;

import com.obbebex.tessy.idb.api.IFDataFormat;
import com.obbebex.tessy.idb.api.IFPass;

public class AdvStubVariable {
	
	private int fId;
	private IFPass fPassing;
	/**
	 * Stays 0 until setVectorsize is called.
	 */
	private int fVectorsize;
	private boolean fUseInReport;
	private IFDataFormat fDataFormat;
	
	public AdvStubVariable(int id, IFPass passing) {
		fId = id;
		fPassing = passing;
		fVectorsize = 0;
		fUseInReport = true;
		fDataFormat = IFDataFormat.DECIMAL;
	}
	
	public IFPass getPassing() {
		return fPassing;
	}
	
	public void setPassing(IFPass passing) {
		fPassing = passing;
	}
	
	public int getVectorsize() {
		return fVectorsize;
	}
	
	public void setVectorsize(int size) {
		this.fVectorsize = size;
	}
	
	public boolean useInReport() {
		return fUseInReport;
	}
	
	public void setUseInReport(boolean use) {
		this.fUseInReport = use;
	}
	
	public IFDataFormat getDataFormat(){
		return fDataFormat;
	}
	
	public void setDataFormat(IFDataFormat dataFormat) {
		this.fDataFormat = dataFormat;
	}

	public int getId() {
		return fId;
	}
	
}
