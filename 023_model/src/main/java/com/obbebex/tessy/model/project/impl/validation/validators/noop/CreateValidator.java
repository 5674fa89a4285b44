/*
 * A create always counts as an effective change.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.noop;

final class CreateValidator extends NoopValidator {

   @Override
   public boolean isNoop() {
      return false;
   }

}
