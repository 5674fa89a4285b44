package com.obbebex.tessy.coverageviewer.model.code;

import org.eclipse.swt.graphics.Point;

/**
 * The base class for the SourceCodeDataModel.
 * <p>Contains a {@link String} named sStatement.</p>
 */
public class SourceCodeDataModel {

	/**
	 * Positions stay null when the single-argument constructor is used and the subclass sets none.
	 */
	protected String  sStatement; 
	protected Point pStart,pEnd;
	
	/**
	 * Constructor just for overriding.
	 * 
	 * @param sStatement the code statement as a {@link String}.
	 */
	public SourceCodeDataModel(String sStatement) {
		
		this.sStatement = sStatement;
		
	}
	
	/**
	 * Constructor for standard use.
	 * 
	 * @param sStatement the code statement as a {@link String}.
	 * @param pStart start position of the coded statement.
	 * @param pEnd end position.
	 */
	public SourceCodeDataModel(String sStatement, Point pStart, Point pEnd) {
	
		// The points are stored as given, so later changes to them by a caller show through the
		// getters.
		this.sStatement = sStatement;
		this.pStart = pStart;
		this.pEnd = pEnd;
	}


	/**
	 * @return the sStatement.
	 */
	public String getStatement() {
	
		return sStatement;
	}

	/**
	 * @return the pStart.
	 */
	public Point getStartPosition() {
	
		return pStart;
	}

	
	/**
	 * @return the pEnd.
	 */
	public Point getEndPosition() {
	
		return pEnd;
	}
	
	
	
}
