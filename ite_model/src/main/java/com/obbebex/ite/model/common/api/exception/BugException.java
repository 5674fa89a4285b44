package com.obbebex.ite.model.common.api.exception;

/**
 * Marks a state the program should never reach.
 */
public class BugException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it can be thrown anywhere without being declared.
	 */
	public BugException(String message) {
		super(message);
	}
}
