/*
 * Reports an error when an enabled, non-empty source root fails the FileUtilities path checks.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

final class SourceRootIsInvalidPathValidator extends ErrorValidator implements Validator.WithConfiguration {

   @Override
   public boolean isError() {
      if (!configuration.isSourceRootEnabled()) {
         return false;
      }
      String sourceRoot = configuration.getSourceRoot();
      // An empty source root is not reported here, so a blank field never counts as an invalid
      // path.
      if (sourceRoot.isEmpty()) {
         return false;
      }

      if (FileUtilities.isValidFilePath(sourceRoot)) {
         // A valid path gives no error only when checkPath also returns null.
         if (FileUtilities.checkPath(sourceRoot) == null) {
            return false;
         }
      }
      return true;
   }

}
