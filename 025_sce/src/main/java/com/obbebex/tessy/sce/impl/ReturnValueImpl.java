/*
 * Return value variable whose display text can carry its evaluation mode as a prefix.
 */
package com.obbebex.tessy.sce.impl;

import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.sce.api.ReturnValue;

public class ReturnValueImpl extends VariableImpl implements ReturnValue
{
  EvalMode fEvalMode = EvalMode.Unknown;

  public ReturnValueImpl(IFObject ifObject)
  {
    super(ifObject);
  }
  public EvalMode getEvalMode()
  {
    return fEvalMode;
  }

  /**
   * Clears the cached display so the next getDisplay rebuilds it with the new mode.
   */
  public void setEvalMode(EvalMode mode)
  {
    fDisplay = null;
    fEvalMode = mode;
  }
  public String getDisplay()
  {
    if (fDisplay == null)
    {
      fDisplay = super.getDisplay();
      // An empty display or the Assignment mode gets no prefix.
      if (!fDisplay.isEmpty() && fEvalMode != EvalMode.Assignment)
      {
        fDisplay = fEvalMode.toString() + fDisplay; 
      }
    }
    return fDisplay;
  }
}
