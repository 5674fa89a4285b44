/*
 * Builds an embedded Derby database under a temporary project folder, creates older schemas by
 * native SQL, then migrates them through TessyDBUpdateService and checks the migrated tables. Each
 * test gets its own folder, EntityManagerFactory and EntityManager, opened in open() and closed in
 * close(), and every helper works through that one EntityManager. update() reads the current
 * version, then for each newer version runs that version's task and records the version in one
 * transaction. The tests check the moved coverage data, the cleared flags and the version detected
 * for databases without a version table.
 */
package com.obbebex.tessy.persistence.update.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obbebex.ite.embedded.server.updater.tasks.Update;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

import org.eclipse.persistence.jpa.PersistenceProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Brings project databases of older schemas to the latest version the way the platform's updater
 * does: read the version, then run the task of each newer version and record it.
 */
public class TessyDBUpdateServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final TessyDBUpdateService service = new TessyDBUpdateService();
	private EntityManagerFactory factory;
	private EntityManager em;

	@Before
	public void open() throws Exception {
		File iteProject = folder.newFolder("persist", "ite");
		File database = service.getDatabaseLocation(iteProject);
		// The database is expected beside the ite folder, at persist/tessy/tessydb below the
		// temporary root.
		assertEquals(new File(folder.getRoot(), "persist/tessy/tessydb"), database);
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("eclipselink.jdbc.driver", "org.apache.derby.jdbc.EmbeddedDriver");
		// create=true makes Derby create the database on first connect, so each test starts from
		// an empty database.
		properties.put("eclipselink.jdbc.url", "jdbc:derby:" + database.getAbsolutePath() + ";create=true");
		properties.put("eclipselink.logging.level", "OFF");
		properties.put("eclipselink.logging.level.metamodel", "OFF");
		factory = new PersistenceProvider().createEntityManagerFactory("update", properties);
		em = factory.createEntityManager();
	}

	@After
	public void close() {
		em.close();
		factory.close();
	}

	/**
	 * All statements run in one transaction, which is committed only after the last of them.
	 */
	private void sql(String... statements) {
		em.getTransaction().begin();
		for (String statement : statements) {
			em.createNativeQuery(statement).executeUpdate();
		}
		em.getTransaction().commit();
	}

	/** The schema of version 1: coverage held in columns of TESTRESULT, a VERSION table, no COVERAGEDATA. */
	private void createVersion1() {
		sql("CREATE TABLE PROJECT (PROJECT_ID BIGINT NOT NULL PRIMARY KEY)",
			"CREATE TABLE VERSION (VERSION_ID BIGINT NOT NULL PRIMARY KEY)",
			"CREATE TABLE BASE (BASE_ID BIGINT NOT NULL PRIMARY KEY, STATE_1 BIGINT)",
			"CREATE TABLE TESTOBJECT (TESTOBJECT_ID BIGINT NOT NULL PRIMARY KEY, BASE_ID BIGINT)",
			"CREATE TABLE TESTRESULT (TESTRESULT_ID BIGINT NOT NULL PRIMARY KEY, PASSED SMALLINT, "
				+ "C0_ENABLED SMALLINT, C0_PASSED SMALLINT, C1_ENABLED SMALLINT, C1_PASSED SMALLINT, MCC_ENABLED SMALLINT, MCC_PASSED SMALLINT, "
				+ "MCDC_ENABLED SMALLINT, MCDC_PASSED SMALLINT, MIN_C1_COVARAGE INTEGER, MIN_MCC_COVARAGE INTEGER, MIN_MCDC_COVARAGE INTEGER, "
				+ "NUMBER_BRANCHES BIGINT, NUMBER_MCC_COMBINATIONS BIGINT, NUMBER_MCDC_COMBINATIONS BIGINT, NUMBER_STATEMENTS BIGINT, "
				+ "REACHED_BRANCHES BIGINT, REACHED_MCC_COMBINATIONS BIGINT, REACHED_MCDC_COMBINATIONS BIGINT, REACHED_STATEMENTS BIGINT)",
			"INSERT INTO TESTRESULT VALUES (7, 1, 0, 0, 1, 0, 1, 1, 1, 1, 90, 100, 100, 10, 4, 2, 0, 8, 4, 1, 0)",
			"INSERT INTO BASE VALUES (1, " + 0x0000030000000005L + ")",
			"INSERT INTO BASE VALUES (2, " + 0x0000030000000005L + ")",
			"INSERT INTO TESTOBJECT VALUES (11, 1)");
	}

	/** What the platform's LocalControllerAccess does with the service, one transaction per version. */
	private int update() throws Exception {
		int version = service.getCurrentDatabaseVersion(em);
		// Both bounds are inclusive: from version 1 with latest 4, the loop runs steps 2, 3 and 4.
		for (int next = version + 1; next <= service.getLatestDatabaseVersion(); next++) {
			Update task = service.getUpdate(next);
			em.getTransaction().begin();
			// A version without a task is still recorded, so the loop never stops short of the
			// latest version.
			if (task != null) {
				task.execute(em);
			}
			// The version is written in the task's own transaction, so a task and its version
			// number commit together.
			service.setDatabaseVersion(em, next);
			em.getTransaction().commit();
			version = next;
		}
		return version;
	}

	private Object single(String query) {
		return em.createNativeQuery(query).getSingleResult();
	}

	@Test
	public void updatesVersion1DatabaseToLatest() throws Exception {
		createVersion1();

		assertEquals(4, update());

		assertEquals(4, ((Number) single("SELECT VERSION FROM TESSY_DATABASE")).intValue());
		// v2: coverage columns moved into one COVERAGEDATA row per type, old columns and VERSION gone
		List<?> rows = em.createNativeQuery("SELECT TYPE, TESTRESULT_ID, RESULT, ENABLED, MINIMUM, TOTAL, REACHED FROM COVERAGEDATA ORDER BY TYPE").getResultList();
		// The C0 columns, whose enabled flag is 0 here, produce no row.
		assertEquals(3, rows.size());
		// Trace for the branch row: C1_PASSED 0, C1_ENABLED 1, MIN_C1_COVARAGE 90, NUMBER_BRANCHES
		// 10 and REACHED_BRANCHES 8.
		assertEquals("[BRANCH, 7, 0, 1, 90, 10, 8]", toString((Object[]) rows.get(0)));
		assertEquals("[MCC, 7, 1, 1, 100, 4, 4]", toString((Object[]) rows.get(1)));
		assertEquals("[MCDC, 7, 1, 1, 100, 2, 1]", toString((Object[]) rows.get(2)));
		assertMissing("SELECT C1_PASSED FROM TESTRESULT");
		assertMissing("SELECT COUNT(*) FROM VERSION");
		assertEquals(1, ((Number) single("SELECT PASSED FROM TESTRESULT")).intValue());
		// v4: driver flags cleared for test objects only
		assertEquals(5L, ((Number) single("SELECT STATE_1 FROM BASE WHERE BASE_ID = 1")).longValue());
		// Base 2 is referenced by no test object, so it keeps its high bits. Base 1, used by test
		// object 11, drops them and leaves 5.
		assertEquals(0x0000030000000005L, ((Number) single("SELECT STATE_1 FROM BASE WHERE BASE_ID = 2")).longValue());
	}

	@Test
	public void updatesResultWithoutCoverageFigures() throws Exception {
		createVersion1();
		// Only PASSED is set, so every coverage column of result 8 is null.
		sql("INSERT INTO TESTRESULT (TESTRESULT_ID, PASSED) VALUES (8, 1)");

		assertEquals(4, update());

		// A branch row is still created, and it carries the nulls through unchanged.
		assertEquals("[BRANCH, 8, null, null, null, null, null]", toString((Object[]) single(
				"SELECT TYPE, TESTRESULT_ID, RESULT, ENABLED, MINIMUM, TOTAL, REACHED FROM COVERAGEDATA WHERE TYPE = 'BRANCH' AND TESTRESULT_ID = 8")));
	}

	@Test
	public void detectsVersionOfDatabasesWithoutVersionTable() {
		// An empty database reads as version 0, and this version is not recorded.
		assertEquals("no PROJECT table", 0, service.getCurrentDatabaseVersion(em));
		assertMissing("SELECT VERSION FROM TESSY_DATABASE");

		sql("CREATE TABLE PROJECT (PROJECT_ID BIGINT NOT NULL PRIMARY KEY)",
			"CREATE TABLE COVERAGEDATA (TYPE VARCHAR(255) NOT NULL)");
		// A PROJECT table together with a COVERAGEDATA table is recognised as version 2.
		assertEquals(2, service.getCurrentDatabaseVersion(em));
		// the detected version is now recorded
		assertEquals(2, ((Number) single("SELECT VERSION FROM TESSY_DATABASE")).intValue());
		// A second call returns the same version as the first.
		assertEquals(2, service.getCurrentDatabaseVersion(em));
	}

	/**
	 * Passes only when the query raises a PersistenceException, as a dropped table or column does.
	 */
	private void assertMissing(String query) {
		try {
			em.createNativeQuery(query).getResultList();
			fail(query);
		}
		catch (PersistenceException expected) {
		}
	}

	private static String toString(Object[] row) {
		StringBuilder result = new StringBuilder("[");
		for (Object i : row) {
			// The separator is added once the builder holds more than the opening bracket. Null
			// values print as "null".
			result.append(result.length() > 1 ? ", " : "").append(i);
		}
		return result.append(']').toString();
	}
}
