/*
 * Drives the database updater against a real embedded Derby database in a temporary folder, with
 * TestToolUpdateService as its only update service. One test builds a version 1 database by hand
 * and lets the updater bring it up to date. It then checks the data and the version checks both
 * before and after the update. The other test checks that a project without a database needs no
 * update.
 */
package com.obbebex.ite.embedded.server.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obbebex.ite.embedded.server.updater.testtool.TestToolUpdateService;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalControllerAccessImplTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private Connection connect(File database, boolean create) throws SQLException {
		// Derby opens an embedded database by its absolute folder path. With ;create=true it
		// creates a missing database; without it, connecting to a missing database fails.
		return DriverManager.getConnection("jdbc:derby:" + database.getAbsolutePath() + (create ? ";create=true" : ""));
	}

	@Test
	public void oldDatabaseIsBroughtToTheLatestVersion() throws Exception {
		File project = new File(temp.getRoot(), "ite");
		// The database is placed where TestToolUpdateService looks for it, beside the project
		// folder: temp/ite leads to temp/db. The project folder itself is never created.
		File database = new File(temp.getRoot(), "db");
		try (Connection connection = connect(database, true); Statement statement = connection.createStatement()) {
			// Version 1, with the OLD column in ITEMS and the OBSOLETE table, is the state that
			// the version 2 task changes.
			statement.execute("CREATE TABLE TESSY_DATABASE (VERSION INT NOT NULL)");
			statement.execute("INSERT INTO TESSY_DATABASE VALUES (1)");
			statement.execute("CREATE TABLE ITEMS (ID INT, NAME VARCHAR(20), OLD INT)");
			statement.execute("CREATE TABLE OBSOLETE (ID INT)");
		}
		LocalControllerAccessImpl access = new LocalControllerAccessImpl();
		access.addDBUpdateService(new TestToolUpdateService());

		assertTrue(access.isDatabaseUpdateRequired(project));
		access.updateDatabaseToLatestVersion(project);
		assertFalse(access.isDatabaseUpdateRequired(project));
		assertFalse(access.isDatabaseVersionIncompatible(project));

		try (Connection connection = connect(database, false); Statement statement = connection.createStatement()) {
			ResultSet version = statement.executeQuery("SELECT VERSION FROM TESSY_DATABASE");
			version.next();
			// Starting from the hand-made version 1, the updater leaves the stored version at 3.
			assertEquals(3, version.getInt(1));
			ResultSet items = statement.executeQuery("SELECT * FROM ITEMS");
			items.next();
			// The v2 task inserts the literal 'it''s'. The doubled quote is stored as a single
			// one.
			assertEquals("it's", items.getString("NAME"));
			// Only ID and NAME remain after the OLD column was dropped.
			assertEquals(2, items.getMetaData().getColumnCount());
			// Setting version 4, above the version the updater reached, must make the database
			// incompatible. An incompatible database is not reported as needing an update.
			statement.execute("UPDATE TESSY_DATABASE SET VERSION = 4");
		}
		assertTrue(access.isDatabaseVersionIncompatible(project));
		assertFalse(access.isDatabaseUpdateRequired(project));
	}

	@Test
	public void projectWithoutDatabaseNeedsNoUpdate() {
		LocalControllerAccessImpl access = new LocalControllerAccessImpl();
		access.addDBUpdateService(new TestToolUpdateService());
		// No database exists beside this project folder, so nothing needs updating.
		assertFalse(access.isDatabaseUpdateRequired(new File(temp.getRoot(), "ite")));
	}
}
