package com.zalnezo.tpt.testdata.viewer;

import com.zalnezo.tpt.testdata.TimedVariable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles the rendering styles beetween different {@link ChartPanel}'s.
 * 
 * 
 */
public class BaseRenderer {

    public static final BasicStroke STROKE_NORMAL = new BasicStroke(1.1f);

    public static final BasicStroke STROKE_DASHED = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_MITER, 10.0f, new float[] { 5.0f, 3.0f }, 0.0f);

    public static final BasicStroke STROKE_DOTTED = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_MITER, 10.0f, new float[] { 2.0f, 2.0f }, 0.0f);

    private static final Color DGREEN = Color.GREEN.darker();

    private static final Color DMAGENTA = Color.MAGENTA.darker();

    private static final Color DCYAN = Color.CYAN.darker();

    private static final Color DRED = Color.RED.darker();

    /**
     * Different colors for displaying. First index is the first color to be used and the last
     * element is the last color to be used.
     */
    private static final Color[] COLS = { Color.BLACK, Color.BLUE, DRED, DGREEN, DMAGENTA, DCYAN,
        Color.BLACK, Color.BLUE, DRED, DGREEN, DMAGENTA, DCYAN, Color.BLACK, Color.BLUE, DRED,
        DGREEN, DMAGENTA, DCYAN, Color.BLACK };

    /**
     * Different strokes for displaying. First index is the first stroke to be used and the last
     * element is the last stroke to be used.
     */
    private static final BasicStroke[] STROKES = { STROKE_NORMAL, STROKE_NORMAL, STROKE_NORMAL,
        STROKE_NORMAL, STROKE_NORMAL, STROKE_NORMAL, STROKE_DASHED, STROKE_DASHED, STROKE_DASHED,
        STROKE_DASHED, STROKE_DASHED, STROKE_DASHED, STROKE_DOTTED, STROKE_DOTTED, STROKE_DOTTED,
        STROKE_DOTTED, STROKE_DOTTED, STROKE_DOTTED, STROKE_NORMAL };

    private Map<TimedVariable, Integer> indexMap = new HashMap<TimedVariable, Integer>();

    private int currentIndex = 0;

    /**
     * Constructor.
     * 
     */
    public BaseRenderer() {
        // nothing to do
    }

    /**
     * Returns the renderstyle which is used for the given time variable in this base renderer.
     * 
     * @param var
     *            the time variable to get the renderstyle for
     * @return the renderstyle.
     */
    public RenderStyle getRenderStyle(TimedVariable var) {
        Integer i = getIndexOf(var);
        return getRenderStyle(i.intValue());
    }

    /**
     * Returns the renderstyle which is used for the given time variable in this base renderer.
     * Additionally, the line thickness can be specified.
     * 
     * @param var
     *            the time variable to get the renderstyle for
     * @param thickLine
     *            true to use a thick line
     * @return the renderstyle.
     */
    public RenderStyle getRenderStyle(TimedVariable var, boolean thickLine) {
        RenderStyle result = getRenderStyle(var);
        if (thickLine) {
            // A copy is made with width 2 that keeps the dash pattern, so a thick line still looks
            // like its thin style. The shared stroke constants are never changed.
            BasicStroke s = (BasicStroke)result.getStroke();
            s = new BasicStroke(2.0f, s.getEndCap(), s.getLineJoin(), s.getMiterLimit(), s
                    .getDashArray(), s.getDashPhase());
            result = new RenderStyle(result.getColor(), s);
        }
        return result;
    }

    /**
     * Returns the renderstyle for the given id.
     * 
     * @param i
     *            the id.
     * @return Returns the render style
     */
    public RenderStyle getRenderStyle(int i) {
        // i must be within 0..COLS.length-1, otherwise an ArrayIndexOutOfBoundsException is
        // thrown.
        return new RenderStyle(COLS[i], STROKES[i]);
    }

    /**
     * Returns an association number to the given variable. If there is no index already
     * corresponding with the given time variable, a new one is created.
     * 
     * @param var
     *            A <code>TimedVariable</code> to associate the index with.
     * 
     * @return Returns the index for given variable.
     */
    private Integer getIndexOf(TimedVariable var) {
        // Each variable keeps its index for as long as this renderer is not reset, so its style
        // stays the same across charts.
        Integer i = this.indexMap.get(var);
        if (i == null) {
            i = Integer.valueOf(this.currentIndex);
            // The index stops at the last slot. Once every slot is used, all further new variables
            // share the final style.
            if (this.currentIndex < (COLS.length - 1)) {
                this.currentIndex++;
            }
            // The map is keyed by TimedVariable's equals and hashCode. A null var is allowed by
            // HashMap and receives an index of its own.
            this.indexMap.put(var, i);
        }
        return i;
    }

    /**
     * Resets the used styles by the charts. This method should only be called if all chartpanels
     * re-register their variables.
     */
    public void resetRenderStyles() {
        this.indexMap.clear();
        this.currentIndex = 0;
    }

    /**
     * Gets all strokes, that can be used for a chart.
     * 
     * @return A array of strokes used for the rendering of the chart.
     */
    public Stroke[] availableStrokes() {
        List<BasicStroke> tmp = new ArrayList<BasicStroke>();
        // The loop removes duplicates while keeping the order of first appearance. contains uses
        // equals, so strokes that are equal but separate objects are listed once.
        for (BasicStroke s : STROKES) {
            if (!tmp.contains(s)) {
                tmp.add(s);
            }
        }
        return tmp.toArray(new Stroke[tmp.size()]);
    }

    /**
     * Gets all colors, that can be used for a chart.
     * 
     * @return A array of colors used for the rendering of the chart.
     */
    public Color[] availableColors() {
        List<Color> tmp = new ArrayList<Color>();
        for (Color c : COLS) {
            if (!tmp.contains(c)) {
                tmp.add(c);
            }
        }
        return tmp.toArray(new Color[tmp.size()]);
    }
}
