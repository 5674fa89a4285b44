/*
 * An import test step whose value map starts in one of three ways: empty, copied from given
 * values, or seeded with only the expected each-cycle values of a previous step.
 * fIgnoreAbsCycleValues is true only for the copying constructor, which ImportTestCaseImpl uses
 * for filler steps and duplicated steps.
 */
package com.obbebex.tessy.impex.impl;

import com.obbebex.tessy.impex.api.ImportTDBValue;
import com.obbebex.tessy.impex.api.ImportTestStep;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;

import java.util.HashMap;
import java.util.Map;

public class ImportTestStepImpl extends ImpExTestStepImpl implements ImportTestStep {

  ImportTestStepImpl(TestStep teststep) {
    super(teststep);
    fIgnoreAbsCycleValues = false;
    fValues = new HashMap<TDBInterfaceObject, TDBValue>();
  }

  ImportTestStepImpl(TestStep teststep, Map<TDBInterfaceObject, TDBValue> values) {
    super(teststep);
    fIgnoreAbsCycleValues = true;
    fValues = new HashMap<TDBInterfaceObject, TDBValue>();
    
    // A null map gives an empty step.
    if (values != null)
    {
      for(Map.Entry<TDBInterfaceObject, TDBValue> i : values.entrySet()) {
        TDBInterfaceObject key = i.getKey();
        TDBValue value = i.getValue();
        
        // clone advanced stub values
        if (key.getInterfaceObject().isAdvancedStubVariable()) {
          // Values of advanced stub variables must be ImportTDBValue instances here; those with a
          // call vector are cloned so that each step owns its vector, and the others stay shared
          // with the source.
          ImportTDBValue import_tdb_value = (ImportTDBValue)i.getValue();
          if (import_tdb_value.getInputVector() != null) {
            import_tdb_value = (ImportTDBValue)import_tdb_value.clone();
            value = import_tdb_value;
          }
        }
        fValues.put(key, value);
      }
    }
  }

  ImportTestStepImpl(TestStep teststep, ImportTestStep import_teststep) {
    // This sets fIgnoreAbsCycleValues to false and creates the empty map before anything is
    // copied.
    this(teststep);
    if (import_teststep == null) {
      return;
    }

    // copy expected each cycle values only
    for (Map.Entry<TDBInterfaceObject, TDBValue> i : import_teststep.getValues().entrySet()) {
      TDBInterfaceObject tdb_object = i.getKey();
      // Every value of the previous step is cast, not just the copied ones, so all of them must be
      // ImportTDBValue instances.
      ImportTDBValue     tdb_value  = (ImportTDBValue)i.getValue();
      if (DataType.Expected == tdb_object.getDataType()) {
        if (tdb_value.isEachCyleValue()) {
          // The clone keeps only the each-cycle entries of the vector; for example, the vector
          // "1,2" with only call 2 marked each-cycle becomes "*,2".
          fValues.put(tdb_object, tdb_value.clone());
        }
      }
    }
  }
  
  // ********************************************************************************
  // interface ImportTestStep
  // ********************************************************************************

  @Override
  public boolean getIgnoreAbsCycleValues() {
    return fIgnoreAbsCycleValues;
  }
  
  // ********************************************************************************
  // member
  // ********************************************************************************
  
  private boolean                   fIgnoreAbsCycleValues;  // true if absCycleValues should be ignored
}
