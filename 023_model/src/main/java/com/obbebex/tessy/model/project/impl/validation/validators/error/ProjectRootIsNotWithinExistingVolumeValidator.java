/*
 * Reports an error when FileUtilities.existsVolume finds no existing volume for the configured
 * project root, for example a drive that is not present.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

import java.io.File;

public class ProjectRootIsNotWithinExistingVolumeValidator extends ErrorValidator implements Validator.WithConfiguration {

   @Override
   public boolean isError() {
      File directory = new File(configuration.getProjectRoot());
      return !FileUtilities.existsVolume(directory);
   }

}
