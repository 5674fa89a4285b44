package com.obbebex.ite.model.project.api;

/**
 * Where a project is kept.
 */
public enum ProjectPersistence {
	/**
	 * A project kept in a folder of the local file system.
	 */
	LOCAL
}
