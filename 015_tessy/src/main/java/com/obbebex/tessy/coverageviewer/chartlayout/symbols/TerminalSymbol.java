/*
 * Draws a coverage symbol either as a rounded rectangle (when isTerminal) or as an oval, filled to
 * reflect C1 coverage. The fill is light gray when C1 display is off or the symbol is not
 * sub-flowable. Otherwise it is green when isCovered() and red when not. Selection gives a 5-pixel
 * outline in the selection color. Sub-flowable symbols also get the inherited cross. layoutSymbol
 * does nothing, so the size stays at the inherited minimum of 70 by 35.
 */
package com.obbebex.tessy.coverageviewer.chartlayout.symbols;

import com.obbebex.tessy.coverageviewer.misc.SysWrap;

import java.awt.Dimension;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

public class TerminalSymbol extends SymbolElement
{
    private boolean isTerminal = false;
    private boolean render = true;
    private boolean showC1 = true;

    public TerminalSymbol()
    {
        super();
    }

    public TerminalSymbol(boolean isTerminal)
    {
        // Unlike the other constructors, this one fixes the shape as a rounded rectangle when
        // true.
        super();
        this.isTerminal = isTerminal;
    }

    public TerminalSymbol(String label)
    {
        // Passes font style 2 to the label in place of the default style 0.
        super(label, 2);
    }

    /*
     * Specializes.
     */
    @Override
    protected void layoutSymbol()
    {

    }

    /*
     * Specializes.
     */
    @Override
    protected void renderSymbol(final GC gc)
    {
        // setRender(false) suppresses the shape entirely. The foreground colors set by
        // renderElement are still applied to the GC.
        if (render == false) return;

        final Dimension bounds = getBounds();

        gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));

        // showC1 is checked first, so turning it off forces gray even for sub-flowable symbols.
        if (showC1 == false)
        {
            gc.setBackground(SysWrap.LIGHT_GRAY);
        }
        else if (isSubFlowable)
        {
            if (isCovered())
            {
                gc.setBackground(SysWrap.GREEN);
            }
            else
            {
                gc.setBackground(SysWrap.RED);
            }
        }
        else
        {
            gc.setBackground(SysWrap.LIGHT_GRAY);
        }

        if (isTerminal)
        {
            gc.fillRoundRectangle(0, 0, bounds.width, bounds.height, 30, 30);
        }
        else
        {
            gc.fillOval(0, 0, bounds.width, bounds.height);
        }

        if (isSelected())
        {
            gc.setLineWidth(5);
            gc.setForeground(SysWrap.SELECTION_BACKGROUND);
        }
        else
        {
            gc.setLineWidth(1);
            gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
        }

        if (isTerminal)
        {
            gc.drawRoundRectangle(0, 0, bounds.width, bounds.height, 30, 30);
        }
        else
        {
            gc.drawOval(0, 0, bounds.width, bounds.height);
        }

        if (isSubFlowable)
        {
            drawCross(gc);
        }

        // Resets the width to 1 so a thick selection outline does not carry over to later drawing
        // with this GC.
        gc.setLineWidth(1);
    }

    public void setRender(boolean render)
    {
        this.render = render;
    }

    public boolean isTerminal()
    {
        return isTerminal;
    }

    public void setShowC1(boolean showC1)
    {
        this.showC1 = showC1;
    }
}
