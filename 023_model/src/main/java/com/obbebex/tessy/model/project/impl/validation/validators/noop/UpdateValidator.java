/*
 * Updating is a no-op when the new configuration equals the one the service holds for the
 * descriptor.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.noop;

import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

final class UpdateValidator extends NoopValidator
      implements Validator.WithDescriptor, Validator.WithConfiguration {

   @Override
   public boolean isNoop() {
      return configuration.equals(service.getConfiguration(descriptor));
   }

}
