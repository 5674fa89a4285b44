/*
 * Shared test-area check: subclasses supply the path through getPath, and the final isError
 * applies one rule to all of them.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.ite.common.util.file.FileHelper;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;

public abstract class PathIsWithinTestAreaValidator extends ErrorValidator
  implements Validator.WithConfiguration
{

  public final boolean isError() {
    boolean result = false;
    String path = getPath();
    if( !path.isEmpty() ) {
      String testArea = FileUtilities.getTestArea();
      result = FileHelper.equals( testArea, path ) || FileHelper.contains( testArea, path );
    }
    return result;
  }

  /**
   * Return the path to test. An empty string skips the check and yields false, and a path equal to
   * or inside FileUtilities.getTestArea() yields true.
   */
  protected abstract String getPath();

}
