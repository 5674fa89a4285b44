package com.obbebex.tessy.model.project.impl.validation.validators.error;

/**
 * Default validator. This validator will always return false, which means, that
 * no error occurred during validation.
 */
final class DefaultValidator extends ErrorValidator {

	/**
	 * Fallback that never reports an error.
	 */
	@Override
	public boolean isError() {
		return false;
	}

}
