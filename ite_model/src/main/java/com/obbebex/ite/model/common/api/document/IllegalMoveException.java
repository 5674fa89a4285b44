package com.obbebex.ite.model.common.api.document;

import com.obbebex.ite.model.common.api.exception.IteException;

/**
 * Thrown when a document part cannot be moved to the given chapter.
 */
public class IllegalMoveException extends IteException {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked through IteException, so callers must catch or declare it.
	 */
	public IllegalMoveException(String message) {
		super(message);
	}
}
