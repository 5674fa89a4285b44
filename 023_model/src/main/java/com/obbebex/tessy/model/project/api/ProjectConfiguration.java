/*
 * Holds the editable settings of a project: name, description, location and file name, project and
 * source roots, database and backup locations, a configuration file, and a flag for whether the
 * source root is used. Every string setter turns null into an empty string and trims the value.
 * Both constructors route through those setters, so after construction no getter returns null. The
 * static equals compares name and description exactly but passes every path field to
 * FileHelper.equals. The database location may hold the USERPROFILE placeholder instead of a real
 * path.
 */
package com.obbebex.tessy.model.project.api;

import com.obbebex.ite.common.util.file.FileHelper;

import java.io.File;

/**
 * ProjectConfiguration.
 */
public final class ProjectConfiguration {

	// Defines
	public static final String PROJECTROOT = "$(PROJECTROOT)";
	public static final String SOURCEROOT = "$(SOURCEROOT)";
	/**
	 * setDatabaseInUserProfile stores this token verbatim as the database location, and
	 * isDatabaseInUserProfile checks for it.
	 */
	public static final String USERPROFILE = "$(USERPROFILE)";

	// Fields
	private String name;
	private String description;

	private String projectLocation;
	private String projectFileName;

	private String projectRoot;
	private String sourceRoot;

	private String databaseLocation;

	private String backupLocation;

	private String configurationFile;

	/**
	 * When false, toString hides sourceRoot, but the stored value is kept and still compared by
	 * equals.
	 */
	private boolean isSourceRootEnabled;

	// =====================================================================
	// constructors
	// =====================================================================

	public ProjectConfiguration() {
		// Delegates with null, so every string field starts as an empty string and the flag as
		// false.
		this(null);
	}

	/**
	 * Copies field by field through the setters, so values are trimmed again; passing null yields
	 * the defaults.
	 */
	public ProjectConfiguration(ProjectConfiguration configuration) {
		setName(configuration == null ? null : configuration.getName());
		setDescription(configuration == null ? null : configuration.getDescription());
		setProjectLocation(configuration == null ? null : configuration.getProjectLocation());
		setProjectFileName(configuration == null ? null : configuration.getProjectFileName());
		setProjectRoot(configuration == null ? null : configuration.getProjectRoot());
		setSourceRootEnabled(configuration == null ? false : configuration.isSourceRootEnabled());
		setSourceRoot(configuration == null ? null : configuration.getSourceRoot());
		setDatabaseLocation(configuration == null ? null : configuration.getDatabaseLocation());
		setBackupLocation(configuration == null ? null : configuration.getBackupLocation());
		setConfigurationFile(configuration == null ? null : configuration.getConfigurationFile());
	}

	// =====================================================================
	// getter & setter
	// =====================================================================

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Example: "  Demo " becomes "Demo", and null becomes "".
		this.name = name == null ? "" : name.trim();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description == null ? "" : description.trim();
	}

	public String getProjectLocation() {
		return projectLocation;
	}

	public void setProjectLocation(String projectLocation) {
		this.projectLocation = projectLocation == null ? "" : projectLocation.trim();
	}

	public String getProjectFileName() {
		return projectFileName;
	}

	public void setProjectFileName(String projectFileName) {
		this.projectFileName = projectFileName == null ? "" : projectFileName.trim();
	}

	public String getProjectRoot() {
		return projectRoot;
	}

	public void setProjectRoot(String projectRoot) {
		this.projectRoot = projectRoot == null ? "" : projectRoot.trim();
	}

	public String getSourceRoot() {
		return sourceRoot;
	}

	public void setSourceRoot(String sourceRoot) {
		this.sourceRoot = sourceRoot == null ? "" : sourceRoot.trim();
	}

	public boolean isSourceRootEnabled() {
		return isSourceRootEnabled;
	}

	public void setSourceRootEnabled(boolean isSourceRootEnabled) {
		this.isSourceRootEnabled = isSourceRootEnabled;
	}

	public String getDatabaseLocation() {
		return databaseLocation;
	}

	public void setDatabaseLocation(String databaseLocation) {
		this.databaseLocation = databaseLocation == null ? "" : databaseLocation.trim();
	}

	public boolean isDatabaseInUserProfile() {
		// The placeholder counts as being in the user profile without any file-system lookup.
		if (USERPROFILE.equals(this.databaseLocation)) {
			return true;
		}
		// Otherwise the stored path is checked against the absolute user-profile database
		// directory through FileHelper.contains.
		if (FileHelper.contains(ProjectFiles.getUserProfileDatabaseDirectory().getAbsolutePath(), this.databaseLocation)) {
			return true;
		}
		return false;
	}

	public void setDatabaseInUserProfile() {
		// Stores the placeholder directly rather than a resolved path, bypassing
		// setDatabaseLocation.
		this.databaseLocation = USERPROFILE;
	}

	public String getBackupLocation() {
		return backupLocation;
	}

	public void setBackupLocation(String backupDirectory) {
		this.backupLocation = backupDirectory == null ? "" : backupDirectory.trim();
	}

	public String getConfigurationFile() {
		return configurationFile;
	}

	public void setConfigurationFile(String configurationFile) {
		this.configurationFile = configurationFile == null ? "" : configurationFile.trim();
	}

	public String getProjectFilePath() {
		// Both parts must be non-empty; if either is empty the result is "" rather than a partial
		// path.
		if (projectLocation.isEmpty() == false && projectFileName.isEmpty() == false) {
			// File(parent, child) joins the two parts, and getAbsolutePath resolves a relative
			// location against the process working directory.
			return new File(projectLocation, projectFileName).getAbsolutePath();
		}
		return "";
	}

	// =====================================================================
	// toString
	// =====================================================================

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ProjectConfiguration { ");
		sb.append("name=");
		sb.append(name);
		sb.append(", description=");
		sb.append(description);
		sb.append(", projectLocation=");
		sb.append(projectLocation);
		sb.append(", projectFileName=");
		sb.append(projectFileName);
		sb.append(", projectRoot=");
		sb.append(projectRoot);
		sb.append(", sourceRoot=");
		// A disabled source root prints as [disabled] instead of its stored value.
		if (isSourceRootEnabled == false) {
			sb.append("[disabled]");
		} else {
			sb.append(sourceRoot);
		}
		sb.append(", databaseLocation=");
		sb.append(databaseLocation);
		sb.append(", backupLocation=");
		sb.append(backupLocation);
		sb.append(", configurationFile=");
		sb.append(configurationFile);
		sb.append(" }");
		return sb.toString();
	}

	// =====================================================================
	// equals
	// =====================================================================

	public static boolean equals(ProjectConfiguration c1, ProjectConfiguration c2) {
		// same reference?
		if (c1 == c2) {
			// Covers identical instances and also two null arguments.
			return true;
		}

		if (c1 == null) {
			// both null?
			if (c2 == null) {
				return true;
			}
			// c2 not null
			return false;
		}
		if (c2 == null) {
			// c1 not null
			return false;
		}

		// both are different references and not null

		// name
		if (c1.getName().equals(c2.getName()) == false) {
			// Name and description use String.equals, so case and surrounding characters must
			// match exactly; neither getter can return null here.
			return false;
		}

		// description
		if (c1.getDescription().equals(c2.getDescription()) == false) {
			return false;
		}

		// isSourceRootEnabled
		if (c1.isSourceRootEnabled() != c2.isSourceRootEnabled()) {
			// The flag is compared before any path, so configurations differing only in
			// source-root usage are unequal.
			return false;
		}

		// projectLocation
		if (FileHelper.equals(c1.getProjectLocation(), c2.getProjectLocation()) == false) {
			// Path fields go through FileHelper.equals instead of String.equals, so its rules
			// decide when two path spellings match.
			return false;
		}

		// projectFileName
		if (FileHelper.equals(c1.getProjectFileName(), c2.getProjectFileName()) == false) {
			return false;
		}

		// projectRoot
		if (FileHelper.equals(c1.getProjectRoot(), c2.getProjectRoot()) == false) {
			return false;
		}

		// sourceRoot
		if (FileHelper.equals(c1.getSourceRoot(), c2.getSourceRoot()) == false) {
			// Compared even when the source root is disabled, so a differing unused source root
			// still makes the configurations unequal.
			return false;
		}

		// databaseLocation
		if (FileHelper.equals(c1.getDatabaseLocation(), c2.getDatabaseLocation()) == false) {
			return false;
		}

		// backupLocation
		if (FileHelper.equals(c1.getBackupLocation(), c2.getBackupLocation()) == false) {
			return false;
		}

		// configurationFile
		if (FileHelper.equals(c1.getConfigurationFile(), c2.getConfigurationFile()) == false) {
			return false;
		}

		// All ten settings matched.
		return true;
	}
}
