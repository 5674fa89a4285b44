/*
 * Acts as a statement symbol that reports a 0x0 size and does no layout or drawing, so it takes up
 * no visible space.
 */
package com.obbebex.tessy.coverageviewer.chartlayout.symbols;

import java.awt.Dimension;

import org.eclipse.swt.graphics.GC;

public class DummyCaseSymbol extends StatementSymbol {

  @Override
  protected void layoutSymbol() {
  }

  public Dimension getBounds() {
    return new Dimension(0, 0);
  }

  @Override
  protected void renderSymbol(GC renderer) {
  }

}
