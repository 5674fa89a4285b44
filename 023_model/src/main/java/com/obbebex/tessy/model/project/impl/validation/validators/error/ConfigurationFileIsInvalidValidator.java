package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Checks that the specified configuration file contains a configuration element
 * with a version. In addition, this validation is only applied when a
 * configuration file is set in the first place.
 */
final class ConfigurationFileIsInvalidValidator extends ErrorValidator implements Validator.WithConfiguration {
	/**
	 * Scans only up to the first line starting with "<configuration"; that line decides alone
	 * whether "version" appears on it. A missing element or any read failure counts as an error.
	 */
	@Override
	public boolean isError() {
		final String configurationFile = this.configuration.getConfigurationFile();
		if (configurationFile.isEmpty()) {
			return false;
		}

		final File file = new File(configurationFile);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("<configuration")) {
					if (line.indexOf("version") == -1) {
						return true;
					}
					return false;
				}
			}
		} catch (final Exception exception) {
			// Any exception, including a missing or unreadable file, is reported as an error
			// rather than thrown.
			return true;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (final IOException exception) {
					// NOP
				}
			}
		}
		// Reached when no configuration element was found.
		return true;
	}

}
