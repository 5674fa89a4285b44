/*
 * Tests the project service end to end on a real platform whose projects and application data all
 * sit under one temporary root folder. The class setup starts the platform headless and
 * initializes the service, and the tests create, clone, delete and validate projects in this
 * process. Each open of a project runs in a child JVM through run(), which starts the nested
 * Program with the same class path. Program starts the platform again under the process name
 * "<action>-<name>" and then does one of two things. It either fills the project and closes it, or
 * it validates the open, opens the project and checks what an earlier run stored. Between runs,
 * age() lowers the stored database version so that the next open has to update it.
 */
package com.obbebex.tessy.model.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.ModelPlatform;
import com.obbebex.tessy.model.common.TessyEnvironmentService;
import com.obbebex.tessy.model.common.api.Document;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ModuleState;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.persistence.impl.PersistenceManager;
import com.obbebex.tessy.model.preferences.ApplicationPreferences;
import com.obbebex.tessy.model.project.api.ProjectActionConfiguration;
import com.obbebex.tessy.model.project.api.ProjectConfiguration;
import com.obbebex.tessy.model.project.api.ProjectDescriptor;
import com.obbebex.tessy.model.project.api.ProjectStatus;
import com.obbebex.tessy.model.project.api.TessyProjectService;
import com.obbebex.tessy.model.service.Services;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The project jobs as the headless program (019) runs them through TessyProjectService, on the
 * platform's real services and embedded Derby databases. Closing a project restarts the program,
 * so each open runs in a process of its own (see Program), as after a restart.
 */
public class TessyProjectServiceTest {

	/**
	 * The folder below which every project and appdata folder is made; start() sets it, so in a
	 * child process it is the folder passed as args[0].
	 */
	private static File root;
	/**
	 * Looked up only after the platform has started, and shared by every helper in both the test
	 * process and Program.
	 */
	private static TessyProjectService service;

	@BeforeClass
	public static void startPlatform() throws Exception {
		// The process name "test" pairs with the folder appdata-test, from which run() copies
		// settings.properties for every child.
		start(Files.createTempDirectory("projects").toFile(), "test");
	}

	@AfterClass
	public static void stopPlatform() throws Exception {
		// The platform is stopped before the walk so that its databases are shut before their
		// files are deleted.
		ModelPlatform.stop();
		try (Stream<Path> files = Files.walk(root.toPath())) {
			// Reverse order puts each path after its children, so each folder is already empty
			// when it is deleted; failed deletes are ignored.
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	/** Starts the program on folders below the root, in headless mode as 019's TESSYD does. */
	private static void start(File folder, String process) throws Exception {
		root = folder;
		// Set before the start, so the platform comes up headless in both the test process and
		// each child.
		ApplicationPreferences.setHeadlessMode(true);
		ModelPlatform.start(root, process);
		service = Services.require(TessyProjectService.class);
		// Any later action needs a service that has initialized successfully.
		assertTrue(service.initialize(null).isOK());
	}

	private static ProjectDescriptor create(String name) throws Exception {
		ProjectConfiguration configuration = new ProjectConfiguration();
		configuration.setName(name);
		configuration.setProjectRoot(new File(root, name).getAbsolutePath());
		// The issue is the assertion message, so a failure names why the service refused the
		// create.
		ProjectStatus status = service.execute(ProjectActionConfiguration.createProject(configuration));
		assertTrue(String.valueOf(status.getIssue()), status.isOK());
		// Written before the descriptor is returned, so the project's first open, which happens in
		// a child, finds an environment.
		configure(status.getResult());
		return status.getResult();
	}

	/**
	 * What the environment editor (006, a program of its own run on first open) leaves in a
	 * project: its configuration file and the INI file registered for it, with one environment.
	 */
	private static void configure(ProjectDescriptor descriptor) throws Exception {
		File folder = new File(service.getConfiguration(descriptor).getProjectLocation(), "config");
		folder.mkdirs();
		File xml = new File(folder, "configuration.xml");
		File ini = new File(folder, "configuration.ini");
		Files.writeString(xml.toPath(), "<configuration/>\n");
		Files.writeString(ini.toPath(), "[Environments]\nEnvironment1=GCC\n[GCC]\nCompiler Includes=Directory:5:\nCompiler Defines=String:5:\n");
		// The INI file is given a time one second later than the XML's, so it reads as newer than
		// the configuration file.
		ini.setLastModified(xml.lastModified() + 1000);
		// Registers the INI file under the configuration file's path in the "Configurations"
		// settings.
		FileUtilities.setTessySettingsString("Configurations", xml.getAbsolutePath(), ini.getAbsolutePath());
	}

	/** Runs Program with the action on the project in a new process, as the restarted program. */
	private static void run(String action, String name) throws Exception {
		// Writes the preferences to their backing store, so the child, which reads them afresh,
		// sees what this process set.
		Preferences.userRoot().flush();
		List<String> command = new ArrayList<String>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath()));
		// Each of these properties is passed on only if it is set here, so the child uses the same
		// preferences root and the same logging.
		for (String property : new String[] { "java.util.prefs.userRoot", "derby.stream.error.file", "eclipselink.logging.level" }) {
			if (System.getProperty(property) != null) {
				command.add("-D" + property + "=" + System.getProperty(property));
			}
		}
		// its own application data (the application lock stays with this process), with the settings
		File appData = new File(root, "appdata-" + action + "-" + name);
		appData.mkdirs();
		// Files.copy fails on an existing target, so each action and project pair can run only
		// once per root.
		Files.copy(new File(root, "appdata-test/settings.properties").toPath(), new File(appData, "settings.properties").toPath());
		command.addAll(List.of("-cp", System.getProperty("java.class.path"), Program.class.getName(), root.getPath(), action, name));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Standard error is merged in and read to its end before waiting, and the whole output
		// becomes the message when the exit code is not 0.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, 0, process.waitFor());
	}

	/** The program run once per open: "fill" adds a module and a test object, "check" and "update" find them. */
	public static final class Program {
		public static void main(String[] args) {
			try {
				// The process name "<action>-<name>", for example "fill-alpha", matches the
				// appdata folder that run() prepared.
				start(new File(args[0]), args[1] + "-" + args[2]);
				ProjectDescriptor descriptor = service.getDescriptorFromName(args[2]);
				assertNotNull(descriptor);
				if (args[1].equals("fill")) {
					fill(open(descriptor));
					ProjectStatus status = service.execute(ProjectActionConfiguration.closeProject());
					// Closing the project must succeed and ask for a restart.
					assertTrue(status.isOK() && status.hasFlag(ProjectStatus.Flag.RESTART));
				} else {
					// "update": the older database asks for the update, which opening runs (headless)
					ProjectStatus status = service.validate(ProjectActionConfiguration.openProject(descriptor));
					// For "update" the validation must report a needed database update, and for
					// "check" it must not; only "check" also needs the status to be OK.
					assertEquals(args[1].equals("update"), status.isIssue(ProjectStatus.Issue.PROJECT_NEEDS_DATABASE_UPDATE));
					assertTrue(args[1].equals("update") || status.isOK());
					check(open(descriptor));
				}
				// Exit code 0 tells run() that all went well; any Throwable, failed assertions
				// included, prints its trace and exits with 1.
				System.exit(0);
			} catch (Throwable t) {
				t.printStackTrace();
				System.exit(1);
			}
		}
	}

	/**
	 * Opens the project, asserts that the open succeeded and that the service counts it as open,
	 * and returns the project the service holds.
	 */
	private static Project open(ProjectDescriptor descriptor) {
		ProjectStatus status = service.execute(ProjectActionConfiguration.openProject(descriptor));
		assertTrue(String.valueOf(status.getIssue()), status.isOK());
		assertTrue(service.isOpen(descriptor));
		return service.getOpenProject();
	}

	/** A module with a test object and compiler options, as after the analysis of its sources. */
	private static void fill(Project project) {
		Document document = project.createDocument("d");
		Module module = document.createModule("m");
		module.setEnvironment(Services.require(TessyEnvironmentService.class).getEnvironment("GCC"));
		module.createTestObject(TestObject.Type.NORMAL, "f");
		module.setModuleState(ModuleState.ANALYZED);
		// The entry prefixed with "-" is kept as an excluded path: check() expects root/inc among
		// the includes and root/old among the excluded paths, without the dash.
		module.setIncludes(List.of(new File(root, "inc").getPath(), "-" + new File(root, "old").getPath()));
		module.setDefines(List.of("A=1", "B"));
		// Remove Environment: the module inherits the environment of its document, the default;
		// the document's own removed gives it the default again
		Module inheriting = document.createModule("n");
		// The module and then its document drop their environments, yet the module still resolves
		// to GCC through the default.
		inheriting.setEnvironment(null);
		document.setEnvironment(null);
		assertEquals("GCC", inheriting.getEnvironment().getName());
	}

	private static void check(Project project) {
		// Runs in a fresh process, so everything found here was read back from storage.
		Document document = find(project.getDocumentList(), "d");
		assertNotNull("document", document);
		Module module = find(document.getModuleList(), "m");
		assertNotNull("module", module);
		assertNotNull("test object", find(module.getTestObjects(), "f"));
		// the module's compiler options come back from its attributes, excluded paths apart
		assertEquals(List.of(new File(root, "inc").getPath()), module.getIncludePathList());
		assertEquals(List.of(new File(root, "old").getPath()), module.getExcludePathList());
		assertEquals(List.of("A=1", "B"), module.getDefines());
		Module inheriting = find(document.getModuleList(), "n");
		assertTrue(inheriting.isInherited());
		assertEquals("GCC", inheriting.getEnvironment().getName());
		assertTrue(inheriting.contains("Compiler Defines"));
		// Version 4 is expected both after a plain open and after an update from version 2.
		assertEquals(4, ((Number) PersistenceManager.getInstance().getEntityManager()
			.createNativeQuery("SELECT VERSION FROM TESSY_DATABASE").getSingleResult()).intValue());
	}

	/** Makes the project's database one of an older program (version 2), as an update finds it. */
	private static void age(String name) throws SQLException {
		// The project's embedded Derby database sits under <project>/tessy/persist/tessy/tessydb.
		String url = "jdbc:derby:" + new File(root, name + "/tessy/persist/tessy/tessydb").getAbsolutePath();
		try (Connection connection = DriverManager.getConnection(url)) {
			// The table holds a single row, so exactly one update is expected.
			assertEquals(1, connection.createStatement().executeUpdate("UPDATE TESSY_DATABASE SET VERSION = 2"));
		}
		try {
			// Derby reports a successful shutdown of one database as an SQLException with state
			// 08006, which frees the database for the next child.
			DriverManager.getConnection(url + ";shutdown=true");
		} catch (SQLException shutdown) {
			assertEquals("08006", shutdown.getSQLState());
		}
	}

	/**
	 * Returns the first object whose name equals the given one, or null when none matches.
	 */
	private static <T extends TessyObject<?>> T find(Iterable<T> objects, String name) {
		for (T i : objects) {
			if (name.equals(i.getName())) {
				return i;
			}
		}
		return null;
	}

	@Test
	public void createdProjectKeepsItsModuleAndTestObjectOverCloseAndOpen() throws Exception {
		// Creating the project writes its tessy.pdbx file but does not yet write the database
		// folder, which is checked only after the fill.
		create("alpha");
		assertTrue(new File(root, "alpha/tessy/tessy.pdbx").isFile());

		run("fill", "alpha");
		assertTrue("database beside the ITE project", new File(root, "alpha/tessy/persist/tessy/tessydb").isDirectory());
		run("check", "alpha");
		// The database is aged after the check, so the update run sees version 2 and must bring it
		// back to 4.
		age("alpha");
		run("update", "alpha");
	}

	@Test
	public void clonedProjectHoldsACopyAndDeletedProjectIsGone() throws Exception {
		ProjectDescriptor original = create("beta");
		run("fill", "beta");

		ProjectConfiguration target = new ProjectConfiguration();
		target.setName("gamma");
		target.setProjectRoot(new File(root, "gamma").getAbsolutePath());
		ProjectStatus status = service.execute(ProjectActionConfiguration.cloneProject(original, target));
		assertTrue(String.valueOf(status.getIssue()), status.isOK());
		ProjectDescriptor clone = status.getResult();
		// The clone gets configuration files and a registration of its own before its first open
		// in a child.
		configure(clone);
		run("check", "gamma");

		status = service.execute(ProjectActionConfiguration.deleteProject(clone));
		assertTrue(String.valueOf(status.getIssue()), status.isOK());
		assertFalse(new File(root, "gamma/tessy").exists());
		// Deleting the clone leaves the original project registered.
		assertNull(service.getDescriptorFromName("gamma"));
		assertNotNull(service.getDescriptorFromName("beta"));
	}

	@Test
	public void actionOnAMissingFolderIsRefusedWithTheValidatorsIssue() {
		ProjectConfiguration configuration = new ProjectConfiguration();
		configuration.setName("delta");
		configuration.setProjectRoot(new File(root, "delta").getAbsolutePath());
		configuration.setSourceRootEnabled(true);
		configuration.setSourceRoot(new File(root, "no-such-folder").getAbsolutePath());

		ProjectStatus status = service.execute(ProjectActionConfiguration.createProject(configuration));

		assertTrue(status.isError());
		assertEquals(ProjectStatus.Issue.SOURCEROOT_DOES_NOT_EXIST, status.getIssue());
		assertNull(service.getDescriptorFromName("delta"));
		// The failed validation stops the create before anything is written to disk.
		assertFalse(new File(root, "delta").exists());
	}

	@Test
	public void disabledSourceRootIsNotChecked() {
		ProjectConfiguration configuration = new ProjectConfiguration();
		configuration.setName("zeta");
		configuration.setProjectRoot(new File(root, "zeta").getAbsolutePath());
		configuration.setSourceRootEnabled(false);
		// This folder does not exist, but with the source root turned off validation does not look
		// at it.
		configuration.setSourceRoot(new File(root, "sources?").getAbsolutePath());

		ProjectStatus status = service.validate(ProjectActionConfiguration.createProject(configuration));

		assertTrue(String.valueOf(status.getIssue()), status.isOK());
	}

	@Test
	public void installationsConfigurationFileIsValidAndOneWithoutVersionIsNot() throws Exception {
		// a new project's configuration file starts as the installation's default
		File file = new File(root, "configuration.xml");
		// Files.copy fails if the file already exists, so this test can run only once per root.
		Files.copy(getClass().getResourceAsStream("/install/config/configuration.file.default.xml"), file.toPath());
		ProjectConfiguration configuration = new ProjectConfiguration();
		configuration.setName("epsilon");
		configuration.setProjectRoot(new File(root, "epsilon").getAbsolutePath());
		configuration.setConfigurationFile(file.getAbsolutePath());

		ProjectStatus status = service.validate(ProjectActionConfiguration.createProject(configuration));
		assertTrue(String.valueOf(status.getIssue()), status.isOK());

		// A bare configuration element in place of the default content makes the file invalid.
		Files.writeString(file.toPath(), "<configuration>\n</configuration>\n");
		status = service.validate(ProjectActionConfiguration.createProject(configuration));
		assertEquals(ProjectStatus.Issue.CONFIGURATIONFILE_IS_INVALID, status.getIssue());
	}
}
