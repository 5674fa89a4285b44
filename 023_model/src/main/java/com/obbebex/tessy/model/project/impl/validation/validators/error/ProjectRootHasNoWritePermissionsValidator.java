/*
 * Reports an error when FileUtilities.checkPermissions rejects the configured project root
 * directory, so a failed permission check becomes a true error result.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

import java.io.File;

final class ProjectRootHasNoWritePermissionsValidator extends ErrorValidator
      implements Validator.WithConfiguration {

   @Override
   public boolean isError() {
      File projectRootDirectory = new File(configuration.getProjectRoot());
      return !FileUtilities.checkPermissions(projectRootDirectory);
   }

}
