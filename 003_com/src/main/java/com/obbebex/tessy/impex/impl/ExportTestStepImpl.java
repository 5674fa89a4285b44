/*
 * Builds an export view of one test step by walking a test object's input and output trees with a
 * collecting visitor, which lists each interface object that is not an array element and records
 * its current value. Outputs are limited to objects passed OUT or INOUT. compareTo then checks the
 * actual values of expected-data objects against another step. A second constructor reuses the
 * same lists for a different test step and starts from a copy of the values.
 */
package com.obbebex.tessy.impex.impl;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.impex.api.ExportTestStep;
import com.obbebex.tessy.impex.api.ImpExTestStep;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBNodeVisitor;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExportTestStepImpl extends ImpExTestStepImpl implements ExportTestStep {

  ExportTestStepImpl(TDBTestobject tdb_testobject,TestStep ite_teststep) {
    super(ite_teststep);
    
    fInputs = new ArrayList<TDBInterfaceObject>();
    fOutputs = new ArrayList<TDBInterfaceObject>();
    // The map must exist before the visitors run, because the collector writes values straight
    // into this outer-class field.
    fValues = new HashMap<TDBInterfaceObject, TDBValue>();

    TDBNodeVisitor visitor = new TDBObjectCollector(fInputs, true);
    for (TDBObject i : tdb_testobject.getInputs()) {
      i.accept(visitor);
    }

    visitor = new TDBObjectCollector(fOutputs, false);
    for (TDBObject i : tdb_testobject.getOutputs()) {
      i.accept(visitor);
    }
  }

  /**
   * Shares the input and output lists of the given step rather than copying them; fValues is a
   * copy of the given step's values.
   */
  ExportTestStepImpl(ExportTestStep export_teststep, TestStep ite_teststep) {
    super(ite_teststep);
    fInputs = export_teststep.getInputs();
    fOutputs = export_teststep.getOutputs();
    // The map is new, so adding or removing entries leaves the source step alone, but the TDBValue
    // objects in it are the same instances.
    fValues = new HashMap<TDBInterfaceObject, TDBValue>(export_teststep.getValues());
  }

  // ********************************************************************************
  // interface ImpExTestStep
  // ********************************************************************************

  @Override
  public int compareTo(ImpExTestStep other) {
    // Returns 1 as soon as one expected-data key has a different actual string, and 0 otherwise;
    // it never returns a negative number, so it acts as a difference test rather than an ordering.
    Map<TDBInterfaceObject, TDBValue> other_values = other.getValues();
    for (Map.Entry<TDBInterfaceObject, TDBValue> i : fValues.entrySet()) {
      TDBInterfaceObject key = i.getKey();
      if (DataType.Expected == key.getDataType()) {
        TDBValue this_value = i.getValue();
        // The other step needs a value for each such key, because that value is dereferenced on
        // the next line.
        TDBValue other_value = other_values.get(key);
        if (!this_value.getValue(DataType.Actual).equals(other_value.getValue(DataType.Actual))) {
          return 1;
        }
      }
    }
    return 0;
  }

  private class TDBObjectCollector implements TDBNodeVisitor {
    
    public TDBObjectCollector(List<TDBInterfaceObject> object_list, boolean is_input) {
      fObjectList = object_list;
      fIsInput = is_input;
    }

    @Override
    public boolean visit(TDBObject object) {
      if (object instanceof TDBInterfaceObject && !(object instanceof TDBArrayElement)) {
        TDBInterfaceObject tdb_interface_object = (TDBInterfaceObject) object;
        if (!fIsInput) {
          IFPass passing = tdb_interface_object.getInterfaceObject().getPassing();
          // Returning false here keeps the object out of both the list and the value map.
          if (IFPass.OUT != passing && IFPass.INOUT != passing) {
            return false;
          }
        }
        TDBValue tdb_value = tdb_interface_object.getValue();
        fObjectList.add(tdb_interface_object);
        // Objects without a value are still listed, so the lists can hold objects that have no
        // entry in fValues.
        if (tdb_value != null) {
          fValues.put(tdb_interface_object,tdb_value);
        }
      }
      return true;
    }
    
    private List<TDBInterfaceObject> fObjectList;
    private boolean fIsInput;
  }
}
