/*
 * Deleting is a no-op when the descriptor is not in the known projects collection.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.noop;

import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

final class DeleteValidator extends NoopValidator implements Validator.WithDescriptor {

   @Override
   public boolean isNoop() {
      return !projects.contains(descriptor);
   }

}
