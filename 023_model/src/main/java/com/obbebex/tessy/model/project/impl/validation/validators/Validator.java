/*
 * Base for project validators. setup checks that the inputs required by the marker interfaces are
 * present. It then stores the service, a snapshot of all projects, the projects other than the
 * given descriptor, and the descriptor and configuration for subclasses to read.
 */
package com.obbebex.tessy.model.project.impl.validation.validators;

import com.obbebex.tessy.model.project.api.ProjectConfiguration;
import com.obbebex.tessy.model.project.api.ProjectDescriptor;
import com.obbebex.tessy.model.project.api.TessyProjectService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;

public abstract class Validator {

	protected TessyProjectService service;

	protected List<ProjectDescriptor> projects;

	protected List<ProjectDescriptor> otherProjects;

	protected ProjectDescriptor descriptor;

	protected ProjectConfiguration configuration;

	public final boolean setup(final TessyProjectService service, final ProjectDescriptor descriptor,
			final ProjectConfiguration configuration) {
		Assert.isNotNull(service, "service");
		// When a required input is null, setup returns false and leaves the fields as they were.
		if (descriptor == null && this instanceof WithDescriptor) {
			return false;
		}
		if (configuration == null && this instanceof WithConfiguration) {
			return false;
		}

		this.service = service;
		this.projects = new ArrayList<>(service.getProjects());
		this.otherProjects = new ArrayList<>();
		for (final ProjectDescriptor project : this.projects) {
			// Projects are compared by identity, so a null descriptor puts every project in
			// otherProjects.
			if (descriptor != project) {
				this.otherProjects.add(project);
			}
		}
		this.descriptor = descriptor;
		this.configuration = configuration;
		return true;
	}

	public static interface WithDescriptor {
		// NOP
	}

	public static interface WithConfiguration {
		// NOP
	}

}
