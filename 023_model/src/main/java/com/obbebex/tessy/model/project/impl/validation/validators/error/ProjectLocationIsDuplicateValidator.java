/*
 * Reports a clash when the configured project location matches, by FileHelper.equals, the project
 * location of any project in otherProjects, each fetched through service.getConfiguration.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.ite.common.util.file.FileHelper;
import com.obbebex.tessy.model.project.api.ProjectConfiguration;
import com.obbebex.tessy.model.project.api.ProjectDescriptor;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

final class ProjectLocationIsDuplicateValidator extends ErrorValidator
  implements Validator.WithConfiguration
{
  public boolean isError() {
    for( ProjectDescriptor otherProject : otherProjects ) {
      ProjectConfiguration otherConfiguration = service.getConfiguration( otherProject );
      // FileHelper.equals rather than String.equals decides what counts as the same path here.
      if( FileHelper.equals( configuration.getProjectLocation(),
                             otherConfiguration.getProjectLocation() ) )
      {
        return true;
      }
    }
    return false;
  }
}
