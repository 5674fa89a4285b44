/*
 * Toggling the template flag always counts as an effective change.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.noop;

final class ToggleTemplateValidator extends NoopValidator {

   @Override
   public boolean isNoop() {
      return false;
   }

}
