/*
 * Reports an error when the configured configuration file resolves to a location under the
 * installation path. An empty setting skips the check.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

import java.io.File;
import java.io.IOException;

/**
 * Checks that the configuration file is located in the installation path.
 */
final class ConfigurationFileIsWithinInstallPathValidator extends ErrorValidator implements Validator.WithConfiguration {
	@Override
	public boolean isError() {
		final String configurationFile = this.configuration.getConfigurationFile();
		if (configurationFile.isEmpty()) {
			return false;
		}
		final File file = new File(configurationFile);
		try {
			// Both paths are made canonical so relative segments cannot hide containment. The test
			// is a plain string prefix, so "/opt/app2/x" also matches an install path of
			// "/opt/app".
			final String installPath = new File(FileUtilities.getInstallPath()).getCanonicalPath();
			final String filePath = file.getCanonicalPath();
			return filePath.startsWith(installPath);
		} catch (IOException exception) {
			// An I/O failure while resolving the paths is raised as an unchecked exception instead
			// of being returned as a result.
			throw new RuntimeException("Failed to validate configuration file", exception);
		}
	}
}
