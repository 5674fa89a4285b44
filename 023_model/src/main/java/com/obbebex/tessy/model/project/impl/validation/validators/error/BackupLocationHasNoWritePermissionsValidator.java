/*
 * Reports an error when FileUtilities.checkPermissions rejects the configured backup location.
 * WithConfiguration makes setup refuse to run without a configuration.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

import java.io.File;

/**
 * Checks that the backup location can be written to.
 */
final class BackupLocationHasNoWritePermissionsValidator extends ErrorValidator
		implements Validator.WithConfiguration {

	@Override
	public boolean isError() {
		final File backupDirectory = new File(this.configuration.getBackupLocation());
		return !FileUtilities.checkPermissions(backupDirectory);
	}

}
