/*
 * Read-only project summary: identifier, location, version string, numeric project version and
 * template flag.
 */
package com.obbebex.tessy.model.project.api;

/**
 * ProjectDescriptor.
 */
public interface ProjectDescriptor {

	public String getIdentifier();

	public String getLocation();

	public String getTessyVersion();

	public int getProjectVersion();

	boolean isTemplateProject();

}
