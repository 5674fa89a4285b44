/*
 * Draws a label as a light gray box whose left side is notched inward to a point at mid-height.
 * Layout moves the label and both junctions right to 120% of their x positions, and selection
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

public class LabelSymbol extends SymbolElement {

  public LabelSymbol(String label) {
    super(label);
  }

  @Override
  protected void layoutSymbol() {

    LabelElement labelELement = getLabel();
    Point labelPos = labelELement.getPosition();
    // Scales x away from the left edge; a label at x 50 moves to 60, and the junctions are scaled
    // the same way so they stay aligned with it.
    labelPos.x = Math.round(labelPos.x * 1.2f);
    labelELement.setPosition(labelPos);
    SymbolJunction jt = getTopJunction();
    Point junctionCoord = jt.getPosition();
    junctionCoord.x = Math.round(junctionCoord.x * 1.2f);
    jt.setPosition(junctionCoord);
    SymbolJunction jb = getBottomJunction();
    junctionCoord = jb.getPosition();
    junctionCoord.x = Math.round(junctionCoord.x * 1.2f);
    jb.setPosition(junctionCoord);
  }

  @Override
  protected void renderSymbol(GC renderer) {
    Dimension symbolDimension = getBounds();
    int smallerX = Math.round(symbolDimension.width * 0.15f);
    int halfH = Math.round(symbolDimension.height * 0.5f);

    int[] xpoints = new int[] { smallerX, // Start at top
        0, // then to the right
        symbolDimension.width, symbolDimension.width, // then down
        0 };
    int[] ypoints = new int[] { halfH, 0, // then down
        0, symbolDimension.height, symbolDimension.height };
    // The notch point sits at 15% of the width; for a 100x40 symbol the corners are (15,20),
    // (0,0), (100,0), (100,40) and (0,40).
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
