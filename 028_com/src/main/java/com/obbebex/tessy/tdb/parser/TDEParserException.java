/*
 * Parser error that records a source line and column, either passed in directly or copied from a
 * node.
 */
package com.obbebex.tessy.tdb.parser;

public class TDEParserException extends Exception {
	private int fLine;
	private int fColumn;

	public TDEParserException(String text, int line, int col) {
		super(text);
		fLine = line;
		fColumn = col;
	}

	/**
	 * The node must be a TDEASTAbstractNode, and its text goes into the message.
	 */
	public TDEParserException(String text, Object node) {
		super("Syntax error at token='" + ((TDEASTAbstractNode) node).getText() + "'");
		fLine = ((TDEASTAbstractNode) node).getLine();
		fColumn = ((TDEASTAbstractNode) node).getColumn();
	}

	public int getLine() {
		return fLine;
	}

	public int getColumn() {
		return fColumn;
	}
}
