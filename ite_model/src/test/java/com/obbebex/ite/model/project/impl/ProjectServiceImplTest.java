/*
 * Tests the local project service against a temporary workspace, building a fresh service for each
 * step to check what survives a restart. Every service gets the same workspace folder and a type
 * registry holding one test type, and is activated before use. The tests cover creating and
 * reloading a project with its description and attribute, and removing, importing and deleting it.
 * They also cover refusing unknown or duplicate input and refusing changes to a project whose
 * folder cannot be written.
 */
package com.obbebex.ite.model.project.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.model.project.api.ProjectType;
import com.obbebex.ite.model.project.api.ProjectTypeService;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProjectServiceImplTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * A single type instance is shared by all services in a test. The assertSame below requires
	 * reloaded projects to resolve to this very object.
	 */
	private final ProjectType type = new ProjectType() {
		public String getTypeName() {
			return "Test";
		}

		public boolean isSupported() {
			return true;
		}
	};

	private File workspace;
	private ProjectTypeService types;

	@Before
	public void setUp() throws IOException {
		workspace = temp.newFolder("ws");
		types = new ProjectTypeServiceImpl();
		// Each test gets a fresh registry that holds only this type, under the id test.type.
		types.registerProjectTypeId(type, "test.type");
	}

	private ProjectServiceImpl newService() {
		ProjectServiceImpl service = new ProjectServiceImpl();
		// The lambda serves as the WorkspaceLocationService, so every service in one test uses the
		// same temporary ws folder.
		service.setWorkspaceLocationService(() -> workspace);
		service.setProjectTypeService(types);
		// activate runs only after both dependencies are set, as Declarative Services would do.
		service.activate();
		return service;
	}

	@Test
	public void createdProjectIsListedAfterRestart() throws Exception {
		File location = new File(temp.getRoot(), "p1/persist/ite");
		// One service creates the project and another reads it back, so only state written to disk
		// can pass the assertions below.
		Project created = newService().createLocalProject(type, "P1", location);
		created.setDescription("first");
		created.createProjectAttribute(com.obbebex.ite.model.project.api.Attribute.Type.STRING, "logo").setValue("a.png");

		List<? extends Project> projects = newService().getLocalProjects();

		assertEquals(1, projects.size());
		Project project = projects.get(0);
		assertEquals("P1", project.getName());
		assertEquals("first", project.getDescription());
		assertEquals(location, project.getProjectLocation());
		assertEquals(created.getProjectId(), project.getProjectId());
		assertSame(type, project.getType());
		assertEquals("a.png", project.getProjectAttributeByName("logo").getValueAsString());
		// The project list is stored as modelworkspace/projects.xml inside the workspace.
		assertTrue(new File(workspace, "modelworkspace/projects.xml").isFile());
	}

	@Test
	public void removedProjectCanBeImportedAgainAndDeleted() throws Exception {
		ProjectServiceImpl service = newService();
		File location = new File(temp.getRoot(), "p2/persist/ite");
		Project created = service.createLocalProject(type, "P2", location);
		service.setCurrentProject(created);

		// The project was created as P2 but is removed as p2, so the name lookup ignores case.
		// Removing the current project also clears the current project.
		service.removeLocalProject("p2");
		assertNull(service.getCurrentProject());
		assertTrue(newService().getLocalProjects().isEmpty());

		// Removing only drops the project from the list; its folder stays. Importing that folder
		// brings the project back with its old id.
		Project imported = newService().importProjectFolder(location);
		assertEquals(created.getProjectId(), imported.getProjectId());
		ProjectServiceImpl restarted = newService();
		assertEquals("P2", restarted.getLocalProjects().get(0).getName());

		// Unlike removeLocalProject, delete also removes the project folder from disk.
		restarted.delete(restarted.getLocalProjects().get(0));
		assertTrue(newService().getLocalProjects().isEmpty());
		assertTrue(!location.exists());
	}

	@Test
	public void unknownProjectsAreRefused() throws Exception {
		ProjectServiceImpl service = newService();
		service.removeLocalProject("nothing"); // an unknown name is ignored, as 023's delete expects
		assertTrue(service.getLocalProjects().isEmpty());
		try {
			// A folder without project data cannot be imported and raises IOException.
			service.importProjectFolder(temp.newFolder("empty"));
			fail();
		} catch (IOException expected) {
		}
		service.createLocalProject(type, "Same", new File(temp.getRoot(), "a"));
		try {
			// Names are compared ignoring case, so SAME clashes with Same even at a different
			// location.
			service.createLocalProject(type, "SAME", new File(temp.getRoot(), "b"));
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void changesToAWriteProtectedProjectAreRefused() throws Exception {
		File location = new File(temp.getRoot(), "ro");
		Project project = newService().createLocalProject(type, "RO", location);
		// Both the folder and the project file are made read-only, so the project has no right to
		// change them.
		location.setWritable(false);
		new File(location, LocalProject.PROJECT_FILE).setWritable(false);
		// the super user may write anyway, so the check cannot be seen then
		Assume.assumeFalse(location.canWrite());
		try {
			project.setName("Other");
			fail();
		} catch (MissingRightException expected) {
		}
		// A refused rename must leave the old name in place.
		assertEquals("RO", project.getName());
	}
}
