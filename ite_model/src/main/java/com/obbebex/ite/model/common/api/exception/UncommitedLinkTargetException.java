package com.obbebex.ite.model.common.api.exception;

/**
 * Thrown when a commit would leave a link to an element that is not committed.
 */
public class UncommitedLinkTargetException extends IteException {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked through IteException, so callers must catch or declare it.
	 */
	public UncommitedLinkTargetException(String message) {
		super(message);
	}
}
