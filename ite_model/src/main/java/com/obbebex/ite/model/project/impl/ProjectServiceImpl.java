/*
 * Holds the workspace's list of local projects in memory and mirrors it to projects.xml. The file
 * is rewritten after every add, remove, rename or description change; the last two come through
 * the listener each LocalProject gets in add. activate rebuilds the list from the file but takes
 * only each location, so name, description and the rest are reloaded from the project folder. Both
 * services must be set before activate or any method that touches the list file. Methods that read
 * or change the list are synchronized on the service, while the current project is a separate
 * volatile reference.
 */
package com.obbebex.ite.model.project.impl;

import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.model.project.api.ProjectService;
import com.obbebex.ite.model.project.api.ProjectType;
import com.obbebex.ite.model.project.api.ProjectTypeService;
import com.obbebex.ite.workspace.api.WorkspaceLocationService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The local projects of the workspace. They are listed in "modelworkspace/projects.xml" of the
 * workspace as {@code <projects><project location name description/></projects>}, so a restart
 * finds them again; each project keeps its own data in its folder (see {@link LocalProject}).
 * Project names are unique, ignoring case.
 */
public class ProjectServiceImpl implements ProjectService {

	private static final Logger LOG = Logger.getLogger(ProjectServiceImpl.class.getName());

	private WorkspaceLocationService workspaceLocationService;
	private ProjectTypeService projectTypeService;
	private final List<LocalProject> projects = new ArrayList<LocalProject>();
	private volatile Project currentProject;

	public void setWorkspaceLocationService(WorkspaceLocationService service) {
		workspaceLocationService = service;
	}

	public void setProjectTypeService(ProjectTypeService service) {
		projectTypeService = service;
	}

	/**
	 * Reads the project list of the workspace.
	 */
	public synchronized void activate() {
		projects.clear();
		File list = getProjectList();
		// A missing list file means an empty workspace, not an error.
		if (!list.isFile()) {
			return;
		}
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(list);
			NodeList elements = document.getElementsByTagName("project");
			for (int i = 0; i < elements.getLength(); i++) {
				File location = new File(((Element) elements.item(i)).getAttribute("location"));
				try {
					add(LocalProject.load(location, projectTypeService));
				} catch (IOException e) {
					// A folder that no longer holds a project file is left out with a warning, so
					// one moved project does not stop the others from loading. It drops out of the
					// file at the next save.
					LOG.log(Level.WARNING, "Skipped project at " + location, e);
				}
			}
		} catch (Exception e) {
			// A failure that concerns the list as a whole, such as a parse error, stops
			// activation.
			throw new RuntimeException("Failed to read " + list, e);
		}
	}

	private File getProjectList() {
		return new File(new File(workspaceLocationService.getWorkspaceLocation(), "modelworkspace"), "projects.xml");
	}

	private synchronized void saveProjectList() {
		File list = getProjectList();
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement("projects");
			document.appendChild(root);
			for (LocalProject project : projects) {
				Element element = document.createElement("project");
				element.setAttribute("location", project.getProjectLocation().getAbsolutePath());
				element.setAttribute("name", project.getName());
				element.setAttribute("description", project.getDescription());
				root.appendChild(element);
			}
			// The modelworkspace folder is created on the first save.
			list.getParentFile().mkdirs();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(list));
		} catch (Exception e) {
			throw new RuntimeException("Failed to write " + list, e);
		}
	}

	@Override
	public Project getCurrentProject() {
		return currentProject;
	}

	@Override
	public void setCurrentProject(Project project) {
		currentProject = project;
	}

	@Override
	public void setCurrentLocalProject(Project project) {
		setCurrentProject(project);
	}

	@Override
	public synchronized List<? extends Project> getLocalProjects() {
		return new ArrayList<Project>(projects);
	}

	private void add(LocalProject project) {
		// The listener rewrites the list when the project's name or description changes.
		// saveProjectList is synchronized, so a change made directly on the project also takes the
		// service lock.
		project.setListener(this::saveProjectList);
		projects.add(project);
	}

	private LocalProject find(String name) {
		for (LocalProject project : projects) {
			// Case is ignored, so "Demo" and "demo" count as the same name.
			if (project.getName().equalsIgnoreCase(name)) {
				return project;
			}
		}
		return null;
	}

	/**
	 * The argument may be a different object for a listed project, so identity is tried first and
	 * the id second; a project not in the list throws IllegalArgumentException.
	 */
	private LocalProject find(Project project) {
		for (LocalProject local : projects) {
			if (local == project) {
				return local;
			}
		}
		for (LocalProject local : projects) {
			if (local.getProjectId() == project.getProjectId()) {
				return local;
			}
		}
		throw new IllegalArgumentException("Unknown project " + project.getName());
	}

	@Override
	public synchronized Project createLocalProject(ProjectType type, String name, File location)
			throws MissingRightException, IOException {
		if (find(name) != null) {
			throw new IllegalArgumentException("A project named " + name + " exists already");
		}
		// Clearing the sign bit of the random UUID half keeps the id from being negative; for
		// example, bits that read as -1 become Long.MAX_VALUE.
		long id = UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;
		LocalProject project = LocalProject.create(location, id, name, projectTypeService.getProjectTypeId(type),
				projectTypeService);
		// The folder and its project file exist before the list entry is written, so a failure in
		// create leaves the list unchanged.
		add(project);
		saveProjectList();
		return project;
	}

	@Override
	public synchronized Project importProjectFolder(File location) throws IOException {
		// Loading happens first, so a folder without a project file fails with IOException even
		// when it is listed. A folder already listed, compared by absolute path, returns the
		// listed object, and the new copy is dropped.
		LocalProject project = LocalProject.load(location, projectTypeService);
		for (LocalProject local : projects) {
			if (local.getProjectLocation().getAbsoluteFile().equals(location.getAbsoluteFile())) {
				return local;
			}
		}
		add(project);
		saveProjectList();
		return project;
	}

	@Override
	public synchronized void removeLocalProject(String name) {
		LocalProject project = find(name);
		if (project == null) {
			return;
		}
		projects.remove(project);
		// Equality goes by project id, so the current project is cleared even when it is held as a
		// different object.
		if (project.equals(currentProject)) {
			currentProject = null;
		}
		saveProjectList();
	}

	@Override
	public synchronized void delete(Project project) throws MissingRightException {
		LocalProject local = find(project);
		// The folder is deleted before the entry is removed; if delete refuses with
		// MissingRightException, the list and the current project stay as they were.
		local.delete();
		removeLocalProject(local.getName());
	}

	@Override
	public synchronized void setName(Project project, String name) throws MissingRightException {
		LocalProject local = find(project);
		LocalProject other = find(name);
		// A clash with the project itself is allowed, such as changing only the case of its own
		// name.
		if (other != null && other != local) {
			throw new IllegalArgumentException("A project named " + name + " exists already");
		}
		local.setName(name);
	}

	@Override
	public synchronized void setDescription(Project project, String description) throws MissingRightException {
		find(project).setDescription(description);
	}
}
