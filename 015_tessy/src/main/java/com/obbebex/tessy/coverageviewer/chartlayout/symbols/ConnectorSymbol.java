/*
 * Draws a fixed 6x6 solid black dot used as a connecting point in the chart; layout always resets
 * its size to that minimum before the junctions are placed.
 */
package com.obbebex.tessy.coverageviewer.chartlayout.symbols;

import com.obbebex.tessy.coverageviewer.misc.SysWrap;

import java.awt.Dimension;

import org.eclipse.swt.graphics.GC;

/**
 * ConnectorSymbol.
 */
public class ConnectorSymbol extends SymbolElement {
  private static final int DEFAULT_WIDTH = 6;
  private static final int DEFAULT_HEIGHT = 6;

  public Dimension getMinimumBounds() {
    return new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT);
  }

  protected void layoutSymbol() {
    // Any size assigned earlier is discarded here, so the dot stays 6x6 whatever the chart set
    // before layout.
    this.setBounds(getMinimumBounds());
    applyDefaultJunctionLayout();
  }

  protected void renderSymbol(GC renderer) {
    Dimension symbolDimension = getBounds();
    renderer.setForeground(SysWrap.BLACK);
    renderer.setBackground(SysWrap.BLACK);
    renderer.fillOval(0, 0, symbolDimension.width, symbolDimension.height);

    renderer.drawOval(0, 0, symbolDimension.width, symbolDimension.height);

  }

  public void dispose() {
  }

}
