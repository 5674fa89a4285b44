/*
 * Resolves the configured database location to its directory through
 * ProjectFiles.getIteDatabaseDirectory. It reports an error when the service's local controller
 * access judges that directory's database version incompatible.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.tessy.model.project.api.ProjectFiles;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

import java.io.File;

final class ProjectHasIncompatibleDatabaseValidator extends ErrorValidator
  implements Validator.WithConfiguration
{
  public boolean isError() {
    File databaseLocation = new File( configuration.getDatabaseLocation() );
    File iteProjectLocation = ProjectFiles.getIteDatabaseDirectory( databaseLocation );
    return service.getLocalControllerAccess().isDatabaseVersionIncompatible( iteProjectLocation );
  }
}
