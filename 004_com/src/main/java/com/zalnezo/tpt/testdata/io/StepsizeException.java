package com.zalnezo.tpt.testdata.io;

import java.io.IOException;

/**
 * Defines an exception that is thrown if the stepsize of an
 * importet record is not constant.
 *
 */
public class StepsizeException extends IOException
{
  /**
   * initializes the exceptions message
   */
  public StepsizeException()
  {
    // The message text is fixed and carries no detail on where the step size changed.
    super("Die Zeitst\u00fctzpunkte sind nicht konstant. \n" +
    		" Import abgebrochen!");
  }
}
