package com.obbebex.tessy.coverageviewer.chartlayout.symbols;

import com.obbebex.tessy.coverageviewer.chartlayout.Junction;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * Junction implementations for use by the default Flow Chart symbols.
 */
public class SymbolJunction extends Junction
{
    /** Context of this junction. */
    private SymbolElement context;

    /**
     * Creates a new junction for the specified context. The given position is not used.
     */
    public SymbolJunction(SymbolElement context, Point position)
    {
        // The position is ignored, so the junction starts wherever Junction puts it and is placed
        // later by applyDefaultJunctionLayout.
        this.context = context;
    }

    /**
     * Creates a new junction for the specified context. The given position is not used.
     */
    public SymbolJunction(SymbolElement context, int x, int y)
    {
        this(context, new Point(x, y));
    }

    /* Specializes. */
    public SymbolElement getContext()
    {
        return context;
    }

    /**
     * A symbol does not have any connection control points, therefore, we always return an
     * empty list.
     */
    public List<Point> getRouteControlPoints()
    {
        // A new list each time, so callers may change it without touching this junction.
        return new ArrayList<Point>(0);
    }
}
