/*
 * Errors when FileHelper.contains, given the project root first, does not report the project
 * location as inside that root.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.ite.common.util.file.FileHelper;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

final class ProjectLocationIsNotWithinProjectRootValidator extends ErrorValidator
  implements Validator.WithConfiguration
{
  public boolean isError() {
    return !FileHelper.contains( configuration.getProjectRoot(), configuration.getProjectLocation() );
  }
}
