package com.obbebex.tessy.sce.api;

/**
 * @sample
 * {@code
 * Init1
 * TS1
 *	Work_Task1
 * 		ECN1
 * 			Comp2
 * } 
 */
public interface CallTraceElement {
	/**
	 * Node kinds in a call trace; the sample nests an INIT, then a STEP, a WORK task, a COMP and a
	 * further call beneath it.
	 */
	enum Type {INIT, STEP, WORK, COMP, CALL};
	
	Type getType();
	String getName();
	CallTrace getChildren();
	CallTraceElement getParent();
}
