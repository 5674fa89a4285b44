package com.obbebex.ite.model.common.api.document;

import com.obbebex.ite.model.common.api.exception.IteException;

/**
 * Thrown when an id is already given to another part of the document.
 */
public class DuplicateIdException extends IteException {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked through IteException, so callers must catch or declare it.
	 */
	public DuplicateIdException(String message) {
		super(message);
	}
}
