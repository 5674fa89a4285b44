/*
 * Reports a name clash when the configured name equals, ignoring case, the configured name of any
 * project in otherProjects, each fetched through service.getConfiguration. For example, "Demo" and
 * "demo" clash, and an empty otherProjects gives false.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.tessy.model.project.api.ProjectConfiguration;
import com.obbebex.tessy.model.project.api.ProjectDescriptor;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

final class NameIsDuplicateValidator extends ErrorValidator
  implements Validator.WithConfiguration
{
  public boolean isError() {
    for( ProjectDescriptor otherProject : otherProjects ) {
      ProjectConfiguration otherConfiguration = service.getConfiguration( otherProject );
      if( configuration.getName().equalsIgnoreCase( otherConfiguration.getName() ) ) {
        return true;
      }
    }
    return false;
  }
}
