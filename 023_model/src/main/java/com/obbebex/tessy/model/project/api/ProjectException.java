package com.obbebex.tessy.model.project.api;

/**
 * Thrown when a project action cannot be carried out, e.g. because the project file is not
 * writable; the message is the text of the matching ProjectStatus.Issue.
 */
public class ProjectException extends RuntimeException {

	/**
	 * Fixed serial version; the exception holds nothing but its message.
	 */
	private static final long serialVersionUID = 1L;

	public ProjectException(String message) {
		super(message);
	}
}
