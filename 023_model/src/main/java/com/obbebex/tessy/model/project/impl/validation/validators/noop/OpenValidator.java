/*
 * Opening is a no-op when the service reports that the descriptor is already open.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.noop;

import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

final class OpenValidator extends NoopValidator implements Validator.WithDescriptor {

   @Override
   public boolean isNoop() {
      return service.isOpen(descriptor);
   }

}
