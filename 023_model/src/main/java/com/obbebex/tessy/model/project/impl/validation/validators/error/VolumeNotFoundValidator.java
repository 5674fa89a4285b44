/*
 * Reports an error when no existing volume holds the descriptor's stored location.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

import java.io.File;

public class VolumeNotFoundValidator extends ErrorValidator implements Validator.WithDescriptor {

   @Override
   public boolean isError() {
      File directory = new File(descriptor.getLocation());
      return !FileUtilities.existsVolume(directory);
   }

}
