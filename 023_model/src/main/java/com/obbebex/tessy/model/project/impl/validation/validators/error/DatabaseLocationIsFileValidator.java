package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

import java.io.File;

/**
 * Checks that the path to the database location points to a folder.
 */
final class DatabaseLocationIsFileValidator extends ErrorValidator implements Validator.WithConfiguration {

	/**
	 * Only an existing regular file is an error; user-profile databases skip the check.
	 */
	@Override
	public boolean isError() {
		if (this.configuration.isDatabaseInUserProfile()) {
			return false;
		}
		return new File(this.configuration.getDatabaseLocation()).isFile();
	}

}
