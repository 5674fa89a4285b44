/*
 * Supplies the source root path to the inherited test-area check.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

final class SourceRootIsWithinTestAreaValidator extends PathIsWithinTestAreaValidator {

   @Override
   protected String getPath() {
      if (!configuration.isSourceRootEnabled()) {
         // A disabled source root is passed on as an empty path.
         return "";
      }
      return configuration.getSourceRoot();
   }

}
