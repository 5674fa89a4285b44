/*
 * Draws a statement as a filled rectangle over the symbol bounds. When C1 display is on,
 * sub-flowable statements are filled green or red according to coverage and all others light gray;
 * with C1 off, every statement is light gray. Calls get two inner vertical lines, selection draws
 * a thick outline, and sub-flowable statements get a cross.
 */
package com.obbebex.tessy.coverageviewer.chartlayout.symbols;

import com.obbebex.tessy.coverageviewer.misc.SysWrap;

import java.awt.Dimension;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

/**
 * StatementSymbol.
 */
public class StatementSymbol extends SymbolElement {
  /**
   * Set only at construction; it marks the symbol as a call, which is drawn with double side
   * lines.
   */
  private boolean isCall;
  private boolean showC1 = true;

  public StatementSymbol() {
    super(null);
  }

  public StatementSymbol(String label) {
    this(label, false);
  }

  public StatementSymbol(String label, boolean isCall) {
    super(label);
    this.isCall = isCall;
  }

  @Override
  protected void layoutSymbol() {
  }

  /**
   * Method setPosition.
   * 
   * @param x int
   * @param y int
   */
  public void setPosition(int x, int y) {
    super.setPosition(x, y);
  }

  /**
   * Method renderSymbol.
   * 
   * @param renderer GC
   */
  protected void renderSymbol(GC renderer) {
    Dimension symbolDimension = getBounds();

    // Saved before full opacity is forced for a selected symbol and restored at the end, so the
    // shared GC keeps its alpha for later drawing.
    int alpha = renderer.getAlpha();
    if (this.isSelected()) {
      renderer.setAlpha(255);
    }
    if (!showC1) {
      renderer.setBackground(SysWrap.LIGHT_GRAY);
    } else {
      if (isSubFlowable) {
        if (isCovered()) {
          renderer.setBackground(SysWrap.GREEN);
        } else {
          renderer.setBackground(SysWrap.RED);
        }
      } else {
        renderer.setBackground(SysWrap.LIGHT_GRAY);
      }
    }
    renderer.fillRectangle(0, 0, symbolDimension.width, symbolDimension.height);
    renderer.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));

    if (isCall) {
      // The lines sit 10 pixels inside each side; for a width of 100 they are at x 10 and x 90.
      int offset = 10;
      // Draw double-line
      renderer.drawLine(offset, 0, offset, symbolDimension.height);
      renderer.drawLine(symbolDimension.width - offset, 0, symbolDimension.width - offset, symbolDimension.height);
    }
    if (isSelected()) {
      renderer.setLineWidth(5);
      renderer.setForeground(SysWrap.SELECTION_BACKGROUND);
    } else {
      renderer.setLineWidth(1);
      renderer.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
    }

    renderer.drawRectangle(0, 0, symbolDimension.width, symbolDimension.height);

    renderer.setLineWidth(1);

    // Draw subflowable symbol
    if (this.isSubFlowable) {
      drawCross(renderer);
    }
    renderer.setAlpha(alpha);
  }

  public void setShowC1(boolean showC1) {
    this.showC1 = showC1;
  }

}
