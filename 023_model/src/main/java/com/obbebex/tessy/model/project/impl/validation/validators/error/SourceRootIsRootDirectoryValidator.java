/*
 * Reports an error when an enabled source root has no parent path.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

import java.io.File;

final class SourceRootIsRootDirectoryValidator extends ErrorValidator implements Validator.WithConfiguration {

   @Override
   public boolean isError() {
      if (!configuration.isSourceRootEnabled()) {
         return false;
      }
      // For example "/" or a bare name such as "src" has a null parent, so either one is reported.
      if (new File(configuration.getSourceRoot()).getParentFile() == null) {
         return true;
      }
      return false;
   }

}
