package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

/**
 * Checks that the path to the database location is valid. In addition, this
 * validator checks nothing, when the database does get created in the user
 * profile.
 */
final class DatabaseLocationIsInvalidPathValidator extends ErrorValidator implements Validator.WithConfiguration {

	/**
	 * Skipped for user-profile databases; otherwise valid only when both path checks pass.
	 */
	@Override
	public boolean isError() {
		if (this.configuration.isDatabaseInUserProfile()) {
			return false;
		}
		final String databaseLocation = this.configuration.getDatabaseLocation();
		return !(FileUtilities.isValidFilePath(databaseLocation) && FileUtilities.checkPath(databaseLocation) == null);
	}

}
