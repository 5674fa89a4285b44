/*
 * Flags a descriptor whose identifier matches, case-sensitively, that of any descriptor in
 * otherProjects. An empty identifier returns false at once, so projects lacking one never clash.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.tessy.model.project.api.ProjectDescriptor;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

final class ProjectHasDuplicateIdentifierValidator extends ErrorValidator
  implements Validator.WithDescriptor
{
  public boolean isError() {
    String identifier = descriptor.getIdentifier();
    if( identifier.isEmpty() ) {
      return false;
    }
    for( ProjectDescriptor otherProject : otherProjects ) {
      if( identifier.equals( otherProject.getIdentifier() ) ) {
        return true;
      }
    }
    return false;
  }
}
