/*
 * Errors while service.isOpen reports the described project as open.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

final class ProjectMustBeClosedValidator extends ErrorValidator {
  public boolean isError() {
    return service.isOpen( descriptor );
  }
}
