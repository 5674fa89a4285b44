/*
 * Errors only on an empty configured name; a name of blanks such as " " is not empty and passes.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

final class NameIsMissingValidator extends ErrorValidator
  implements Validator.WithConfiguration
{
  public boolean isError() {
    return configuration.getName().isEmpty();
  }
}
