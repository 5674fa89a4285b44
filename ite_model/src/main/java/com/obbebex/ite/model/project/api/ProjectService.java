package com.obbebex.ite.model.project.api;

import com.obbebex.ite.model.common.api.exception.MissingRightException;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The local projects of the workspace, and the one currently worked on.
 */
public interface ProjectService {

	/**
	 * Returns the current project, or null.
	 */
	Project getCurrentProject();

	/**
	 * Sets the current project; null leaves no project current.
	 */
	void setCurrentProject(Project project);

	/**
	 * Sets the current local project; null leaves no project current.
	 */
	void setCurrentLocalProject(Project project);

	/**
	 * Returns the projects listed in the workspace.
	 */
	List<? extends Project> getLocalProjects();

	/**
	 * Creates a project in the given folder and adds it to the workspace.
	 */
	Project createLocalProject(ProjectType type, String name, File location) throws MissingRightException, IOException;

	/**
	 * Adds the project stored in the given folder to the workspace.
	 */
	Project importProjectFolder(File location) throws IOException;

	/**
	 * Removes the project of that name from the workspace; its folder stays.
	 */
	void removeLocalProject(String name);

	/**
	 * Removes the project from the workspace and deletes its folder.
	 */
	void delete(Project project) throws MissingRightException;

	/**
	 * Renames the project; names stay unique, ignoring case, so a taken name is refused.
	 */
	void setName(Project project, String name) throws MissingRightException;

	/**
	 * Sets the description of a listed project.
	 */
	void setDescription(Project project, String description) throws MissingRightException;
}
