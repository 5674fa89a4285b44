package com.obbebex.tessy.sce.api;

/**
 * This class represents the UserCode written for the stub of a components method
 */
public interface StubCode extends UserCode {
	/**
	 * Function whose stub runs this code.
	 */
	public Function getFunction();
}
