package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.ite.common.util.file.FileHelper;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

/**
 * Checks that the database location is within the project root. In addition,
 * this validator checks nothing, when the database does get created in the
 * user profile.
 */
final class DatabaseLocationIsNotWithinProjectRootValidator extends ErrorValidator implements Validator.WithConfiguration {

	/**
	 * Skipped for user-profile databases, whose location is not chosen under the project root.
	 */
	@Override
	public boolean isError() {
		if (this.configuration.isDatabaseInUserProfile()) {
			return false;
		}

		return !FileHelper.contains(this.configuration.getProjectRoot(), this.configuration.getDatabaseLocation());
	}

}
