/*
 * Describes a switch statement in source code with its ID, whether it has a default branch, and
 * its start and end positions.
 */
package com.obbebex.tessy.coverageviewer.model.code;

import org.eclipse.swt.graphics.Point;

public class SwitchCodeDataModel extends SourceCodeDataModel {

	private int iSwitchID;
	private boolean bHasDefault;

	public SwitchCodeDataModel(String sStatement, int startX, int startY,
			int endX, int endY, boolean bHasDefault, int iSwitchID) {

		super(sStatement);

		this.iSwitchID = iSwitchID;
		this.bHasDefault = bHasDefault;
		
		// The one-argument base constructor leaves the positions unset, so they are built here
		// from the raw coordinates.
		pStart = new Point(startX, startY);
		pEnd = new Point(endX, endY);

	}
	
	public SwitchCodeDataModel(String sStatement, Point startPoint, Point endPoint, boolean bHasDefault, int iSwitchID) {
		
		super(sStatement,startPoint,endPoint);
		
		this.iSwitchID = iSwitchID;
		this.bHasDefault = bHasDefault;
	}


	public int getSwitchID() {

		return iSwitchID;
	}

	public boolean hasDefault() {

		return bHasDefault;
	}

}
