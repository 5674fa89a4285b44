/*
 * Errors when FileUtilities.isValidFilePath rejects the project location, or, once that passes,
 * when FileUtilities.checkPath returns anything non-null.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

final class ProjectLocationIsInvalidPathValidator extends ErrorValidator
  implements Validator.WithConfiguration
{
  public boolean isError() {
    String projectLocation = configuration.getProjectLocation();
    return    !FileUtilities.isValidFilePath( projectLocation )
           || ( FileUtilities.checkPath( projectLocation ) != null );
  }
}
