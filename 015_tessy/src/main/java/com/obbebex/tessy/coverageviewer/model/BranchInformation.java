package com.obbebex.tessy.coverageviewer.model;

import com.obbebex.tessy.coverageviewer.chartlayout.Connection;

import org.eclipse.swt.graphics.Point;

/**
 * Contains the information for one branch in the C1
 */
public class BranchInformation {

	/**
	 * Holds one branch of the C1 chart, from pStart to pEnd, keyed by branch id, condition id and
	 * an optional case id.
	 */
	private Connection.BranchType type;

	private String id;

	private String conditionID;

	/**
	 * Stays null unless the case constructor is used.
	 */
	private String caseID = null;

	private Point pStart;

	private Point pEnd;

	public BranchInformation(String id, String conditionID, Point pStart,
			Point pEnd, Connection.BranchType type) {
		this.type = type;
		this.id = id;
		this.conditionID = conditionID;
		this.pStart = pStart;
		this.pEnd = pEnd;
	}

	public BranchInformation(String id, String conditionID, String caseID,
			Point pStart, Point pEnd, Connection.BranchType type) {
		this.type = type;
		this.id = id;
		this.conditionID = conditionID;
		this.caseID = caseID;
		this.pStart = pStart;
		this.pEnd = pEnd;
	}

	public Connection.BranchType getBranchType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public String getConditionID() {
		return conditionID;
	}

	/**
	 * Returns conditionID as int value
	 * 
	 * @return the condition ID
	 */
	public int getConditionIDAsInt() {
		// Throws NumberFormatException if the condition id is null or not numeric.
		return Integer.parseInt(conditionID);
	}

	/**
	 * Returns caseID as int value. Case ID can be null if it is not case branch
	 * 
	 * @return the case ID, or -1 if there is none
	 */
	public int getCaseIDAsInt() {
		if (caseID == null)
			return -1;
		return Integer.parseInt(caseID);
	}

	public String getCaseID() {
		return caseID;
	}

	public Point getPStart() {
		return pStart;

	}

	public Point getPEnd() {
		return pEnd;
	}

	/**
	 * Case-insensitive match of str against the enum constant's toString().
	 */
	public boolean equalsType(String str) {
		boolean ret = false;
		if (type.toString().equalsIgnoreCase(str))
			ret = true;
		return ret;
	}

}
