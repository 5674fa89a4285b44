/*
 * Flags a project file that exists as a regular file but fails FileUtilities.canWrite on its
 * absolute path; a missing path or a directory yields false.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

import java.io.File;

public class ProjectFileHasNoWritePermissionsValidator extends ErrorValidator
  implements Validator.WithConfiguration
{
  public boolean isError() {
    File projectFile = new File( configuration.getProjectFilePath() );
    return projectFile.isFile() && !FileUtilities.canWrite( projectFile.getAbsolutePath() );
  }
}
