/*
 * Reports an error for the configured project root unless it passes both FileUtilities path
 * checks.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

final class ProjectRootIsInvalidPathValidator extends ErrorValidator implements Validator.WithConfiguration {

   @Override
   public boolean isError() {
      String projectRoot = configuration.getProjectRoot();
      if (FileUtilities.isValidFilePath(projectRoot)) {
         // A non-null result from checkPath is treated as a problem, as is a path that fails
         // isValidFilePath.
         if (FileUtilities.checkPath(projectRoot) == null) {
            return false;
         }
      }
      return true;
   }

}
