package com.obbebex.tessy.model.project.impl.validation.validators.error;

/**
 * Checks that the configuration file is not part of the test area. For details
 * what the test area is refer to {@link PathIsWithinTestAreaValidator}.
 */
final class ConfigurationFileIsWithinTestAreaValidator extends PathIsWithinTestAreaValidator {

	/**
	 * Supplies the configuration file as the path checked against the test area.
	 */
	@Override
	protected String getPath() {
		return this.configuration.getConfigurationFile();
	}

}
