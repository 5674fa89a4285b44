package com.obbebex.ite.model.common.api.exception;

/**
 * Base of the checked exceptions of the model platform.
 */
public class IteException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Every subclass shown here uses this single-message constructor, so no cause can be passed.
	 */
	public IteException(String message) {
		super(message);
	}
}
