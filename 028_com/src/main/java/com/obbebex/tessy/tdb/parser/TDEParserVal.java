/*
 * Value holder for the parser. Each constructor fills one field and leaves the others at their
 * zero or null defaults.
 */
package com.obbebex.tessy.tdb.parser;

public class TDEParserVal {
	public int ival;
	public double dval;
	public String sval;
	public TDEASTObject obj;

	public TDEParserVal() {
	}

	public TDEParserVal(int val) {
		this.ival = val;
	}

	public TDEParserVal(double val) {
		this.dval = val;
	}

	public TDEParserVal(String val) {
		this.sval = val;
	}

	public TDEParserVal(TDEASTObject val) {
		this.obj = val;
	}

}
