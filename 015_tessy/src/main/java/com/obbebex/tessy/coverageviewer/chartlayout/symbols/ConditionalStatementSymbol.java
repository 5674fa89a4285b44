package com.obbebex.tessy.coverageviewer.chartlayout.symbols;

import com.obbebex.tessy.coverageviewer.misc.Helper;
import com.obbebex.tessy.coverageviewer.misc.SysWrap;

import java.awt.Dimension;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

/**
 * Statement symbol with a diamond overlay coloured by C2 coverage. It displays a cross if subflowable.
 */
public class ConditionalStatementSymbol extends StatementSymbol {

  private Color coveredcolor = SysWrap.GREEN;

  private Color notCoveredcolor = SysWrap.RED;

  @Override
  public void renderSymbol(GC renderer) {
    // The caller's alpha is saved here and restored at the end, so that full opacity for a
    // selected symbol stays local to this symbol.
    int alpha = renderer.getAlpha();
    if (this.isSelected()) {
      renderer.setAlpha(255);
    }
    // The rectangle from StatementSymbol is drawn first; the diamond is then drawn over it.
    super.renderSymbol(renderer);
    Dimension symbolDimension = getBounds();
    // Diamond corners in the order left, top, right, bottom; for a 40x20 box: (0,10), (20,0),
    // (40,10), (20,20).
    int[] xpoints = new int[] { 0, symbolDimension.width / 2, // then to the right
        symbolDimension.width, symbolDimension.width / 2, // then to the right
    };

    int[] ypoints = new int[] { symbolDimension.height / 2, // start left
        0, // top
        symbolDimension.height / 2, // right
        symbolDimension.height // bottom
    };
    int[] caseShape = Helper.zipIntArrays(xpoints, ypoints);
    // Show c2 coverage

    if (SysWrap.getC2Mode()) {
      // filled case shapes
      if (this.isCovered()) {

        renderer.setBackground(this.coveredcolor);
      } else {
        renderer.setBackground(this.notCoveredcolor);
      }
    } else {
      // filled case shapes
      renderer.setBackground(SysWrap.GRAY);
    }

    renderer.fillPolygon(caseShape);

    renderer.setLineWidth(1);
    renderer.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
    renderer.drawPolygon(caseShape);
    renderer.setLineWidth(1);

    // left arrow

    renderer.setBackground(SysWrap.BLACK);
    // This arrow array is built but never passed to a fill or draw call.
    int[] arrowShape = new int[] { 0, // start left
        symbolDimension.height / 2, // center
        Math.round(symbolDimension.width * 0.3f), 7, // top
        Math.round(symbolDimension.width * 0.3f), 28 // bottom
    };
    renderer.setForeground(SysWrap.BLACK);

    // cross
    if (this.isSubFlowable) {
      // The cross is drawn after the diamond, so it stays visible on top.
      drawCross(renderer);
    }
    renderer.setAlpha(alpha);

  }
}
