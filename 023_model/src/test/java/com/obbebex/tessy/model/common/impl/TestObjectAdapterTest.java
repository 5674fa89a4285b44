/*
 * Starts a headless model platform in a temporary folder with a stub test database service, then
 * creates project items, document d and module m once and shares that module with all tests. Each
 * test makes its own test object under a distinct name. The tests check that a folder created on a
 * rebuilt test object joins the stored folders, that a copy leaves the source's files in place,
 * that removing a test run deletes its row, and that coverage of a new type is stored on a second
 * setTestResult.
 */
package com.obbebex.tessy.model.common.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbebex.tessy.model.ModelPlatform;
import com.obbebex.tessy.model.common.api.CoverageType;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.persistence.api.ITestDatabaseService;
import com.obbebex.tessy.model.persistence.api.ITestObjectDAO;
import com.obbebex.tessy.model.persistence.api.ITestRunDAO;
import com.obbebex.tessy.model.persistence.impl.PersistenceManager;
import com.obbebex.tessy.model.preferences.ApplicationPreferences;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * The test objects of a module as the headless program edits them: their test items and copies.
 */
public class TestObjectAdapterTest {

	private static Module module;

	@BeforeClass
	public static void startPlatform() throws Exception {
		File root = Files.createTempDirectory("testobjects").toFile();
		// Headless mode is switched on before the platform starts.
		ApplicationPreferences.setHeadlessMode(true);
		BundleContext context = ModelPlatform.start(root, "test");
		// the test data daemon (DBD) is not started here: the test database service does nothing
		context.registerService(ITestDatabaseService.class, (ITestDatabaseService) Proxy.newProxyInstance(ITestDatabaseService.class.getClassLoader(),
			new Class<?>[] { ITestDatabaseService.class }, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null),
			new Hashtable<String, Object>());
		// The project is created with a configuration text holding only an empty [Environments]
		// section, and it is opened before its document and module are made.
		Project project = ModelPlatform.openProject(ModelPlatform.createProject(root, "items", "[Environments]\n"));
		module = project.createDocument("d").createModule("m");
	}

	@AfterClass
	public static void stopPlatform() throws Exception {
		// Stops the platform once after all tests, since they all share the module.
		ModelPlatform.stop();
	}

	@Test
	public void folderAddedToAReloadedTestObjectJoinsItsStoredFolders() {
		TestObjectAdapter first = (TestObjectAdapter) module.createTestObject(TestObject.Type.NORMAL, "f");
		first.createFolder("a");
		// the test object as the program builds it anew, its stored folders not loaded yet
		TestObject reloaded = TessyObjectFactory.getInstance().createTestObject((ModuleAdapter) module, first.getDelegate(), first.getType());

		// The new folder b must come after the stored folder a. The identity check below shows
		// that the returned item is the one held in the list.
		TestItem<?> added = reloaded.createFolder("b");

		List<String> names = new ArrayList<String>();
		for (TestItem<?> i : reloaded.getTestItems()) {
			names.add(i.getName());
		}
		assertEquals(List.of("a", "b"), names);
		assertTrue(reloaded.getTestItems().get(1) == added);
	}

	@Test
	public void copiedTestObjectLeavesTheSourceItsData() throws Exception {
		TestObject source = module.createTestObject(TestObject.Type.NORMAL, "g");
		// The file sits in the source's database folder, so both the copy's folder and the
		// source's can be checked for it afterwards.
		Files.writeString(new File(source.getDatabaseFolder(), "data.txt").toPath(), "x");

		TestObject copy = (TestObject) source.copy(module, null);

		assertTrue(new File(source.getDatabaseFolder(), "data.txt").isFile());
		assertTrue(new File(copy.getDatabaseFolder(), "data.txt").isFile());
	}

	@Test
	public void removedTestRunLeavesNoRowBehind() {
		TestObject testObject = module.createTestObject(TestObject.Type.NORMAL, "r");
		ITestObjectDAO dao = (ITestObjectDAO) testObject.getPersistanceObject();
		ITestRunDAO run = dao.createTestRun("run");
		long id = run.getId();

		run.remove();

		assertTrue(dao.getTestRuns().isEmpty());
		// Besides the DAO's own list, a native SQL count on the TESTRUN table checks that the row
		// itself is gone from the database.
		assertEquals(0, ((Number) PersistenceManager.getInstance().getEntityManager()
			.createNativeQuery("SELECT COUNT(*) FROM TESTRUN WHERE TESTRUN_ID = ?").setParameter(1, id).getSingleResult()).intValue());
	}

	@Test
	public void coverageOfATypeNotYetStoredIsStored() {
		TestObject testObject = module.createTestObject(TestObject.Type.NORMAL, "c");
		TestResultAdapter result = new TestResultAdapter(testObject.getPersistanceObject());
		CoverageAdapter coverage = new CoverageAdapter();
		coverage.addData(CoverageType.STATEMENT, 4, 4);
		// The first call stores only statement coverage. Branch coverage is added to the same
		// CoverageAdapter afterwards, so the second call meets a type not yet stored; it must
		// return true and leave two coverage entries.
		result.setTestResult(true, true, null, null, null, coverage, 1, 1, 0, 0);
		coverage.addData(CoverageType.BRANCH, 2, 1);

		assertTrue(result.setTestResult(true, true, null, null, null, coverage, 1, 1, 0, 0));
		assertEquals(2, result.getCoverage().getCoverageData().size());
	}
}
