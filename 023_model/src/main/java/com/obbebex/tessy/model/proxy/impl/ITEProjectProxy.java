/*
 * Presents a project as a ProjectProxy while still implementing Project, forwarding each call,
 * including open, close, renaming, deletion and attribute creation, to the wrapped project. The
 * proxy holds no state beyond that project, and its equality and hashing come from it.
 */
package com.obbebex.tessy.model.proxy.impl;

import com.obbebex.ite.model.common.api.async.AsyncManager;
import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.model.common.api.file.AttachedFileHierarchy;
import com.obbebex.ite.model.project.api.Attribute;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.model.project.api.ProjectPersistence;
import com.obbebex.ite.model.project.api.ProjectType;
import com.obbebex.tessy.model.proxy.api.ProjectProxy;

import java.io.File;
import java.util.List;

public class ITEProjectProxy implements ProjectProxy, Project {
	private final Project fDelegate;



	/**
	 * Stores the project unchecked; a null delegate fails only once a method, hashCode included,
	 * is called.
	 */
	public ITEProjectProxy(Project delegate) {
		fDelegate = delegate;
	}



	@Override
	public Project getDelegate() {
		return fDelegate;
	}

	/**
	 * Equal only to another ITEProjectProxy whose wrapped project is equal; the bare project, null
	 * or other types give false. hashCode below uses the same project, keeping both consistent.
	 */
	@Override
	public boolean equals(Object other) {
		if(other instanceof ITEProjectProxy) {
			return fDelegate.equals(((ITEProjectProxy) other).fDelegate);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return fDelegate.hashCode();
	}

	/**
	 * Open state lives only in the delegate, so isOpen always reports the delegate's own answer
	 * after open or close.
	 */
	@Override
	public void close() {
		fDelegate.close();
	}

	@Override
	public String getDescription() {
		return fDelegate.getDescription();
	}

	@Override
	public String getName() {
		return fDelegate.getName();
	}

	@Override
	public ProjectPersistence getPersistence() {
		return fDelegate.getPersistence();
	}

	@Override
	public File getProjectLocation() {
		return fDelegate.getProjectLocation();
	}

	@Override
	public ProjectType getType() {
		return fDelegate.getType();
	}

	@Override
	public boolean isOpen() {
		return fDelegate.isOpen();
	}

	@Override
	public void open() {
		fDelegate.open();
	}

	@Override
	public void setDescription(String description)
			throws MissingRightException {
		fDelegate.setDescription(description);
	}

	@Override
	public void setName(String name) throws MissingRightException {
		fDelegate.setName(name);
	}

	/**
	 * Attribute here is the project-level type imported in this file, with its nested Type, not
	 * the document attribute type used by the folder and module proxies.
	 */
	@Override
	public Attribute createProjectAttribute(Attribute.Type type, String name)
			throws MissingRightException {
		return fDelegate.createProjectAttribute(type, name);
	}

	@Override
	public void delete() throws MissingRightException {
		fDelegate.delete();
	}

	@Override
	public Attribute getProjectAttributeByName(String name) {
		return fDelegate.getProjectAttributeByName(name);
	}

	@Override
	public List<? extends Attribute> getProjectAttributes() {
		return fDelegate.getProjectAttributes();
	}

	@Override
	public boolean isProjectTypeSupported() {
		return fDelegate.isProjectTypeSupported();
	}

	@Override
	public boolean areIndirectLinksEnabled() {
		return fDelegate.areIndirectLinksEnabled();
	}

	@Override
	public AsyncManager getProjectAttributesAsyncManager() {
		return fDelegate.getProjectAttributesAsyncManager();
	}

	@Override
	public long getElementId() {
		return fDelegate.getElementId();
	}

	@Override
	public long getProjectId() {
		return fDelegate.getProjectId();
	}

	@Override
	public AttachedFileHierarchy getAttachedFiles() {
		return fDelegate.getAttachedFiles();
	}
}
