package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

import java.io.File;

/**
 * Checks that the configuration file does exist. In addition, this validation
 * is only applied when a configuration file is set in the first place.
 */
final class ConfigurationFileDoesNotExistValidator extends ErrorValidator implements Validator.WithConfiguration {
	/**
	 * An empty configuration file setting means none is set, so there is nothing to check.
	 */
	@Override
	public boolean isError() {
		final String configurationFile = this.configuration.getConfigurationFile();
		if (configurationFile.isEmpty()) {
			return false;
		}
		return !(new File(configurationFile).isFile());
	}
}
