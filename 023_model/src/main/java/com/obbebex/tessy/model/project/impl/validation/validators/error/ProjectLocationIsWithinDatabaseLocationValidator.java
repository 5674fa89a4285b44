/*
 * Errors when FileHelper.contains, given the database location first, reports the project location
 * as inside it.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.ite.common.util.file.FileHelper;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

final class ProjectLocationIsWithinDatabaseLocationValidator extends ErrorValidator
  implements Validator.WithConfiguration
{
  public boolean isError() {
    return FileHelper.contains( configuration.getDatabaseLocation(), configuration.getProjectLocation() );
  }
}
