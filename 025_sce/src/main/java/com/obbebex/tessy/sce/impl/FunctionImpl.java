package com.obbebex.tessy.sce.impl;

import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.Parameter;
import com.obbebex.tessy.sce.api.ReturnValue;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.api.StubCode;
import com.obbebex.tessy.sce.api.TimeStep;
import com.obbebex.tessy.sce.api.TimeStepChildElement;
import com.obbebex.tessy.sce.controller.ScenarioFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Scenario element describing a function of the interface database, with its parameters, return
 * value and optional stub code.
 */
public class FunctionImpl extends ScenarioElementImpl implements Function
{
  private boolean stubUse;
  private IDBFunction idbFunction;
  /**
   * Holds the function id
   */
  private long id;
  /**
   * Indicates whether this function is called by another function
   */
  private boolean calledFunction;
  /**
   * Holds the name of the function
   */
  private String name;
  /**
   * List containing the functions parameters
   */
  private List<Parameter> parameterList;
  /**
   * A ReturnValue object
   */
  private ReturnValue returnValue;
  /**
   * A StubCode object
   */
  private StubCodeImpl stubCode;
  private boolean workTask;
  /**
   * Constructs a new FunctionImpl object
   * 
   * @param idbFunction
   *            The interface database function
   * @param id
   *            unique id of function
   * @param calledFunction
   *            Indicates whether the function is called by another function
   * @param name
   *            The name of the function
   * @param parameterList
   *            List of parameters owned by this function
   * @param returnValue
   *            The return value of this function
   */
  public FunctionImpl(IDBFunction idbFunction, long id, boolean calledFunction,
      String name, List<Parameter> parameterList, ReturnValue returnValue)
  {
    super(id);
    // Stub use starts enabled for every new function.
    this.stubUse = true;
    this.idbFunction = idbFunction;
    this.id = id;
    this.calledFunction = calledFunction;
    this.name = name;
    this.parameterList = parameterList;
    this.returnValue = returnValue;
    this.stubCode = null;
    workTask = false;
  }
  /**
   * Gets the function attribute of the Function object
   * 
   * @return The function value
   */
  public IDBFunction getIdbFunction()
  {
    return idbFunction;
  }
  //---------------------------------------------------------------
  // Interface Function
  //---------------------------------------------------------------
  /**
   * Gets the parameters attribute of the FunctionImpl object
   * 
   * @return The parameters value
   */
  public List<Parameter> getParameters()
  {
    return parameterList;
  }
  /**
   * Gets the returnValue attribute of the FunctionImpl object
   * 
   * @return The returnValue value
   */
  public ReturnValue getReturnValue()
  {
    return returnValue;
  }
  /**
   * Gets the name attribute of the Function object
   * 
   * @return The name value
   */
  public String getName()
  {
    return name;
  }
  /**
   * Gets the declaration attribute of the Function object
   * 
   * @return The declaration value
   */
  public String getDeclaration()
  {
    // Delegates to the interface database function, so a function built with a null idbFunction
    // throws here.
    return idbFunction.getDeclaration();
  }
  /**
   * Gets the id attribute of the Function object
   * 
   * @return the id of the function
   */
  @Override
  public long getId()
  {
    return id;
  }
  /**
   * Gets the calledFunction attribute of the Function object
   * 
   * @return The calledFunction value
   */
  public boolean isCalledFunction()
  {
    return calledFunction;
  }

  public boolean isWorkTask()
  {
    return workTask;
  }
  public void setWorkTask(boolean wt)
  {
    workTask = wt;
  }
  /**
   * Creates a StubCode object and sets its code to code
   * 
   * @param code
   *            The new stubCode value
   * @return The new stubCode value
   */
  public StubCodeImpl setStubCode(String code)
  {
    // The stub code object is created lazily once and reused, so later calls only replace its
    // code.
    if (stubCode == null)
    {
      stubCode = new StubCodeImpl(this);
    }

    stubCode.setCode(code);
    return stubCode;
  }
  /**
   * Gets the stubCode attribute of the FunctionImpl object
   * 
   * @return The stubCode value
   */
  public StubCode getStubCode()
  {
    return stubCode;
  }

  public boolean isReadOnly()
  {
    return false;
  }
  //---------------------------------------------------------------
  // Interface ScenarioElement
  //---------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  public boolean isValid()
  {
    // A bare function is never valid by itself; only the elements created from it are judged.
    return false;
  }

  @Override
  public void toXML(XmlWriter writer, int flags) throws IOException
  {
    // not used ;)
  }

  /**
   * @see com.obbebex.tessy.sce.api.ScenarioElement#clone()
   */
  @Override
  public FunctionImpl clone()
  {
    // The clone gets fresh parameter and return value objects carrying the same values, so editing
    // the clone leaves this one untouched. Stub code, stub use and the work task flag are not
    // copied.
    FunctionImpl result = new FunctionImpl(idbFunction, getId(),
        isCalledFunction(), getName(), null, null);
    if (parameterList != null)
    {
      result.parameterList = new ArrayList<Parameter>();
      for (Parameter p : parameterList)
      {
        // Each copy keeps the same interface object and gets only the value copied.
        Parameter new_p = new ParameterImpl(p.getIfObject());
        new_p.setValue(p.getValue());
        result.parameterList.add(new_p);
      }
    }

    if (returnValue != null)
    {
      ReturnValue new_return = new ReturnValueImpl(returnValue.getIfObject());
      new_return.setValue(returnValue.getValue());
      result.returnValue = new_return;  
    }
    
    return result;
  }
  @Override
  public boolean equals(Object obj)
  {
    boolean result;
    
    if (obj instanceof FunctionImpl)
    {
      // Equality rests only on the id; hashCode is not overridden here, so hashed collections
      // depend on the inherited hash.
      if (getId() == ((FunctionImpl)obj).getId())
      {
        result = true;
      }
      else
      {
        result = false;
      }
    }
    else
    {
      result = false;
    }
    
    return result;
  }
  @Override
  public void setUseStub(boolean stub)
  {
    stubUse = stub;
  }
  @Override
  public boolean useStub()
  {
    return stubUse;
  }
  @Override
  public Object copy(TessyTreeItem parent, IServletProgress progress)
  {
    // Both arguments are required even though progress is not used afterwards.
    if (parent == null || progress == null)
    {
      throw new NullPointerException();
    }
    TimeStep timeStep = null;
    TimeStepChildElement targetPosition = null;
    // Pasting onto an EOF time step is refused; pasting onto a child element inserts at that
    // element's position.
    if(parent instanceof TimeStep && (((TimeStep)parent).getType() != TimeStep.TimeStepType.EOF) )
    {
      timeStep = (TimeStep)parent;
    }
    else if(parent instanceof TimeStepChildElement)
    {
      timeStep = ((TimeStepChildElement)parent).getTimeStep();
      targetPosition = (TimeStepChildElement)parent;
    }
    if (timeStep == null)
    {
      // Reached for any other parent type as well as an EOF time step.
      throw new NullPointerException("timeStep");
    }
    Scenario scenario = timeStep.getScenario();

    return ScenarioFactory.createTimeStepChildElement(scenario, this, timeStep, targetPosition);
    
  }

}
