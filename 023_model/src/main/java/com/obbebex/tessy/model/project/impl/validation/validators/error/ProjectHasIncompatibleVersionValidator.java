/*
 * Errors when ProjectVersion.isSupported rejects the project version read from the descriptor
 * rather than from the configuration.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.tessy.model.project.api.ProjectVersion;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

final class ProjectHasIncompatibleVersionValidator extends ErrorValidator
  implements Validator.WithDescriptor
{
  public boolean isError() {
    return !ProjectVersion.isSupported( descriptor.getProjectVersion() );
  }
}
