/*
 * Supplies the configured project root as the path for the inherited test-area check.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

final class ProjectRootIsWithinTestAreaValidator extends PathIsWithinTestAreaValidator {

   @Override
   protected String getPath() {
      return configuration.getProjectRoot();
   }

}
