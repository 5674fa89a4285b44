package com.obbebex.tessy.sce.impl;

import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.sce.api.EvalMacro;
import com.obbebex.tessy.sce.api.Evaluable;
import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.FunctionCall;
import com.obbebex.tessy.sce.api.Parameter;
import com.obbebex.tessy.sce.api.ReturnValue;
import com.obbebex.tessy.sce.api.ScenarioElement;
import com.obbebex.tessy.sce.api.StubCode;
import com.obbebex.tessy.sce.api.TimeStep;
import com.obbebex.tessy.sce.api.Variable;
import com.obbebex.tessy.sce.controller.ScenarioFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Scenario element representing the expected call of a function within a time step.
 */
public class FunctionCallImpl extends TimeStepChildElementImpl implements FunctionCall, Evaluable
{
    /**
     * This attribute holds the timeframe of the call
     */
  private int timeFrame;

  /**
   * holds the number this function has to be called
   */
  private int callCount;

  /**
   * The function to be called
   */
  private FunctionImpl function;

  /**
   * the actual Call Count (how often was it really called)
   */
  private int actualCallCount;

  /**
   * Time at which the call was actually observed; -1 means no call has been recorded since
   * construction or the last clearActualData.
   */
  private int actualCallTime;

  /**
   * holds the evaluation result of this call
   */
  private Result passed;

  /**
   * holds the list of PropertyChangeListener
   */
  private List<PropertyChangeListener> listeners;
  /**
   * list of evalmacros
   */
  private ArrayList<EvalMacro> evalMacroList;

  /**
   * A PropertyChangeEvent will be fire if the timeframe changed
   */
  public static final String TIMEFRAMEEVENT = new String("timeFrame");

  public FunctionCallImpl(ScenarioElement se, FunctionImpl function)
  {
    // Dereferences function before anything else, so a null function fails here with a
    // NullPointerException.
    super(function.getId(), se);
    // The function is cloned so that parameter and return values edited on this call never change
    // the shared function passed in.
    this.function = function.clone();
    this.timeFrame = 0;
    this.actualCallTime = -1;
    listeners = new ArrayList<PropertyChangeListener>();
    this.passed = Result.NONE;
    this.callCount = 1;
    this.actualCallCount = 0;
    evalMacroList = null;
  }

  /**
   * Gets the name attribute of the FunctionCallImpl object
   * 
   * @return The name value
   */
  public String getName()
  {
    return function.getName();
  }

  /**
   * Gets the declaration attribute of the FunctionCall object
   * 
   * @return The declaration value
   */
  public String getDeclaration()
  {
    return function.getDeclaration();
  }

  /**
   * @see com.obbebex.tessy.sce.api.FunctionCall#getTimeFrame
   */
  public int getTimeFrame()
  {
    return this.timeFrame;
  }

  /**
   * @see com.obbebex.tessy.sce.api.FunctionCall#setTimeFrame
   */
  public void setTimeFrame(int timeFrame)
  {
    TimeStep ts = this.getTimeStep();
    // Dividing by the scenario base time step means a base step of zero throws ArithmeticException
    // here.
    int baseTimeStep = ts.getScenario().getTimeStep();
    int modulo = timeFrame % baseTimeStep;
    // round up to the next multiple of the scenario time step
    if (modulo != 0)
    {
      // Rounds up to the next multiple, e.g. with base step 10 a frame of 23 has modulo 3 and
      // becomes 30; negative inputs have a negative modulo and are not rounded up.
      timeFrame += (baseTimeStep - modulo);
    }
    // Listeners are notified only when the rounded value really differs from the stored one.
    if (this.timeFrame != timeFrame)
    {
      this.timeFrame = timeFrame;
      firePropertyChangeEvent();
    }
  }

  /**
   * Gets the callCount attribute of the FunctionCall object
   * 
   * @return The callCount value
   */
  public int getCallCount()
  {
    return this.callCount;
  }

  /**
   * Sets the callCount attribute of the FunctionCall object
   * 
   * @param callCount
   *            The new callCount value
   */
  public void setCallCount(int callCount)
  {
    // minimum: 0
    if (callCount < 0)
    {
      // Negative counts are silently ignored and the previous count is kept; zero is accepted.
      return;
    }

    this.callCount = callCount;
  }

  /**
   * Gets the actualCallCount attribute of the FunctionCall object
   * 
   * @return The actualCallCount value
   */
  public int getActualCallCount()
  {
    return this.actualCallCount;
  }

  /**
   * Sets the actualCallCount attribute of the FunctionCall object
   * 
   * @param actualCallCount
   *            The new actualCallCount value
   */
  public void setActualCallCount(int actualCallCount)
  {
    this.actualCallCount = actualCallCount;
  }
  public void increaseActualCallCount()
  {
    ++actualCallCount;
  }
  /**
   * Resets only the measured data; the expected time frame and call count are left as they are.
   */
  @Override
  public void clearActualData()
  {
    actualCallCount = 0;
    actualCallTime = -1;
    passed = Result.NONE;
    evalMacroList = null;
  }
  
  public void setActualCallTime(int time)
  {
    this.actualCallTime = time;
  }

  public int getActualCallTime()
  {
    return actualCallTime;
  }
  /**
   * Gets the parameters attribute of the FunctionCallImpl object
   * 
   * @return The parameters value
   */
  public List<Parameter> getParameters()
  {
    return function.getParameters();
  }

  /**
   * Gets the returnValue attribute of the FunctionCallImpl object
   * 
   * @return The returnValue value
   */
  public ReturnValue getReturnValue()
  {
    return function.getReturnValue();
  }

  /**
   * Gets the stubCode attribute of the FunctionCallImpl object
   * 
   * @return The stubCode value
   */
  public StubCode getStubCode()
  {
    return function.getStubCode();
  }

  /**
   * Gets the passed attribute of the FunctionCall object
   * 
   * @return The passed value
   */
  public Result getPassed()
  {
    return this.passed;
  }

  /**
   * Sets the passed attribute of the FunctionCall object
   * 
   * @param passed
   *            The new passed value
   */
  public void setPassed(Result passed)
  {
    // The result is also pushed to the owning time step, so this needs a time step and throws on a
    // call created without a parent, such as a clone.
    this.passed = passed;
    ((TimeStepImpl) getTimeStep()).setPassed(passed);
  }

  /**
   * Gets the function attribute of the FunctionCallImpl object
   * 
   * @return The function value
   */
  public Function getFunction()
  {
    return function;
  }

  // ---------------------------------------------------------------
  // Interface ScenarioElement
  // ---------------------------------------------------------------

  /**
   * @see com.obbebex.tessy.sce.api.ScenarioElement#isCalledFunction
   */
  public boolean isCalledFunction()
  {
    return true;
  }

  public boolean isWorkTask()
  {
    return false;
  }
  public void setWorkTask(boolean wt)
  {
    //do nothing
  }
  /**
   * @see com.obbebex.tessy.sce.api.ScenarioElement#isValid
   */
  public boolean isValid()
  {
    return true;
  }

  /**
   * @see com.obbebex.tessy.sce.api.ScenarioElement#toXML
   */
  public void toXML(XmlWriter writer, int flags)
      throws IOException
  {
    // The actual call time is not written here; the id, the frame, the counts, the result and the
    // values of the parameters and the return value are.
    String attributes[] =
    {
        XMLNames.ATTR_ID,
        new Long(getId()).toString(),
        XMLNames.ATTR_TIMEFRAME,
        new Integer(timeFrame).toString(),
        XMLNames.ATTR_CALLCOUNT,
        new Integer(callCount).toString(),
        XMLNames.ATTR_RESULT,
        getPassed().toString(),
        XMLNames.ATTR_ACTUAL,
        new Integer(getActualCallCount()).toString() };
    writer.startElement(XMLNames.ELEM_CALLEDFUNCTION, attributes);
    List<Variable> values = new ArrayList<Variable>();
    if (getParameters() != null)
      values.addAll(getParameters());
    if (getReturnValue() != null)
      values.add(getReturnValue());
    for (Variable value : values) {
      writer.startElement(value instanceof ReturnValue ? XMLNames.ELEM_RETURN : XMLNames.ELEM_PARAMETER, new String[] {
          XMLNames.ATTR_ID, Long.toString(value.getId()), XMLNames.ATTR_VALUE, ScenarioElementImpl.getString(value.getValue()) });
      writer.endElement();
    }
    ScenarioFactory.appendEvalMacroListToElement(writer, this.evalMacroList);
    writer.endElement();
  }

  public FunctionCall clone()
  {
    // The clone has no parent and copies only the expected data; the result, actual data,
    // listeners and eval macros start fresh.
    FunctionCallImpl clone = new FunctionCallImpl(null, function);

    clone.timeFrame = this.timeFrame;
    clone.callCount = this.callCount;

    return clone;
  }

  // ---------------------------------------------------------------
  // Interface PropertyChangeListener
  // ---------------------------------------------------------------

  /**
   * Adds the property change listener to its lists without constraint.
   * 
   * @param pcl
   *            The feature to be added to the PropertyChangeListener attribute
   */
  public void addPropertyChangeListener(PropertyChangeListener pcl)
  {
    if (!listeners.contains(pcl))
    {
      listeners.add(pcl);
    }
  }

  /**
   * Removes the property change listener from its lists without constraint.
   * 
   * @param pcl
   *            The listener to be removed
   */
  public void removePropertyChangeListener(PropertyChangeListener pcl)
  {
    if (listeners.contains(pcl))
    {
      listeners.remove(pcl);
    }
  }

  /**
   * Removes all property change listeners from its lists without constraint.
   */
  public void removeAllPropertyChangeListeners()
  {
    listeners.clear();
  }

  /**
   * fires a PropertyChangeEvent to all - if there are any - PropertyChangeListeners to signal a
   * change of the propertys of this class
   */
  public void firePropertyChangeEvent()
  {
    Iterator<PropertyChangeListener> it = this.listeners.iterator();
    while (it.hasNext())
    {
      PropertyChangeListener pcl = it.next();
      // The event carries null as the old value, so PropertyChangeEvent does not suppress it as
      // unchanged, and the new frame is boxed.
      PropertyChangeEvent evt = new PropertyChangeEvent(this,
          FunctionCallImpl.TIMEFRAMEEVENT, null, this.timeFrame);
      pcl.propertyChange(evt);
    }
  }

  //-------------------------------------------------------------------
  // Evaluable
  //-------------------------------------------------------------------
  /**
   * Gets the list of eval macros. Returns null if no macro has been added yet.
   * 
   * @return A list of all macro calls assigned to this element
   */
  public List<EvalMacro> getEvalMacroList()
  {
    return evalMacroList;
  }

  /**
   * Adds an eval macro to the element and adapt the result of the eval element. If the macro
   * property result is set to failed, the result of the element will be failed as well. If the
   * macro property result is set to successful, the result of the element will be set to successful
   * if it is not yet set to failed.
   * 
   * @param macro
   *            The macro that was executed for this element and returned a result
   */
  public void addEvalMacro(EvalMacro macro)
  {
    if (evalMacroList == null)
    {
      evalMacroList = new ArrayList<EvalMacro>();
    }
    evalMacroList.add(macro);
    // FAILED is sticky: once any macro fails, later successful macros cannot turn the result back
    // to PASSED.
    if (macro.getResult() == true)
    {
      if (passed != Result.FAILED)
      {
        setPassed(Result.PASSED);
      }
    }
    else
    {
      setPassed(Result.FAILED);
    }
  }
  public void setUseStub(boolean stub)
  {
    //not used here
  }
  public boolean useStub()
  {
    return false;
  }
  /**
   * Unlike FunctionImpl, a call never exposes its interface database function and always answers
   * null here.
   */
  @Override
  public IDBFunction getIdbFunction()
  {
    return null;
  }
}
