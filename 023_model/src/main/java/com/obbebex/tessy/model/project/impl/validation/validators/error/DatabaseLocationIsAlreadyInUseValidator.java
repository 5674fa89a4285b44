package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.tessy.model.project.api.ProjectFiles;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

import java.io.File;

/**
 * Database location is already in use, i.e. its working directory or its
 * project database directory is not empty. In addition, this validator checks
 * nothing, when the database does get created in the user profile.
 */
final class DatabaseLocationIsAlreadyInUseValidator extends ErrorValidator implements Validator.WithConfiguration {

	/**
	 * Not an error if the location is absent or not a directory; only a non-empty working or
	 * project database directory counts as in use.
	 */
	@Override
	public boolean isError() {
		if (this.configuration.isDatabaseInUserProfile()) {
			return false;
		}
		final File databaseDirectory = new File(this.configuration.getDatabaseLocation());
		if (!databaseDirectory.isDirectory()) {
			return false;
		}

		for (final File directory : new File[] { ProjectFiles.getWorkingDirectory(databaseDirectory),
				ProjectFiles.getTessyProjectDatabaseDirectory(databaseDirectory) }) {
			if (directory.isDirectory() && directory.list().length > 0) {
				return true;
			}
		}
		return false;
	}

}
