package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

/**
 * Checks that path to configuration file is valid. However, the validator does
 * not care about the configuration file exists.
 */
final class ConfigurationFileIsInvalidPathValidator extends ErrorValidator implements Validator.WithConfiguration {

    /**
     * Empty means no configuration file is set and is not an error; existence is left to another
     * validator.
     */
    @Override
    public boolean isError() {
        final String configurationFile = this.configuration.getConfigurationFile();
        if (configurationFile.isEmpty()) {
            return false;
        }
        return !(FileUtilities.isValidFilePath(configurationFile) && FileUtilities.checkPath(configurationFile) == null);
    }

}
