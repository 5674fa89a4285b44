/*
 * Reports an error when a source root is enabled and its configured path is not an existing
 * directory.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

import java.io.File;

final class SourceRootDoesNotExistValidator extends ErrorValidator implements Validator.WithConfiguration {

   @Override
   public boolean isError() {
      if (!configuration.isSourceRootEnabled()) {
         return false;
      }
      // The result is true both for a missing path and for a path that is a regular file.
      return !new File(configuration.getSourceRoot()).isDirectory();
   }

}
