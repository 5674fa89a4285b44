package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

import java.io.File;

/**
 * Checks that the path to the backup location points to a file.
 */
final class BackupLocationIsFileValidator extends ErrorValidator implements Validator.WithConfiguration {
	/**
	 * An existing regular file at the backup location is an error; a missing path is not.
	 */
	@Override
	public boolean isError() {
		return new File(this.configuration.getBackupLocation()).isFile();
	}
}
