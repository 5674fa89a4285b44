/*
 * Reports an error when the local controller says the database directory derived from the
 * configured database location needs an update; it depends on the inherited configuration and
 * service being set first.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.tessy.model.project.api.ProjectFiles;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

import java.io.File;

final class ProjectNeedsDatabaseUpdateValidator extends ErrorValidator implements Validator.WithConfiguration {

   @Override
   public boolean isError() {
      File databaseLocation = new File(configuration.getDatabaseLocation());
      // The check runs on the directory derived from the database location, not on the raw
      // configured path.
      File iteProjectLocation = ProjectFiles.getIteDatabaseDirectory(databaseLocation);
      return service.getLocalControllerAccess().isDatabaseUpdateRequired(iteProjectLocation);
   }

}
