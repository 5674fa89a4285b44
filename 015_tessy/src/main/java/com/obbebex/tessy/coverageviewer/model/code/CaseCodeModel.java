/*
 * Pairs a case ID with a condition ID in a source code model that has an empty statement and no
 * positions.
 */
package com.obbebex.tessy.coverageviewer.model.code;

public class CaseCodeModel extends SourceCodeDataModel{

	private int iCaseID, iConditionID;
	
	public CaseCodeModel(int iCaseID, int iConditionID) {
		
		super("");
		this.iCaseID = iCaseID;
		this.iConditionID = iConditionID;
		
	}

	public int getCaseID() {
	
		return iCaseID;
	}

	public int getConditionID() {
	
		return iConditionID;
	}

}
