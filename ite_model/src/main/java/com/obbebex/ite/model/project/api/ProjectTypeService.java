package com.obbebex.ite.model.project.api;

/**
 * Holds the project types by their ids, so a stored project finds its type again.
 */
public interface ProjectTypeService {

	/**
	 * Registering an id again replaces the type stored under it.
	 */
	void registerProjectTypeId(ProjectType type, String typeId);

	/**
	 * Returns the type registered under the id, or null.
	 */
	ProjectType getProjectType(String typeId);

	/**
	 * Returns the id the type is registered under, or null.
	 */
	String getProjectTypeId(ProjectType type);
}
