/*
 * Treats closing as a no-op only when the service has no open project.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.noop;

final class CloseValidator extends NoopValidator {

   @Override
   public boolean isNoop() {
      if (service.getOpenProject() == null) {
         return true;
      }
      return false;
   }

}
