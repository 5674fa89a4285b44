package com.obbebex.ite.model.common.api.document;

/**
 * Whether a document keeps versions of its parts.
 */
public enum VersioningState {
	/**
	 * The value given by Document.getVersioningState; a document is in exactly one of these
	 * states.
	 */
	NOT_VERSIONED, VERSIONED
}
