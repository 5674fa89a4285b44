/*
 * Selecting is a no-op when the descriptor is the same instance as the service's selected project.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.noop;

final class SelectValidator extends NoopValidator {

   @Override
   public boolean isNoop() {
      if (descriptor == service.getSelectedProject()) {
         return true;
      }
      return false;
   }

}
