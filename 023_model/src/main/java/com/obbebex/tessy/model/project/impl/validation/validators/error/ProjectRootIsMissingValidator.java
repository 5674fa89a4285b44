/*
 * Reports an error only when the configured project root is an empty string.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

final class ProjectRootIsMissingValidator extends ErrorValidator implements Validator.WithConfiguration {

   @Override
   public boolean isError() {
      return configuration.getProjectRoot().isEmpty();
   }

}
