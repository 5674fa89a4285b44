package com.obbebex.dt.pdbobjects;

/**
 * Node in the compared element tree, with a type from the constants below and a name.
 */
public class TsElement {
	//define types of elements
	public static final int PDB = 0;
	public static final int PROJECT = 1;
	public static final int MODULE = 2;
	public static final int TESTOBJECT = 3;
	public static final int TESTCASE = 4;
	public static final int TESTSTEP = 5;
	
	//define possible states of the elements
	public static final int STATE_EMPTY = 0;
	public static final int STATE_UNKNOWN = 10;
	public static final int STATE_REF_MISS = 20;
	public static final int STATE_COMP_MISS = 21;
	public static final int STATE_DIFFERENCES = 22;
	public static final int STATE_OK = 23;
	public static final int STATE_DIFF_FIXED = 24;

	private int iType;
	private String sName;
	/**
	 * False until setEqual is called; nothing here derives it from the content.
	 */
	protected boolean bEqual = false;
	boolean bRefBlank;
	boolean bCompBlank;
	
	//Constructor
	public TsElement(String sName, int iType) {
		this.iType = iType;
		this.sName = sName;
	}
	
	//returns name of the element
	public String getName() {
		return sName;
	}
	
	//override toString methode
	@Override
	public String toString() {
		return sName;
	}
	
	//returns type of element
	public int getType() {
		return iType;
	}
	
	//returns if element is equal
	public boolean isEqual() {
		return bEqual;
	}
	
	//sets flag if element is equal or not
	public void setEqual(boolean bEqual) {
		this.bEqual = bEqual;
	}
}
