package com.obbebex.tessy.model.project.impl.validation.validators.noop;

import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

/**
 * Base for per-action checks that decide whether an action would change anything.
 */
public abstract class NoopValidator extends Validator {

   /**
    * Check if there is effectively a change.
    * 
    * @return <code>true</code> if there is no effective change
    */
   public abstract boolean isNoop();

}
