package com.obbebex.ite.model.project.api;

/**
 * Identifies a project by id, name and where it is kept.
 */
public interface ProjectIdentifier {

	/**
	 * The project id; with the persistence it identifies the project.
	 */
	long getId();

	String getName();

	ProjectPersistence getPersistence();
}
