/*
 * Feeds the configured project location into the shared test-area check.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

final class ProjectLocationIsWithinTestAreaValidator extends PathIsWithinTestAreaValidator {

  protected String getPath() {
    return configuration.getProjectLocation();
  }

}
