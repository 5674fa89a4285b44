package com.obbebex.tessy.sce.controller;

/**
 * An exception that indicates that there is an error in the result file.
 * 
 * 
 */
public class IllegalResultFileException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IllegalResultFileException(final String msg) {
		super(msg);
	}

	/**
	 * Wraps the cause of a failure while reading the result file.
	 */
	public IllegalResultFileException(final Throwable th) {
		super(th);
	}
}
