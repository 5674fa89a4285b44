package com.obbebex.tessy.idb.api.plots;

/**
 * The wording is the label shown for each mode.
 */
public enum PlotMode {
  /** Complete test suite */
  TC_PLOT("Test Case Plot"),
  /** Selected test step */
  TS_PLOT("Test Step Plot"),
  /** All selected arrays */
  ARRAY_PLOT("Array Plot");

  private String wording;

  private PlotMode(String w) {
    wording = w;
  }

  public String getWording() {
    return wording;
  }
}
