/*
 * Draws a goto as a light gray box whose right side narrows to a point, with the label inside.
 * Layout shifts the label and both junctions left to 85% of their x positions, and selection
 * thickens the outline in the selection colour.
 */
package com.obbebex.tessy.coverageviewer.chartlayout.symbols;

import com.obbebex.tessy.coverageviewer.misc.Helper;
import com.obbebex.tessy.coverageviewer.misc.SysWrap;

import java.awt.Dimension;
import java.awt.Point;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

/**
 * GotoSymbol
 */
public class GotoSymbol extends SymbolElement {

  public GotoSymbol(String label) {
    super(label);
  }

  protected void layoutSymbol() {
    LabelElement labelELement = getLabel();
    Point labelPos = labelELement.getPosition();
    // Scales x towards the left edge; a label at x 50 moves to 43, since Math.round(42.5) rounds
    // up.
    labelPos.x = Math.round(labelPos.x * 0.85f);
    labelELement.setPosition(labelPos);
    SymbolJunction jt = getTopJunction();
    Point junctionCoord = jt.getPosition();
    junctionCoord.x = Math.round(junctionCoord.x * 0.85f);
    jt.setPosition(junctionCoord);
    SymbolJunction jb = getBottomJunction();
    junctionCoord = jb.getPosition();
    junctionCoord.x = Math.round(junctionCoord.x * 0.85f);
    jb.setPosition(junctionCoord);
  }

  protected void renderSymbol(GC renderer) {
    Dimension symbolDimension = getBounds();
    int smallerX = Math.round(symbolDimension.width * 0.85f);
    int halfH = Math.round(symbolDimension.height * 0.5f);

    int[] xpoints = new int[] { 0, // Start at top
        smallerX, // then to the right
        symbolDimension.width, smallerX, // then down
        0 };
    int[] ypoints = new int[] { 0, 0, halfH, // then down
        symbolDimension.height, symbolDimension.height };
    // There are five corners: the box runs to 85% of the width and the tip sits at mid-height on
    // the right edge; for a 100x40 symbol they are (0,0), (85,0), (100,20), (85,40) and (0,40).
    int[] polygonShape = Helper.zipIntArrays(xpoints, ypoints);

    renderer.setBackground(SysWrap.LIGHT_GRAY);
    renderer.fillPolygon(polygonShape);

    renderer.setForeground(SysWrap.BLACK);
    if (isSelected()) {
      renderer.setLineWidth(5);
      renderer.setForeground(SysWrap.SELECTION_BACKGROUND);
    } else {
      renderer.setLineWidth(1);
      renderer.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
    }
    renderer.drawPolygon(polygonShape);
    renderer.setLineWidth(1);
  }
}
