/*
 * Base for validators whose isError returns true when their check fails.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

public abstract class ErrorValidator extends Validator {

	public abstract boolean isError();

}
