/*
 * Reports an error when FileUtilities.existsVolume finds no existing volume for the configured
 * backup location.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

import java.io.File;

/**
 * Backup location has to be on an existing volume.
 */
public class BackupLocationIsNotWithinExistingVolumeValidator extends ErrorValidator
        implements Validator.WithConfiguration {
    @Override
    public boolean isError() {
        // The path is wrapped as a File without first checking that it exists.
        final File directory = new File(this.configuration.getBackupLocation());
        return !FileUtilities.existsVolume(directory);
    }
}
