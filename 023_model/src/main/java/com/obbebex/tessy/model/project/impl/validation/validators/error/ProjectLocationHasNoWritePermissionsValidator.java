/*
 * Errors when FileUtilities.checkPermissions fails for the configured project location. Unlike the
 * project-file check, no existence test comes first, so the helper's result alone decides.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

import java.io.File;

final class ProjectLocationHasNoWritePermissionsValidator extends ErrorValidator
  implements Validator.WithConfiguration
{
  public boolean isError() {
    File projectDirectory = new File( configuration.getProjectLocation() );
    return !FileUtilities.checkPermissions( projectDirectory );
  }
}
