/*
 * Call-trace entry that holds only a function name and a call count; it has no function object,
 * reports id 0 and always reports state OK.
 */
package com.obbebex.tessy.sce.impl;

import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.tdb.api.TDBCalltraceEntry;

public class ScenarioCalltraceEntry implements TDBCalltraceEntry
{
  private String fName;
  private int fCount;

  public ScenarioCalltraceEntry(String functionName, int actualCallCount)
  {
    fName = functionName;
    fCount = actualCallCount;
  }

  @Override
  public int getCount()
  {
    return fCount;
  }

  public IDBFunction getFunction()
  {
    return null;
  }

  @Override
  public int getFunctionId()
  {
    return 0;
  }

  public String getFunctionName()
  {
    return fName;
  }

  public State getState()
  {
    return State.OK;
  }

  public void setCount(int count)
  {
    fCount = count;
  }

  /**
   * Copies name and count into a new entry, so a later setCount on either one leaves the other
   * unchanged.
   */
  @Override
  public TDBCalltraceEntry clone()
  {
    return new ScenarioCalltraceEntry(fName, fCount);
  }

}
