/*
 * Errors only when the project location names an existing regular file; a directory or a path that
 * does not exist yields false.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

import java.io.File;

final class ProjectLocationIsFileValidator extends ErrorValidator
  implements Validator.WithConfiguration
{
  public boolean isError() {
    File projectDirectory = new File( configuration.getProjectLocation() );
    return projectDirectory.isFile();
  }
}
