package com.zalnezo.tpt.testdata.viewer;

import com.zalnezo.tpt.testdata.TimedVariable;

import java.util.Vector;

/**
 * Selection model for variable and location selection in viewer.
 */
public class SelectionModel {

  /**
   * Callbacks run after the new value is stored and receive both the old and the new value.
   */
  public interface Listener {

    void selectedTimeChanged(SelectionModel model, double oldTime, double newTime);

    void selectedVariableChanged(SelectionModel model, TimedVariable oldVariable,
            TimedVariable newVariable);

  }

  /** Selected variable. */
  private TimedVariable selectedVariable;

  /** Selected time. */
  private double selectedTime;

  /** Registered listeners. */
  private Vector<Listener> listeners = new Vector<Listener>();

  /**
   * Returns the currently selected time.
   * @return the currently selected time
   */
  public double getSelectedTime() {
    return selectedTime;
  }

  /**
   * Set the currently selected time.
   * @param time
   *          the time to set
   */
  public void setSelectedTime(double time) {
    // Exact comparison, so only a different value notifies. NaN never equals itself, so setting
    // NaN notifies on every call.
    if (selectedTime != time) {
      double oldTime = selectedTime;
      selectedTime = time;
      // The field is updated before notifying, so a listener calling getSelectedTime sees the new
      // time.
      fireSelectedTimeChanged(oldTime, selectedTime);
    }
  }

  /**
   * Returns the currently selected {@link TimedVariable}.
   * @return currently selected signal or <code>null</code> if no signal is selected
   */
  public TimedVariable getSelectedVariable() {
    return selectedVariable;
  }

  /**
   * Set the currently selected {@link TimedVariable}.
   * @param variable
   *          signal to set or <code>null</code> to set no signal as selected
   */
  public void setSelectedVariable(TimedVariable variable) {
    // Reference comparison, not equals, so an equal but distinct variable counts as a change. Null
    // clears the selection.
    if (selectedVariable != variable) {
      TimedVariable oldSignal = selectedVariable;
      selectedVariable = variable;
      fireSelectedVariableChanged(oldSignal, selectedVariable);
    }
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  /**
   * Notifies all registered listeners about the new selected time.
   * @param oldTime
   *          old time
   * @param newTime
   *          new time
   */
  private void fireSelectedTimeChanged(double oldTime, double newTime) {
    for (Listener l : listeners) {
      l.selectedTimeChanged(this, oldTime, newTime);
    }
  }

  /**
   * Notifies all registered listeners about the new signal.
   * @param oldSignal
   *          old signal or <code>null</code> if no signal was selected
   * @param newSignal
   *          new signal or <code>null</code> if no signal is selected
   */
  private void fireSelectedVariableChanged(TimedVariable oldSignal, TimedVariable newSignal) {
    for (Listener l : listeners) {
      l.selectedVariableChanged(this, oldSignal, newSignal);
    }
  }

}
