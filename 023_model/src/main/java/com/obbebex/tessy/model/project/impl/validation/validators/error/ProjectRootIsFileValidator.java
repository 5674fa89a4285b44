/*
 * Reports an error when the configured project root names an existing regular file rather than a
 * directory.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

import java.io.File;

final class ProjectRootIsFileValidator extends ErrorValidator implements Validator.WithConfiguration {

   @Override
   public boolean isError() {
      return new File(configuration.getProjectRoot()).isFile();
   }

}
