/*
 * Draws a decision as a diamond that fills the symbol bounds, with the label centred inside. In C2
 * mode the fill is green or red according to the coverage flag given at construction, except for
 * switch decisions, which stay gray as they do outside C2 mode. If-decisions get a black arrowhead
 * on the left edge, and selection draws a thick outline and highlights the label.
 */
package com.obbebex.tessy.coverageviewer.chartlayout.symbols;

import com.obbebex.tessy.coverageviewer.misc.Helper;
import com.obbebex.tessy.coverageviewer.misc.SysWrap;

import java.awt.Dimension;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

/**
 * DecisionSymbol.
 */
public class DecisionSymbol extends SymbolElement {

  private Color coveredcolor = SysWrap.GREEN;

  private Color notCoveredcolor = SysWrap.RED;

  private boolean isCovered = false;

  private boolean isSwitch = false;

  private boolean isIf = false;

  public DecisionSymbol() {
    this(null);
    // The no-argument form marks the symbol as a switch, so its coverage fill is never shown.
    this.isSwitch = true;
  }

  public DecisionSymbol(boolean isCovered) {
    this(null);
    this.isCovered = isCovered;
  }

  public DecisionSymbol(String label) {
    super(label);
  }

  public DecisionSymbol(String label, boolean isCovered) {
    this(isCovered);
  }

  public DecisionSymbol(String label, boolean isIf, boolean isCovered) {
    this(null);
    this.isCovered = isCovered;
    this.isIf = isIf;

  }

  protected void layoutSymbol() {

    LabelElement labelElement = getLabel();
    if (labelElement != null) {
      // Calculate relative position of Label
      Dimension symbolDim = getBounds();
      Dimension labelDim = labelElement.getBounds();
      // Centres the label: for an 80x40 symbol and a 30x12 label, the label goes to (25,14); the
      // int cast truncates the float division.
      labelElement.setPosition((int) ((symbolDim.width - labelDim.width) / 2f), (int) ((symbolDim.height - labelDim.height) / 2f));
      setBounds(symbolDim);
    }
    applyDefaultJunctionLayout();
  }

  public void renderSymbol(GC renderer) {
    Dimension symbolDimension = getBounds();
    // compute the diamond
    int[] xpoints = new int[] { 0, symbolDimension.width / 2, // then to the right
        symbolDimension.width, symbolDimension.width / 2, // then to the right
    };

    int[] ypoints = new int[] { symbolDimension.height / 2, // start left
        0, // top
        symbolDimension.height / 2, // right
        symbolDimension.height // bottom
    };
    int[] decisionShape = Helper.zipIntArrays(xpoints, ypoints);
    // Show C2 coverage if needed
    if (SysWrap.getC2Mode()) {
      if (!isSwitch) {
        if (isCovered) {
          // Covered
          renderer.setBackground(this.coveredcolor);
        } else {
          // not covered
          renderer.setBackground(this.notCoveredcolor);
        }
      } else {
        renderer.setBackground(SysWrap.GRAY);
      }
    } else {
      renderer.setBackground(SysWrap.GRAY);
    }
    // Alpha is saved after the fill colour is chosen and restored as the last step, so forcing
    // full opacity for a selected symbol does not affect later drawing.
    int alpha = renderer.getAlpha();
    if (this.isSelected()) {
      renderer.setAlpha(255);
    }
    // filled diamond shape
    renderer.fillPolygon(decisionShape);

    if (isSelected()) {
      renderer.setLineWidth(5);
      renderer.setForeground(SysWrap.SELECTION_BACKGROUND);
    } else {
      renderer.setLineWidth(1);
      renderer.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
    }
    renderer.drawPolygon(decisionShape);
    renderer.setLineWidth(1);

    if (isIf) {
      renderer.setBackground(SysWrap.BLACK);
      // The arrowhead runs from the middle of the left edge to two points at 30% of the width,
      // with fixed y values of 7 and 28; for an 80x40 symbol these are (0,20), (24,7) and (24,28).
      int[] arrowShape = new int[] { 0, // start left
          symbolDimension.height / 2, // center
          Math.round(symbolDimension.width * 0.3f), 7, // top
          Math.round(symbolDimension.width * 0.3f), 28 // bottom
      };
      renderer.setForeground(SysWrap.BLACK);

      renderer.fillPolygon(arrowShape);
    }
    // Draw subflowable symbol
    if (this.isSubFlowable) {
      drawCross(renderer);
    }
    renderer.setAlpha(alpha);
  }

  public void setSelected(boolean selected) {
    super.setSelected(selected);
    // Keeps the label's highlight in step with the selection state.
    getLabel().setHighlighted(selected);
  }

  public void dispose() {
    super.dispose();
  }

  public boolean isCovered() {
    return isCovered;
  }

}
