/*
 * Reports an error when a source root is enabled but its configured path is empty.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

final class SourceRootIsMissingValidator extends ErrorValidator implements Validator.WithConfiguration {

   @Override
   public boolean isError() {
      if (!configuration.isSourceRootEnabled()) {
         return false;
      }
      return configuration.getSourceRoot().isEmpty();
   }

}
