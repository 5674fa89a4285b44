package com.obbebex.ite.model.common.api.blobstream;

import com.obbebex.ite.model.common.api.exception.IteException;

/**
 * Thrown when file content cannot be stored.
 */
public class UploadException extends IteException {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked through IteException, so callers of loadFromFile must handle it.
	 */
	public UploadException(String message) {
		super(message);
	}
}
