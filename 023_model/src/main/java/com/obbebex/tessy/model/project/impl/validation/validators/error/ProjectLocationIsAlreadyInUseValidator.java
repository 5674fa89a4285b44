/*
 * Reports the project location as taken when it is an existing directory in which
 * ProjectFiles.findProjectFile finds an existing regular file.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.tessy.model.project.api.ProjectFiles;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

import java.io.File;

final class ProjectLocationIsAlreadyInUseValidator extends ErrorValidator
  implements Validator.WithConfiguration
{
  public boolean isError() {
    File projectDirectory = new File( configuration.getProjectLocation() );
    // A missing location or a plain file cannot be in use, so it yields false.
    if( !projectDirectory.isDirectory() ) {
      return false;
    }
    return ProjectFiles.findProjectFile( projectDirectory ).isFile();
  }
}
