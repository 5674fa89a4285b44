/*
 * Describes one condition in source code: its statement text, its start and end as SWT points
 * built from x and y, its condition ID, whether it was covered, and whether coverage data exists
 * for it.
 */
package com.obbebex.tessy.coverageviewer.model.code;

import org.eclipse.swt.graphics.Point;

public class ConditionSourceCodeDataModel extends SourceCodeDataModel {

	private int iConditionID;
	private boolean covered = false;
	private boolean bHasCoverage;

	public ConditionSourceCodeDataModel(String sStatement, int startX,
			int startY, int endX, int endY, boolean covered, int iConditionID) {

		// The shorter constructor assumes coverage data exists for the condition.
		this(sStatement, startX, startY, endX, endY, covered, iConditionID, true);

	}

	public ConditionSourceCodeDataModel(String sStatement, int startX,
			int startY, int endX, int endY, boolean covered, int iConditionID,
			boolean bHasCoverage) {

		super(sStatement);

		this.iConditionID = iConditionID;
		this.covered = covered;

		pStart = new Point(startX, startY);
		pEnd = new Point(endX, endY);

		this.bHasCoverage = bHasCoverage;

	}

	public int getConditionID() {

		return iConditionID;

	}

	public boolean isCovered() {

		return covered;
	}
	
	public boolean hasCoverage() {
		
		return bHasCoverage;
	}
	

}
