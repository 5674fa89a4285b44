package com.obbebex.tessy.model.project.impl.validation.validators.error;

/**
 * Checks that the database location is not part of the test area. For details
 * what the test area is refer to {@link PathIsWithinTestAreaValidator}.
 */
final class DatabaseLocationIsWithinTestAreaValidator extends PathIsWithinTestAreaValidator {

	/**
	 * Supplies the database location as the path checked against the test area.
	 */
	@Override
	protected String getPath() {
		return this.configuration.getDatabaseLocation();
	}

}
