/*
 * Holds the base state of an imported or exported test step: the wrapped test step, a map from
 * interface objects to values, lazily created named dynamic objects, and input and output lists.
 * This constructor sets only the test step; subclasses assign the value map and the lists.
 * compareTo reports every pair as equal unless a subclass overrides it.
 */
package com.obbebex.tessy.impex.impl;

import com.obbebex.tessy.impex.api.ImpExTestStep;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.tdb.api.TDBDynamic;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImpExTestStepImpl extends ImpExTestItemImpl implements ImpExTestStep {

  ImpExTestStepImpl(TestStep ite_teststep) {
    fITETestStep = ite_teststep;
  }
  
  // ********************************************************************************
  // interface ImpExTestStep
  // ********************************************************************************

  @Override
  public TestStep getTestStep() {
    return fITETestStep;
  }

  @Override
  public Map<TDBInterfaceObject, TDBValue> getValues() {
    // Returns the live map, not a copy; ImportTestCaseImpl puts values into a step through this
    // map.
    return fValues;
  }

  @Override
  public TDBDynamic getDynamicObject(String name) {
    // The lookup does not create the map, so asking before any add returns null without
    // allocating.
    if (fDynamics == null) {
      return null;
    }
    return fDynamics.get(name);
  }

  @Override
  public void addDynamicObject(String name, TDBDynamic tdb_object) {
    if (fDynamics == null) {
      fDynamics = new HashMap<String, TDBDynamic>();
    }
    fDynamics.put(name,tdb_object);
  }

  @Override
  public Map<String,TDBDynamic> getDynamicObjects() {
    // Unlike the lookup, this creates the map on demand, so callers always get a map they can
    // fill, and the step sees their changes.
    if (fDynamics == null) {
      fDynamics = new HashMap<String, TDBDynamic>();
    }
    return fDynamics;
  } 
  
  @Override
  public List<TDBInterfaceObject> getInputs() {
    return fInputs;
  }

  @Override
  public List<TDBInterfaceObject> getOutputs() {
    return fOutputs;
  }

  @Override
  public int compareTo(ImpExTestStep o) {
    return 0;
  }
  
  // ********************************************************************************
  // member
  // ********************************************************************************
  
  protected TestStep fITETestStep;                        // ITE test step
  protected Map<TDBInterfaceObject, TDBValue> fValues;    // values
  protected Map<String, TDBDynamic> fDynamics;             // dynamics
  protected List<TDBInterfaceObject> fInputs;             // input objects
  protected List<TDBInterfaceObject> fOutputs;            // output objects
}
