package com.zalnezo.tpt.testdata.io;

import java.io.IOException;

/**
 * Defines an exceptions that are thrown when loading or importing a
 * file that contains errors.<BR>
 * All instances of this exception contain a detail message
 * and the original exception that cause the error.
 *
 */
public class InvalidFormatException extends IOException
{
  /**
   * initializes the detail message and the causing exception
   * @param message the detail message 
   * @param exception the cause of the error
   */
  public InvalidFormatException(final String message, final Exception exception)
  {
    // The cause is set through initCause rather than a constructor argument; initCause may be
    // called only once, so subclasses must not set a cause again.
    super(message);
    super.initCause(exception);
  }
}
