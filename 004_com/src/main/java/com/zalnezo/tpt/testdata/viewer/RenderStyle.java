package com.zalnezo.tpt.testdata.viewer;

import java.awt.Color;
import java.awt.Stroke;

/**
 * The color and stroke with which a signal is drawn.
 */
public class RenderStyle {

    /**
     * Both fields are final and have no setters. The Color and Stroke objects are shared, not
     * copied.
     */
    private final Color color;

    private final Stroke stroke;

    public RenderStyle(Color color, Stroke stroke) {
        this.color = color;
        this.stroke = stroke;
    }

    public Color getColor() {
        return color;
    }

    public Stroke getStroke() {
        return stroke;
    }
}
