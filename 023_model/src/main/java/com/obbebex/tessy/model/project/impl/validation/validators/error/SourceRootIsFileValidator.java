/*
 * Reports an error when a source root is enabled and its configured path is an existing regular
 * file.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

import java.io.File;

final class SourceRootIsFileValidator extends ErrorValidator implements Validator.WithConfiguration {

   @Override
   public boolean isError() {
      if (!configuration.isSourceRootEnabled()) {
         return false;
      }
      return new File(configuration.getSourceRoot()).isFile();
   }

}
