package com.obbebex.ite.model.project.api;

import java.io.File;

/**
 * Brings the databases that tools keep beside a local project to the version the tools expect.
 */
public interface LocalControllerAccess {

	/**
	 * True when a database of the project is older than the latest version.
	 */
	boolean isDatabaseUpdateRequired(File projectLocation);

	/**
	 * True when a database of the project is newer than the latest version, so it cannot be used.
	 */
	boolean isDatabaseVersionIncompatible(File projectLocation);

	/**
	 * Runs the update tasks that bring each database of the project to the latest version.
	 */
	void updateDatabaseToLatestVersion(File projectLocation);
}
