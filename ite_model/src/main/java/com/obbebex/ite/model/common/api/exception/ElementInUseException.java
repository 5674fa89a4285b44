package com.obbebex.ite.model.common.api.exception;

/**
 * Thrown when an element to delete is still used by another one.
 */
public class ElementInUseException extends IteException {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked through IteException, so callers must catch or declare it.
	 */
	public ElementInUseException(String message) {
		super(message);
	}
}
