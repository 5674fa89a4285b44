package com.obbebex.tessy.model.project.impl.validation.validators.error;

/**
 * Checks that the backup location is not part of the test area.
 * For details what the test area is refer to {@link PathIsWithinTestAreaValidator}.
 */
final class BackupLocationIsWithinTestAreaValidator extends PathIsWithinTestAreaValidator {

    /**
     * Supplies the backup location as the path the base class tests against the test area.
     */
    @Override
    protected String getPath() {
        return this.configuration.getBackupLocation();
    }

}
