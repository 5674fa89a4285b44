package com.obbebex.ite.model.project.api;

import com.obbebex.ite.model.common.api.NameProvider;
import com.obbebex.ite.model.common.api.async.AsyncManager;
import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.model.common.api.file.AttachedFileHierarchy;
import com.obbebex.ite.model.common.api.service.IdProvider;

import java.io.File;
import java.util.List;

/**
 * A project: a folder that holds the data of one tool project, with a name, description, type
 * and attributes. Only an open project is worked on.
 */
public interface Project extends NameProvider, IdProvider {

	String getDescription();

	void setName(String name) throws MissingRightException;

	void setDescription(String description) throws MissingRightException;

	/**
	 * The folder that holds the project data.
	 */
	File getProjectLocation();

	ProjectPersistence getPersistence();

	ProjectType getType();

	/**
	 * False when the type is unknown or not supported.
	 */
	boolean isProjectTypeSupported();

	void open();

	void close();

	boolean isOpen();

	/**
	 * Deletes the project folder; MissingRightException when the project may not be changed.
	 */
	void delete() throws MissingRightException;

	Attribute createProjectAttribute(Attribute.Type type, String name) throws MissingRightException;

	/**
	 * Returns the attribute, or null when there is none of that name.
	 */
	Attribute getProjectAttributeByName(String name);

	List<? extends Attribute> getProjectAttributes();

	AsyncManager getProjectAttributesAsyncManager();

	boolean areIndirectLinksEnabled();

	/**
	 * The files attached to the project.
	 */
	AttachedFileHierarchy getAttachedFiles();
}
