/*
 * Pairs a ProjectAction with the descriptor and/or configuration that action needs, and instances
 * can be built only through the static factory methods here. Each factory fixes which slots are
 * filled. Clone, list and update set both slots, create sets only the configuration, and close
 * sets neither. The remaining factories pass only a descriptor. Most factories reject null
 * arguments through Eclipse Assert, and all fields are final once built.
 */
package com.obbebex.tessy.model.project.api;

import org.eclipse.core.runtime.Assert;

/**
 * ProjectActionConfiguration.
 */
public class ProjectActionConfiguration {

	private final ProjectAction action;
	/**
	 * Null for create and close; for select it holds whatever the caller passes, since
	 * selectProject performs no null check.
	 */
	private final ProjectDescriptor descriptor;
	/**
	 * Filled only by the clone, list, create and update factories; null for every other action.
	 */
	private final ProjectConfiguration configuration;

	/**
	 * Private, so every instance comes from a factory below, which keeps the action and its filled
	 * slots consistent.
	 */
	private ProjectActionConfiguration(ProjectAction action, ProjectDescriptor descriptor,
	        ProjectConfiguration configuration) {
		super();
		this.action = action;
		this.descriptor = descriptor;
		this.configuration = configuration;
	}

	public ProjectAction getType() {
		return action;
	}

	public ProjectDescriptor getDescriptor() {
		return descriptor;
	}

	public ProjectConfiguration getConfiguration() {
		return configuration;
	}

	@Override
	public String toString() {
		// Prints only the enum constant name, e.g. CLONE, not its wording or either slot.
		return action.toString();
	}

	// ---------------------------------------------------------------------------
	// Selectors
	// ---------------------------------------------------------------------------

	public static ProjectActionConfiguration cloneProject(ProjectDescriptor sourceProjectDescriptor,
	        ProjectConfiguration targetProjectConfiguration) {
		// Assert.isNotNull throws an AssertionFailedException carrying the given message on null,
		// so a missing argument fails at construction.
		Assert.isNotNull(sourceProjectDescriptor, "descriptor");
		Assert.isNotNull(targetProjectConfiguration, "configuration");

		// The source descriptor goes into the descriptor slot and the target configuration into
		// the configuration slot.
		return new ProjectActionConfiguration(ProjectAction.CLONE, sourceProjectDescriptor, targetProjectConfiguration);
	}

	/**
	 * Closing needs no target, so both slots stay null.
	 */
	public static ProjectActionConfiguration closeProject() {
		return new ProjectActionConfiguration(ProjectAction.CLOSE, null, null);
	}

	public static ProjectActionConfiguration createProject(ProjectConfiguration configuration) {
		Assert.isNotNull(configuration, "configuration");

		return new ProjectActionConfiguration(ProjectAction.CREATE, null, configuration);
	}

	public static ProjectActionConfiguration deleteProject(ProjectDescriptor descriptor) {
		Assert.isNotNull(descriptor, "descriptor");

		return new ProjectActionConfiguration(ProjectAction.DELETE, descriptor, null);
	}

	public static ProjectActionConfiguration editProject(ProjectDescriptor descriptor) {
		Assert.isNotNull(descriptor, "descriptor");

		return new ProjectActionConfiguration(ProjectAction.EDIT, descriptor, null);
	}

	public static ProjectActionConfiguration importProject(ProjectDescriptor descriptor) {
		Assert.isNotNull(descriptor, "descriptor");

		return new ProjectActionConfiguration(ProjectAction.IMPORT, descriptor, null);
	}

	public static ProjectActionConfiguration listProject(ProjectDescriptor sourceProjectDescriptor,
	        ProjectConfiguration targetProjectConfiguration) {
		Assert.isNotNull(sourceProjectDescriptor, "descriptor");
		Assert.isNotNull(targetProjectConfiguration, "configuration");

		// Same slot layout as cloneProject; only the action differs.
		return new ProjectActionConfiguration(ProjectAction.LIST, sourceProjectDescriptor, targetProjectConfiguration);
	}

	public static ProjectActionConfiguration openProject(ProjectDescriptor descriptor) {
		Assert.isNotNull(descriptor, "descriptor");

		return new ProjectActionConfiguration(ProjectAction.OPEN, descriptor, null);
	}

	public static ProjectActionConfiguration removeProject(ProjectDescriptor descriptor) {
		Assert.isNotNull(descriptor, "descriptor");

		return new ProjectActionConfiguration(ProjectAction.REMOVE, descriptor, null);
	}

	/**
	 * Unlike the other descriptor factories, nothing is asserted here, so a null descriptor is
	 * accepted and stored.
	 */
	public static ProjectActionConfiguration selectProject(ProjectDescriptor descriptor) {
		return new ProjectActionConfiguration(ProjectAction.SELECT, descriptor, null);
	}

	public static ProjectActionConfiguration updateProject(ProjectDescriptor descriptor,
	        ProjectConfiguration configuration) {
		Assert.isNotNull(descriptor, "descriptor");
		Assert.isNotNull(configuration, "configuration");

		// Update carries both the project to change and the configuration to apply to it.
		return new ProjectActionConfiguration(ProjectAction.UPDATE, descriptor, configuration);
	}

	public static ProjectActionConfiguration toggleTemplate(ProjectDescriptor descriptor) {
		Assert.isNotNull(descriptor, "descriptor");

		return new ProjectActionConfiguration(ProjectAction.TOGGLE_TEMPLATE, descriptor, null);
	}
}
