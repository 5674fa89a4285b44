/*
 * Reports an error when the global test area from FileUtilities fails checkPermissions; this check
 * does not read the project configuration.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.library.file.FileUtilities;

import java.io.File;

final class TestAreaHasNoWritePermissionsValidator extends ErrorValidator {

   @Override
   public boolean isError() {
      File testArea = new File(FileUtilities.getTestArea());
      return !FileUtilities.checkPermissions(testArea);
   }

}
