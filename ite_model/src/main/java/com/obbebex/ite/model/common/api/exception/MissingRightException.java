package com.obbebex.ite.model.common.api.exception;

/**
 * Thrown when the current user may not change an element.
 */
public class MissingRightException extends IteException {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked through IteException, so callers must catch or declare it.
	 */
	public MissingRightException(String message) {
		super(message);
	}
}
