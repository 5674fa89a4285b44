/*
 * Base class for flowchart symbols that owns a label, four edge junctions, a size, a position,
 * draw colors and a list of selection listeners. Construction needs an SWT UI thread, because
 * initUI reads colors from Display.getCurrent(). Bounds stay null until layoutElement runs.
 * layoutElement resets the size to the minimum, places the junctions and then calls the subclass's
 * layoutSymbol. renderElement sets colors before the subclass's renderSymbol draws. setSelected
 * fires listener events only when the state actually changes.
 */
package com.obbebex.tessy.coverageviewer.chartlayout.symbols;

import com.obbebex.tessy.coverageviewer.chartlayout.ChartElement;
import com.obbebex.tessy.coverageviewer.chartlayout.Junction;
import com.obbebex.tessy.coverageviewer.listeners.SelectionChangedEvent;
import com.obbebex.tessy.coverageviewer.listeners.SelectionChangedEvent.SelectionType;
import com.obbebex.tessy.coverageviewer.listeners.SelectionListener;
import com.obbebex.tessy.coverageviewer.misc.SysWrap;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

/**
 * An abstract implementation of a flowchart symbol element.
 * 
 * A label element is pre-wired into the model, so a symbol always has label text.
 */
public abstract class SymbolElement extends ChartElement
{
    /** Default label font size. */
    private static final float DEFAULT_FONT_SIZE = 10f;
    /** Default label font style. */
    private static final int DEFAULT_FONT_STYLE  = 0;

    /** Model elements. */
    private SymbolJunction topJunction;
    /**
     * The junctions are created once in the constructor and never replaced. Their positions are
     * relative to this symbol's own bounds.
     */
    private SymbolJunction bottomJunction;
    private SymbolJunction leftJunction;
    private SymbolJunction rightJunction;
    /**
     * Never null after construction, so toString and the label-text methods can use it directly.
     */
    private LabelElement label;

    /** Attributes. */
    private Dimension bounds;
    /**
     * Starts at (0,0). setPosition(Point) keeps the caller's Point object rather than a copy.
     */
    private Point position;
    private boolean highlighted;
    private Color normalColor;
    private Color highlightColor;

    /* selection handling */
    private boolean bSelected = false;
    /**
     * Holds listeners in registration order. addSelectionListener keeps duplicates out.
     */
    private ArrayList<SelectionListener> selectionListeners;

    /**
     * Protected so subclasses such as TerminalSymbol can read it when choosing fill color and
     * drawing the cross.
     */
    protected boolean isSubFlowable = false;

    public SymbolElement()
    {
        // Passes a null label text on to LabelElement with the default style 0 and size 10.
        this(null);
    }

    public SymbolElement(String label)
    {
        this(label, DEFAULT_FONT_STYLE, DEFAULT_FONT_SIZE);
    }

    public SymbolElement(String label, int fontStyle)
    {
        this(label, fontStyle, DEFAULT_FONT_SIZE);
    }

    public SymbolElement(String labelText, int fontStyle, float fontHeight)
    {
        this.label = new LabelElement(labelText, fontStyle, fontHeight);
        this.bounds = null;
        this.position = new Point(0, 0);
        // initUI must run before any rendering, since normalColor and highlightColor are only set
        // there.
        initUI();
        createConnectionPoints();
        this.selectionListeners = new ArrayList<SelectionListener>();
    }

    public void setSubFlowable(boolean bSubFlowable)
    {
        this.isSubFlowable = bSubFlowable;
    }

    public boolean isSubflowable()
    {
        return this.isSubFlowable;
    }

    public void dispose()
    {
        // Only the label is disposed here. The system colors come from the Display and are not
        // disposed.
        if (label != null) label.dispose();
    }

    /* Initializes GUI elements used by this element. */
    private void initUI()
    {
        // Display.getCurrent() returns null off the UI thread, which would make the next line
        // throw a NullPointerException.
        Display current = Display.getCurrent();
        normalColor = current.getSystemColor(SWT.COLOR_BLACK);
        highlightColor = current.getSystemColor(SWT.COLOR_MAGENTA);
    }

    private void createConnectionPoints()
    {
        this.topJunction = Junction.createSymbolJunction(this);
        this.bottomJunction = Junction.createSymbolJunction(this);
        this.leftJunction = Junction.createSymbolJunction(this);
        this.rightJunction = Junction.createSymbolJunction(this);
    }

    /** Returns the bounding dimensions of this element. */
    public Dimension getBounds()
    {
        return bounds;
    }

    /** Sets the bounding dimensions of this element. */
    protected void setBounds(Dimension bounds)
    {
        this.bounds = bounds;
    }

    /** Sets the bounding dimensions of this element. */
    protected void setBounds(int width, int height)
    {
        this.setBounds(new Dimension(width, height));
    }

    /**
     * This method defines the minimum acceptable bounds for this symbol.
     */
    public Dimension getMinimumBounds()
    {
        // Example: layoutElement starts every symbol at 70 by 35 unless a subclass overrides this
        // method.
        return new Dimension(70, 35);
    }

    public SymbolJunction getTopJunction()
    {
        return topJunction;
    }

    public SymbolJunction getBottomJunction()
    {
        return bottomJunction;
    }

    public SymbolJunction getLeftJunction()
    {
        return leftJunction;
    }

    public SymbolJunction getRightJunction()
    {
        return rightJunction;
    }

    public Point getPosition()
    {
        return position;
    }

    public void setPosition(Point position)
    {
        this.position = position;
    }

    public void setPosition(int x, int y)
    {
        this.position = new Point(x, y);
    }

    protected LabelElement getLabel()
    {
        return label;
    }

    public String[] getLabelText()
    {
        return this.label.getMultiLineText();
    }

    public void setLabelText(String labelText)
    {
        // Wraps a single string as a one-line array so the label always works with multi-line
        // text.
        this.label.setMultiLineText(new String[] { labelText });
    }

    public void setLabelText(String[] labelText)
    {
        this.label.setMultiLineText(labelText);
    }

    public void setLabelStyle(int labelStyle)
    {
        Font font = label.getFont();
        int nStyle = SWT.NORMAL;

        // Maps 1 to SWT.BOLD, 2 to SWT.ITALIC and any other value to SWT.NORMAL. The result is
        // written into the first FontData entry taken from the label's font.
        switch (labelStyle)
        {
        case 1:
            nStyle = SWT.BOLD;
            break;

        case 2:
            nStyle = SWT.ITALIC;
            break;

        default:
            nStyle = SWT.NORMAL;
            break;
        }

        font.getFontData()[0].setStyle(nStyle);
    }

    public boolean isHighlighted()
    {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted)
    {
        this.highlighted = highlighted;
    }

    public Color getHighlightColor()
    {
        return highlightColor;
    }

    public void setHighlightColor(Color highlightColor)
    {
        this.highlightColor = highlightColor;
    }

    /* Specializes. */
    protected void layoutElement()
    {
        // Calculate minimum acceptable bounds.
        bounds = new Dimension(getMinimumBounds());
        // Junctions are placed using the minimum bounds, before layoutSymbol runs. If a subclass
        // enlarges the bounds in layoutSymbol, it must re-place the junctions itself.
        applyDefaultJunctionLayout();
        layoutSymbol();
    }

    /**
     * This method is overridden by subclasses to implement their calculation of the symbol
     * requirements. The specializing method is expected to use the getBounds method to obtain and
     * modify the minimum acceptable size for this symbol.
     */
    protected abstract void layoutSymbol();

    /* Specializes. */
    protected void renderElement(GC gc)
    {
        // Only the normal branch sets the background color. A highlighted symbol keeps whatever
        // background the GC already had.
        if (isHighlighted())
        {
            gc.setForeground(highlightColor);
        }
        else
        {
            gc.setForeground(normalColor);
            gc.setBackground(normalColor);
        }

        renderSymbol(gc);
    }

    /**
     * Renders the label element - override to select a different label, to modify the rendering
     * (e.g. low-alpha on the label for some reason).
     */
    protected void renderLabel(final GC gc)
    {
        if (label != null) label.render(gc);
    }

    /**
     * This method should be overridden by subclasses to implement platform-specific rendering of
     * the underlying symbol.
     */
    protected abstract void renderSymbol(GC gc);

    protected void applyDefaultJunctionLayout()
    {
        // Requires non-null bounds, so it may only run after bounds are set, as layoutElement
        // does.
        Dimension symbolBounds = getBounds();
        SymbolJunction top = getTopJunction();
        SymbolJunction bottom = getBottomJunction();
        SymbolJunction left = getLeftJunction();
        SymbolJunction right = getRightJunction();
        // Places each junction at the midpoint of an edge. Example for 70 by 35 bounds: top
        // (35,0), bottom (35,35), left (0,17) and right (70,17), where 35/2 truncates to 17.
        top.setPosition(symbolBounds.width / 2, 0);
        bottom.setPosition(symbolBounds.width / 2, symbolBounds.height);
        left.setPosition(0, symbolBounds.height / 2);
        right.setPosition(symbolBounds.width, symbolBounds.height / 2);
    }

    /* Inherit documentation. */
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append(label.getSingleLineText());
        builder.append("]");
        return builder.toString();
    }

    /***************************************************************************
     * SELECTION HANDLING
     **************************************************************************/

    public boolean isSelected()
    {
        return bSelected;
    }

    public void setSelected(boolean bSelected)
    {
        // only act, when selection has changed
        if (bSelected != this.bSelected)
        {
            // Listeners run before the flag is updated, so isSelected() called from inside a
            // listener still returns the previous state.
            if (bSelected) notifySelected();
            else notifyDeselected();

            this.bSelected = bSelected;
        }
    }

    public void addSelectionListener(SelectionListener selectionListener)
    {
        // Uses equals via contains, so adding a listener that is already registered has no effect.
        if (!selectionListeners.contains(selectionListener)) selectionListeners.add(selectionListener);
    }

    public void removeSelectionListener(SelectionListener selectionListener)
    {
        selectionListeners.remove(selectionListener);
    }

    public void notifySelected()
    {
        // A listener must not add or remove listeners during this callback, because the ArrayList
        // iterator would then throw a ConcurrentModificationException.
        Iterator<SelectionListener> it = selectionListeners.iterator();

        while (it.hasNext())
        {
            SelectionListener listener = it.next();
            // Each listener receives its own new event object.
            listener.selectionChanged(new SelectionChangedEvent(this, SelectionType.SELECTED));
        }
    }

    public void notifyDeselected()
    {
        Iterator<SelectionListener> it = selectionListeners.iterator();

        while (it.hasNext())
        {
            SelectionListener listener = it.next();
            listener.selectionChanged(new SelectionChangedEvent(this, SelectionType.DESELECTED));
        }
    }

    /**
     * Needs bounds from a prior layout. Example for 70 by 35: one line runs from (57,14) to
     * (57,20) and the other from (54,17) to (60,17).
     */
    public void drawCross(GC gc)
    {
        // Sets only the foreground, so the cross does not change the GC's background.
        gc.setForeground(SysWrap.BLACK);
        gc.drawLine(bounds.width - 14 + 1, 14, bounds.width - 14 + 1, bounds.height - 15);
        gc.drawLine(bounds.width - 17 + 1, 17, bounds.width - 11 + 1, bounds.height - 18);
    }
}
