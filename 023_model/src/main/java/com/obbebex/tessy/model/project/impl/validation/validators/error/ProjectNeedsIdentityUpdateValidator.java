/*
 * Reports an error when the descriptor's recorded location differs from the configured project
 * location, as compared by FileHelper.equals.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.ite.common.util.file.FileHelper;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

final class ProjectNeedsIdentityUpdateValidator extends ErrorValidator
      implements Validator.WithDescriptor, Validator.WithConfiguration {

   @Override
   public boolean isError() {
      String expectedLocation = descriptor.getLocation();
      // A descriptor with no recorded location never counts as mismatched, so this case yields no
      // error.
      if (expectedLocation.isEmpty()) {
         return false;
      }
      return !FileHelper.equals(expectedLocation, configuration.getProjectLocation());
   }

}
