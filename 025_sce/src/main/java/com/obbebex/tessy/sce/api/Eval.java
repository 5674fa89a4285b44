/*
 * Lists comparison kinds, each holding the operator text that getValue returns, such as "<=" for
 * LE.
 */
package com.obbebex.tessy.sce.api;

public enum Eval {

	REFERENCE("=="),
	LE("<="),
	GE(">="),
	LESS("<"),
	GREATER(">"),
	NE("!=");
	
	private String value;

	public String getValue() {
		return value;
	}
	
	private Eval(String eval){
		this.value = eval;
	}
};
