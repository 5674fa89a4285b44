/*
 * Points the shared updater at a test tool. Its database is the folder db next to the project
 * folder, its configuration and packed database come from testtool resources, and its version is
 * read with a native query.
 */
package com.obbebex.ite.embedded.server.updater.testtool;

import com.obbebex.ite.embedded.server.updater.DBUpdateService;

import java.io.File;

import javax.persistence.EntityManager;

/**
 * A tool database for the tests: "db" beside the project folder, version in TESSY_DATABASE.
 */
public class TestToolUpdateService extends DBUpdateService {

	@Override
	public File getDatabaseLocation(File projectLocation) {
		// temp/ite gives temp/db. A project path without a parent gives a relative folder named
		// db.
		return new File(projectLocation.getParentFile(), "db");
	}

	@Override
	protected String getConfigurationFile() {
		return "testtool/ToolConfiguration.xml";
	}

	@Override
	protected String getDatabaseFile() {
		return "testtool/db.zip";
	}

	@Override
	public int getCurrentDatabaseVersion(EntityManager entityManager) {
		// getSingleResult requires exactly one row. The driver's numeric type is converted through
		// Number.
		return ((Number) entityManager.createNativeQuery("SELECT VERSION FROM TESSY_DATABASE").getSingleResult()).intValue();
	}
}
