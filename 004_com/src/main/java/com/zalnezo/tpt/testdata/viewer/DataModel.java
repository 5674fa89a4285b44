package com.zalnezo.tpt.testdata.viewer;

import com.zalnezo.tpt.testdata.Chunk;
import com.zalnezo.tpt.testdata.SamplePoint;
import com.zalnezo.tpt.testdata.SignalEvent;
import com.zalnezo.tpt.testdata.SignalListener;
import com.zalnezo.tpt.testdata.TimedVariable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Model for a set of test data {@link TimedVariable}s.
 */
public class DataModel {

  private Map<String, TimedVariable> variables = new HashMap<String, TimedVariable>();
  private Vector<Listener> listeners = new Vector<Listener>();

  private SignalListener signalListener = new SignalListener() {

    public void reactToChange(SignalEvent e) {
      fireVariablesContentsChanged();
    }

  };

  /**
   * Adds a {@link TimedVariable} to the model. If this very variable is already registered under
   * its name, the call will be ignored; another variable with the same name is replaced.
   */
  public void addVariable(TimedVariable var) {
    // Checks identity (==), not equals. Re-adding the same instance is a no-op and avoids
    // registering signalListener twice.
    if (this.variables.containsKey(var.getName())
        && this.variables.get(var.getName()) == var) {
      return;
    }
    // A different variable under the same name replaces the old one, but the old one's listener is
    // not removed here.
    this.variables.put(var.getName(), var);
    var.addSignalListener(signalListener);
    fireVariablesSetChanged();
  }

  /**
   * Removes a {@link TimedVariable} from the model.
   */
  public void removeVariable(TimedVariable var) {
    // Removes by name, so whichever variable is stored under that name is removed, even if it is a
    // different instance.
    var = this.variables.remove(var.getName());
    if (var != null) {
      var.removeSignalListener(signalListener);
      fireVariablesSetChanged();
    }
  }

  public void removeAllVariables() {
    if (!this.variables.isEmpty()) {
      // Variables are cleared without removing signalListener from them.
      this.variables.clear();
      fireVariablesSetChanged();
    }
  }

  public Collection<TimedVariable> getVariables() {
    return Collections.unmodifiableCollection(this.variables.values());
  }

  public TimedVariable getVariable(String variableName) {
    return this.variables.get(variableName);
  }

  /**
   * Computes the minimum and maximum time point of all variables.
   * 
   * @return the interval defined by those two time points, guaranteed not null.
   */
  public Interval computeMaxTimeInterval() {
    double minTime = Double.POSITIVE_INFINITY;
    double maxTime = Double.NEGATIVE_INFINITY;
    for (TimedVariable var : getVariables()) {
      // Times are scaled by 1e-6, so an end time of 2500000 gives 2.5. This matches TimeScale.SEC.
      double varFrom = (double) var.getStartTime() * 1e-6;
      double varTo = (double) var.getEndTime() * 1e-6;
      minTime = Math.min(minTime, varFrom);
      maxTime = Math.max(maxTime, varTo);
    }
    // With no variables the result is [0, 1], so callers never get an infinite or empty range.
    if (minTime == Double.POSITIVE_INFINITY) {
      // No data -> minimum is 0.
      minTime = 0.0;
    }
    if (maxTime == Double.NEGATIVE_INFINITY) {
      // No data -> maximum is 1.
      maxTime = 1.0;
    }
    return new Interval(minTime, maxTime);
  }

  /**
   * Computes the minimum and maximum value of all variables.
   * 
   * @return the interval defined by those values, guaranteed not null.
   */
  public Interval computeMaxValueInterval() {
    double minValue = Double.POSITIVE_INFINITY;
    double maxValue = Double.NEGATIVE_INFINITY;
    for (TimedVariable var : getVariables()) {
      for (Chunk c : var.getChunks()) {
        SamplePoint sp = new SamplePoint(c);
        for (int i = 0; i < c.getSamplePointSize(); i++) {
          c.getSamplePoint(i, sp);
          double value = sp.getValue().toDouble();
            // NaN samples are skipped. If every sample is NaN, the fallback range [0, 1] is used.
            if (!Double.isNaN(value)) {
              minValue = Math.min(minValue, value);
              maxValue = Math.max(maxValue, value);
            }
          }
        }
      }
    if (minValue == Double.POSITIVE_INFINITY) {
      minValue = 0.0;
    }
    if (maxValue == Double.NEGATIVE_INFINITY) {
      // No data -> maximum is 1.
      maxValue = 1.0;
    }
    return new Interval(minValue, maxValue);
  }

  public void addListener(Listener l) {
    if (!this.listeners.contains(l)) {
      this.listeners.add(l);
    }
  }

  public void removeListener(Listener l) {
    if (this.listeners.contains(l)) {
      this.listeners.remove(l);
    }
  }

  /**
   * Notifies all listeners that the set of variables has changed.
   */
  private void fireVariablesSetChanged() {
    for (Listener l : this.listeners) {
      l.variablesSetChanged(this);
    }
  }

  /**
   * Notifies all listeners that the contents of a variable have changed.
   */
  protected void fireVariablesContentsChanged() {
    for (Listener l : this.listeners) {
      l.variablesContentsChanged(this);
    }
  }

  /**
   * Listener for {@link DataModel} changes.
   */
  public interface Listener {

    /** The variables set of this {@link DataModel} has changed. */
    public void variablesSetChanged(DataModel model);

    /** The contents of one of the variables of this {@link DataModel} has changed. */
    public void variablesContentsChanged(DataModel model);

  }

  /**
   * Constructs a unique variable name for the <code>model</code> from the <code>preferred</code>
   * name.
   * @param model a data model
   * @param preferred a name proposal
   * @return the preferred name if it is unique or a unique name which is based on the preferred
   *         name.
   */
  public static String makeUniqueName(DataModel model, String preferred) {
    String name = preferred;
    int counter = 0;
    while (model.getVariable(name) != null) {
      // Tries preferred_1, preferred_2 and so on, returning the first name not in use. For
      // example, "x" taken gives "x_1".
      name = preferred + "_" + ++counter;
    }
    return name;
  }

}
