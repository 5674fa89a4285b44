/*
 * Reports an error when any other project's configuration has a database location that
 * FileHelper.equals considers the same as this one.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.ite.common.util.file.FileHelper;
import com.obbebex.tessy.model.project.api.ProjectConfiguration;
import com.obbebex.tessy.model.project.api.ProjectDescriptor;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

/**
 * Database location has to be different for each project.
 */
final class DatabaseLocationIsDuplicateValidator extends ErrorValidator implements Validator.WithConfiguration {

	@Override
	public boolean isError() {
		// Projects that keep their database in the user profile are exempt.
		if (this.configuration.isDatabaseInUserProfile()) {
			return false;
		}
		// otherProjects excludes the validated descriptor, so a project cannot match itself. The
		// other projects' user-profile flag is not consulted.
		for (final ProjectDescriptor otherProject : this.otherProjects) {
			final ProjectConfiguration otherConfiguration = this.service.getConfiguration(otherProject);
			if (FileHelper.equals(this.configuration.getDatabaseLocation(), otherConfiguration.getDatabaseLocation())) {
				return true;
			}
		}
		return false;
	}

}
