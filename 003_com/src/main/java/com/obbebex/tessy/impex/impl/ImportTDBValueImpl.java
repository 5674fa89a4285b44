/*
 * Wraps a TDBValue and passes most value operations through to it, adding a vector of strings with
 * one entry per call. putValue stores a value for a 1-based call count and pads skipped calls with
 * "*". A separate map remembers which calls were set as each-cycle values. getInputVector and
 * getOutputVector both return the vector joined with commas, and clone rebuilds the vector so that
 * only each-cycle entries survive. The none and ignore values are created once and shared.
 */
package com.obbebex.tessy.impex.impl;

import com.obbebex.tessy.impex.api.ImportTDBValue;
import com.obbebex.tessy.tdb.api.TDBConverter;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBInterfaceObjectFactory;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tdb.database.TestDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportTDBValueImpl implements ImportTDBValue {

  ImportTDBValueImpl(TDBValue tdb_value, boolean abs_cycle) {
    fProxy = tdb_value;
    fAbsCyleValue = abs_cycle;
  }

  /**
   * Only clone uses this constructor. Each position becomes "*" unless the each-cycle map has an
   * entry for that call number; for example, values ["1","2","3"] with the map {2:"7"} become
   * ["*","7","*"]. The map is the same instance as in the source, so later each-cycle edits
   * through either value affect both.
   */
  private ImportTDBValueImpl(TDBValue tdb_value, boolean abs_cycle, List<String> values, Map<Integer, String> each_values) {
    fProxy = tdb_value;
    fAbsCyleValue = abs_cycle;

    fValues = new ArrayList<String> (values);
    fEachValues = each_values;
    
    if (fValues != null) {
      int size = fValues.size();
      fValues.clear();
      for (int i=0 ;i < size; ++i) {
        String value = "*";
        if (fEachValues != null)
        {
          // List positions start at 0 and call numbers start at 1, hence i+1.
          String each_value = fEachValues.get(i+1);
          if (each_value != null) {
            value = each_value;
          }
        }
        fValues.add(value);
      } 
    }
  }

  static TDBValue ignoreValue() {
    if (fIgnoreValue == null) {
      // Created on the first request and then returned as the same instance to every caller.
      fIgnoreValue = TDBInterfaceObjectFactory.createExpectedValue(TDBEvaluationMode.Ignore, "*none*");
    }
    return fIgnoreValue;
  }

  static TDBValue noneValue() {
    if (fNoneValue == null) {
      fNoneValue = TDBInterfaceObjectFactory.createInputValue("*none*");
    }
    return fNoneValue;
  }

  // ********************************************************************************
  // interface ImportTDBValue
  // ********************************************************************************

  @Override
  public TDBValue getIgnoreValue() {
    return ignoreValue();
  }

  @Override
  public TDBValue getNoneValue() {
    return noneValue();
  }

  @Override
  public boolean canModify() {
    return fProxy.canModify();
  }

  @Override
  public void clearActualValue() {
    fProxy.clearActualValue();
  }

  @Override
  public TDBEvaluationMode getEvaluationMode() {
    return fProxy.getEvaluationMode();
  }

  @Override
  public void setEvaluationMode(TDBEvaluationMode mode) {
    fProxy.setEvaluationMode(mode);
  }

  @Override
  public int getFlags() {
    return fProxy.getFlags();
  }

  @Override
  public long getTypeId() {
    return fProxy.getTypeId();
  }

  @Override
  public String getValue(DataType data_type) {
    return fProxy.getValue(data_type);
  }

  @Override
  public long getValueId() {
    return fProxy.getValueId();
  }

  @Override
  public boolean hasValue(DataType data_type) {
    return fProxy.hasValue(data_type);
  }

  @Override
  public void save(TestDatabase database, DataType data_type, long value_id, TDBObject tdb_object) {
    fProxy.save(database, data_type, value_id, tdb_object);
  }

  @Override
  public void setExpectedValue(String value) {
    fProxy.setExpectedValue(value);
  }

  @Override
  public void setFlags(int flags) {
    fProxy.setFlags(flags);
  }

  @Override
  public void setInputValue(String value) {
    fProxy.setInputValue(value);
  }

  @Override
  public boolean isAbsCycleValue() {
    return fAbsCyleValue;
  }

  @Override
  public boolean isEachCyleValue() {
    // Always the opposite of isAbsCycleValue, so each value is exactly one of the two kinds.
    return !fAbsCyleValue;
  }

  @Override
  public String toString() {
    return fProxy.toString();
  }

  @Override
  public Result getResult() {
    return fProxy.getResult();
  }

  @Override
  public void setResult(Result result) {
  }

  @Override
  public String getInputVector() {
    // null means no call vector was ever set; ImportTestStepImpl checks this to decide whether a
    // value must be cloned.
    if (fValues != null) {
      return getValue();
    }
    return null;
  }

  @Override
  public String getOutputVector() {
    if (fValues != null)
    {
      return getValue();
    }
    return null;
  }

  @Override
  public TDBValue getProxy() {
    return fProxy;
  }
  
  /**
   * Joins the vector with commas and no spaces; for example, ["a","*","b"] gives "a,*,b".
   */
  private String getValue() {
    if (fValues != null)
    {
      StringBuilder sb = new StringBuilder();
      for (String i : fValues) {
        if (sb.length() > 0) {
          sb.append(',');
        }
        sb.append(i);
      }
      return sb.toString();
    }
    return null;
  }

  public ImportTDBValue clone() {
    if (fValues  != null) {
      // Without a vector there is nothing step-specific to reset, so the same instance is shared.
      return new ImportTDBValueImpl(fProxy, fAbsCyleValue, fValues, fEachValues);
    }
    return this;
  }

  @Override
  public void setInputVectorValue(int callcount, String value) {
    putValue(callcount, value);
  }

  @Override
  public void setOutputVectorValue(int callcount, String value, boolean absCycle) {
    putValue(callcount, value);
    // An each-cycle value is recorded under its call count so that clone carries it forward; an
    // absolute value removes any earlier each-cycle entry for that call, so clone turns that
    // position back into "*".
    if (!absCycle) {
      if (fEachValues == null) {
        fEachValues = new HashMap<Integer, String> ();
      }
      fEachValues.put(callcount, value);
    } else {
      if (fEachValues != null) {
        fEachValues.remove(callcount);
      }
    }
  }

  private void putValue(int callcount, String value) {
    // Call counts start at 1; the assertion only runs when assertions are enabled, and otherwise a
    // count of 0 or below fails at the list removal.
    assert(callcount> 0);

    if (fValues == null) {
      fValues = new ArrayList<String>();
    }

    int index = callcount - 1;
    if (index == fValues.size()) {
      fValues.add(value);
    } else if (index > fValues.size()) {
      // pad missing calls with "*" up to the index
      for (int i = fValues.size(); i < index; ++i) {
        fValues.add("*");
      }
      fValues.add(value);
    } else {
      // For a call that already has an entry, the value is replaced in place and the list length
      // stays the same.
      fValues.remove(index);
      fValues.add(index, value);
    }
  }
  
  // ********************************************************************************
  // method
  // ********************************************************************************

  @Override
  public String getActualValue(TDBInterfaceObject tdbObject, TDBConverter tdbConverter) {
    return null;
  }

  @Override
  public String getExpectedValue(TDBInterfaceObject tdbObject, TDBConverter tdbConverter) {
    return null;
  }

  @Override
  public String getInputValue(TDBInterfaceObject tdbObject, TDBConverter tdbConverter) {
    return null;
  }

  public void copyActualToExpected() {
  }

  public void setActualValue(TDBInterfaceObject tdb_object, TDBConverter tdb_converter, String value) {
  }

  public boolean isIgnoreValue(TDBInterfaceObject tdb_object) {
    return false;
  }

  // ********************************************************************************
  // member
  // ********************************************************************************
  
  private TDBValue  fProxy;
  private boolean   fAbsCyleValue;
  private List<String> fValues;
  private Map<Integer, String> fEachValues;
  private static TDBValue fIgnoreValue;
  private static TDBValue fNoneValue;
  
  
}
