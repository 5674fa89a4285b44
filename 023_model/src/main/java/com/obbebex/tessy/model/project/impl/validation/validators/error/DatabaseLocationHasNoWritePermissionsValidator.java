package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

import java.io.File;

/**
 * Checks that path has a database location that can get written. However, the
 * validator does not care about the existence of the database location. In
 * addition, this validator checks nothing, when the database does get created
 * in the user profile.
 */
final class DatabaseLocationHasNoWritePermissionsValidator extends ErrorValidator
		implements Validator.WithConfiguration {

	/**
	 * Skipped when the database lives in the user profile; otherwise the permission check applies
	 * whether or not the location exists.
	 */
	@Override
	public boolean isError() {
		if (this.configuration.isDatabaseInUserProfile()) {
			return false;
		}
		final File databaseDirectory = new File(this.configuration.getDatabaseLocation());
		return !FileUtilities.checkPermissions(databaseDirectory);
	}

}
