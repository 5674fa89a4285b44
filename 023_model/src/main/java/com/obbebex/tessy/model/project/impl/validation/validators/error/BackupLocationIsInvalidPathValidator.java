/*
 * Flags the configured backup location as an error unless it passes both FileUtilities path
 * checks.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

/**
 * Checks that the path to the backup location is valid.
 */
final class BackupLocationIsInvalidPathValidator extends ErrorValidator implements Validator.WithConfiguration {

    @Override
    public boolean isError() {
        final String backupLocation = this.configuration.getBackupLocation();
        // A null result from checkPath counts as success, so any non-null result, or a failed
        // isValidFilePath, gives an error.
        return !(FileUtilities.isValidFilePath(backupLocation) && FileUtilities.checkPath(backupLocation) == null);
    }
}
