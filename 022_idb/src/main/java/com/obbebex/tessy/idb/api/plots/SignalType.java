/*
 * Each signal kind carries a distinct power-of-two bit, so a set of kinds packs into one int with
 * SetToInt and unpacks with IntToSet.
 */
package com.obbebex.tessy.idb.api.plots;

import java.util.HashSet;
import java.util.Set;

public enum SignalType{
  /** Actual input value. */
  Input(1),
  /** Test case step's lower bound. */
  Lower(2),
  /** Test case step's upper bound. */
  Upper(4),
  /** Expected value. */
  Expected(8),
  /** Actual value before substitution */
  Actual(16),
  /** pass-fail information */
  Failed(32);

  int value;

  private SignalType(int value) {
    this.value = value;
  }

  /**
   * ORs in the bit of each contained kind; an empty set gives 0, and {Input, Expected} gives 1|8 =
   * 9.
   */
  public static final int SetToInt(Set<SignalType> logType) {
    int value = 0;
    if (logType.contains(Input))
      value |= Input.value;
    if (logType.contains(Lower))
      value |= Lower.value;
    if (logType.contains(Upper))
      value |= Upper.value;
    if (logType.contains(Expected))
      value |= Expected.value;
    if (logType.contains(Actual))
      value |= Actual.value;
    if (logType.contains(Failed))
      value |= Failed.value;
    return value;
  }

  /**
   * Tests each bit in turn and returns a new HashSet; bits outside the six values, e.g. 64, are
   * ignored, so 73 gives {Input, Expected}.
   */
  public static final Set<SignalType> IntToSet(int value) {
    Set<SignalType> logType = new HashSet<SignalType>();
    if ((value & Input.value) != 0)
      logType.add(Input);
    if ((value & Lower.value) != 0)
      logType.add(Lower);
    if ((value & Upper.value) != 0)
      logType.add(Upper);
    if ((value & Expected.value) != 0)
      logType.add(Expected);
    if ((value & Actual.value) != 0)
      logType.add(Actual);
    if ((value & Failed.value) != 0)
      logType.add(Failed);
    return logType;
  }
}
