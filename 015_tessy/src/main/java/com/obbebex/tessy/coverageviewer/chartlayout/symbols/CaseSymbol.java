package com.obbebex.tessy.coverageviewer.chartlayout.symbols;

import com.obbebex.tessy.coverageviewer.misc.SysWrap;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import org.eclipse.swt.graphics.GC;

/**
 * CaseSymbol
 */
public class CaseSymbol extends SymbolElement {

  @Override
  protected void layoutSymbol() {
  }

  @Override
  protected void renderSymbol(GC renderer) {
    Dimension symbolDimension = getBounds();

    // The outline runs from the top middle to the right corner to the bottom middle; for a 40x20
    // box the points are (19,0), (40,10), (19,20).
    int[] caseShape = new int[] { symbolDimension.width / 2 - 1, 0, // Start at top
        symbolDimension.width, symbolDimension.height / 2, // then to the right
        symbolDimension.width / 2 - 1, symbolDimension.height // then down
    };

    renderer.setBackground(SysWrap.LIGHT_GRAY);
    renderer.fillPolygon(caseShape);

    // When selected, the outline is drawn four pixels wide in the selection colour.
    if (!isSelected()) {
      renderer.setForeground(SysWrap.BLACK);
    } else {
      renderer.setForeground(SysWrap.SELECTION_BACKGROUND);
      renderer.setLineWidth(4);
    }

    renderer.drawPolygon(caseShape);
    // Reset the line width so the wide selection stroke does not carry over into later drawing on
    // the shared GC.
    renderer.setLineWidth(1);
  }

  @Override
  public Dimension getMinimumBounds() {
    return new Dimension(40, 20);
  }

  /**
   * Returns true, if the given point is inside the bounding rectangle of this symbol.
   * 
   * @param point point to check, not null.
   * @return true if this symbol contains a specific point.
   */
  public boolean contains(java.awt.Point point) {
    Dimension symbolDimension = new Dimension(getBounds());
    Point coord = getPosition();
    // The hit test uses the full bounding rectangle at the symbol position, not the triangle, so
    // clicks near the left edge also count.
    Rectangle containingRectangle = new Rectangle(coord, symbolDimension);
    if (containingRectangle.contains(point)) {
      return true;
    }
    return false;
  }

}
