/*
 * Reports an error when the configured project root has no parent path.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

import java.io.File;

final class ProjectRootIsRootDirectoryValidator extends ErrorValidator implements Validator.WithConfiguration {

   @Override
   public boolean isError() {
      // For example "/" and a bare relative name such as "project" both have a null parent, so
      // both give an error.
      if (new File(configuration.getProjectRoot()).getParentFile() == null) {
         return true;
      }
      return false;
   }

}
