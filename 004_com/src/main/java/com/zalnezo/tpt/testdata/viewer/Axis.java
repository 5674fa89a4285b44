package com.zalnezo.tpt.testdata.viewer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * The axis of a chart. This class is responsible for painting the axis and the grid lines.
 * 
 * The axis is associated with an interval and uses this set of values to determine the position of
 * the axis captions.
 * 
 * 
 */
public class Axis {

    /**
     * The layout mode of the caption: where the caption is printed
     * 
     */
    public enum CaptionLayout {
        ABOVE_OR_LEFT, BELOW_OR_RIGHT
    }

    /**
     * The orientation of the axis
     * 
     *
     */
    public enum Orientation {
        HORIZONTAL,
        VERTICAL
    }

    /**
     * The used font
     */
    private static final Font AXIS_FONT = new Font("Dialog", Font.PLAIN, 10);

    /**
     * Color of the grid lines.
     */
    private static final Color THINGRAY = new Color(215, 215, 215);

    /**
     * Calculates the log10 of the given value.
     * 
     * @param d
     *            A double value.
     * @return The log10 of d.
     */
    protected static double log10(double d) {
        // Change of base, log(d)/log(10). For d of zero this gives negative infinity, and for a
        // negative d or NaN it gives NaN, so the tick sizes computed from it become meaningless.
        return Math.log(d) / Math.log(10.);
    }

    /**
     * Helper constant for the calulcation.
     */
    protected static final double log_2_5 = log10(2.5);

    /**
     * Helper constant for the calulcation.
     */
    protected static final double log_5 = log10(5.);

    /**
     * The orientation of the axis.
     */
    private Orientation orientation;

    /**
     * The axis model this axis is based on.
     */
    private AxisModel model;

    /**
     * The current tick iterator.
     */
    protected TickIterator ticks;

    /**
     * Minimal pixel distance beetween the ticks.
     */
    protected int pMinDist;

    /**
     * Start of pixel range.
     */
    protected int pixelFrom;

    /**
     * End of pixel range.
     */
    protected int pixelTo;

    /**
     * Holds the listener, which reacts on changed axis models
     */
    private AxisModel.Listener changeListener;

    /**
     * Constructor of the Axis.
     * 
     * @param model
     *            The model to use
     * @param orientation
     *            The orientation of the axis
     * @param pixelDist
     *            The pixel distance between the values shown on the axis
     */
    public Axis(AxisModel model, Orientation orientation, int pixelDist) {
        this.orientation = orientation;
        this.pMinDist = pixelDist;
        // The listener rebuilds the tick iterator whenever the model's interval changes, so the
        // next paint picks up the new range. Title changes do not affect the tick layout, so that
        // callback does nothing.
        this.changeListener = new AxisModel.Listener() {

            public void intervalChanged(AxisModel m, Interval oldInterval,
                    Interval newInterval) {
                updateTickIterator();
            }

            public void titleChanged(AxisModel m, String oldTitle,
                    String newTitle) {
            }

        };
        // ticks stays null until the first paint calls updateBounds, and updateBounds builds it
        // when it is null.
        setModel(model);
    }

    /**
     * Returns the axis model for this axis.
     * 
     * @return The axis model.
     */
    public AxisModel getModel() {
        return model;
    }

    /**
     * Sets the model for this axis
     * 
     * @param model
     *            The new model, must not be <code>null</code>.
     */
    public void setModel(AxisModel model) {
        if (model == null) {
            throw new IllegalArgumentException(
                    "null is not a legal value for model");
        }
        // If the same model is set again, nothing happens, which stops the listener from being
        // registered twice. The old model is detached first so it no longer rebuilds this axis's
        // ticks.
        if (this.model != model) {
            if (this.model != null) {
                this.model.removeListener(this.changeListener);
            }
            this.model = model;
            this.model.addListener(this.changeListener);
        }
    }

    /**
     * Returns the value for the orientation of the axis.
     * 
     * @return One of <code>HORIZONTAL</code> or <code>VERTICAL</code>.
     */
    public Orientation getOrientation() {
        return orientation;
    }

    /**
     * Returns the current tick iterator.
     * 
     * @return The current tick iterator, may be <code>null</code> before the first painting.
     */
    public TickIterator getTickIterator() {
        return this.ticks;
    }

    /**
     * Writes the given text in one line below the pixel in (x,y). The text appears centered around
     * the pixel.
     * 
     * @param g
     *            The <code>Graphics</code>-<code>Object</code> to use.
     * @param x
     *            Horizontal pixel of the reference point.
     * @param y
     *            Vertical pixel of the reference point.
     * @param s
     *            The text to print.
     */
    private static void drawCenteredBelow(Graphics g, int x, int y, String s) {
        Rectangle2D size = g.getFontMetrics().getStringBounds(s, g);
        g.drawString(s, (int)(x - size.getWidth() / 2.0), (int)(y + size
                .getHeight()));
    }

    /**
     * Writes the given text in one line over the pixel in (x,y). The text appears centered around
     * the pixel.
     * 
     * @param g
     *            The <code>Graphics</code>-<code>Object</code> to use.
     * @param x
     *            Horizontal pixel of the reference point.
     * @param y
     *            Vertical pixel of the reference point.
     * @param s
     *            The text to print.
     */
    private static void drawCenteredAbove(Graphics g, int x, int y, String s) {
        Rectangle2D size = g.getFontMetrics().getStringBounds(s, g);
        g.drawString(s, (int)(x - size.getWidth() / 2.0), (int)(y - size
                .getHeight()));
    }

    /**
     * Writes the given text in one line right before the pixel in (x,y). The text appears right
     * aligned around the pixel.
     * 
     * @param g
     *            The <code>Graphics</code>-<code>Object</code> to use.
     * @param x
     *            Horizontal pixel of the start of the text.
     * @param y
     *            Vertical pixel of the reference point.
     * @param s
     *            The text to print.
     */
    private static void drawRightAlignedBefore(Graphics g, int x, int y, String s) {
        FontMetrics fm = g.getFontMetrics();
        // The baseline is moved down by half the ascent, less one pixel, so the text sits roughly
        // centred on the tick at y.
        g.drawString(s, (int)(x - fm.getStringBounds(s, g).getWidth()), y
                + fm.getAscent() / 2 - 1);
    }

    /**
     * Writes the given text in one line at the pixel in (x,y). The text appears on the right of the
     * pixel.
     * 
     * @param g
     *            The <code>Graphics</code>-<code>Object</code> to use.
     * @param x
     *            Horizontal pixel of the start of the text.
     * @param y
     *            Vertical pixel of the reference point.
     * @param s
     *            The text to print.
     */
    private static void drawLeftAlignedAfter(Graphics g, int x, int y, String s) {
        g.drawString(s, x, y + g.getFontMetrics().getAscent() / 2 - 1);
    }

    /**
     * Paints the axis.
     * 
     * @param g
     *            The <code>Graphics</code>-<code>Object</code> to use.
     * @param x
     *            Horizontal pixel of the start of the axis.
     * @param y
     *            Vertical pixel of the start of the axis.
     * @param l
     *            The length of the axis in pixels.
     * @param mode
     *            Describes the orientation of the axis' caption.
     */
    public void paintAxis(Graphics g, int x, int y, int l, CaptionLayout mode) {
        g.setFont(AXIS_FONT);
        g.setColor(Color.BLACK);
        if (orientation == Orientation.HORIZONTAL) {
            paintHorizontalAxis(g, x, y, l, mode);
        }
        else {
            paintVerticalAxis(g, x, y, l, mode);
        }
    }

    /**
     * Paints the grid for the axis
     * 
     * @param gr
     *            The <code>Graphics</code>-<code>Object</code> to use.
     * @param x1
     *            Coordinate of the upper left corner.
     * @param y1
     *            Coordinate of the upper left corner.
     * @param x2
     *            Coordinate of the lower right corner.
     * @param y2
     *            Coordinate of the lower right corner.
     */
    public void paintGridLines(Graphics gr, int x1, int y1, int x2, int y2) {
        gr.setFont(AXIS_FONT);
        gr.setColor(Color.BLACK);
        if (orientation == Orientation.HORIZONTAL) {
            paintHorizontalAxisGridLines(gr, x1, y1, x2, y2);
        }
        else {
            paintVerticalAxisGridLines(gr, x1, y1, x2, y2);
        }
    }

    /**
     * Paints the grid lines of a horizontal axis. It uses the bounds of the given clipping
     * rectangle.
     * 
     * @param gr
     *            The <code>Graphics</code>-<code>Object</code> to use.
     * @param x1
     *            Coordinate of the upper left corner.
     * @param y1
     *            Coordinate of the upper left corner.
     * @param x2
     *            Coordinate of the lower right corner.
     * @param y2
     *            Coordinate of the lower right corner.
     */
    private void paintHorizontalAxisGridLines(Graphics gr, int x1, int y1,
            int x2, int y2) {
        // updateBounds has to run before ticks is used. It also creates the iterator on the first
        // call, when ticks is still null.
        updateBounds(x1, y1, x2, y2);
        gr.setColor(THINGRAY);
        ticks.reset();
        while (ticks.hasNextTick()) {
            ticks.nextTick();
            int p = ticks.getPixelTickValue();
            if (ticks.isMajorTick()) {
                gr.drawLine(p, y1, p, y2);
            }
        }
    }

    /**
     * Paints the grid lines of a vertical axis. It uses the bounds of the given clipping rectangle.
     * 
     * @param gr
     *            The <code>Graphics</code>-<code>Object</code> to use.
     * @param x1
     *            Coordinate of the upper left corner.
     * @param y1
     *            Coordinate of the upper left corner.
     * @param x2
     *            Coordinate of the lower right corner.
     * @param y2
     *            Coordinate of the lower right corner.
     */
    private void paintVerticalAxisGridLines(Graphics gr, int x1, int y1, int x2,
            int y2) {
        updateBounds(x1, y1, x2, y2);
        gr.setColor(THINGRAY);
        ticks.reset();
        while (ticks.hasNextTick()) {
            ticks.nextTick();
            // The pixel is mirrored inside [y1, y2] because screen y grows downward while logical
            // values grow upward. For example, with y1=10, y2=110 and a tick pixel of 30, p = 110
            // - 20 = 90.
            int p = y2 - (ticks.getPixelTickValue() - y1);
            if (ticks.isMajorTick()) {
                gr.drawLine(x1, p, x2, p);
            }
        }
    }

    /**
     * Draws a vertical axis.
     * 
     * @param g
     *            The <code>Graphics</code>-<code>Object</code> to use.
     * @param x
     *            Horizontal pixel of the start of the axis.
     * @param y
     *            Vertical pixel of the start of the axis.
     * @param l
     *            The length of the axis in pixels.
     * @param mode
     *            Describes the orientation of the axis' caption.
     */
    private void paintVerticalAxis(Graphics g, int x, int y, int l,
            CaptionLayout mode) {
        // After this line, y is the bottom end of the axis. The pixel range handed to updateBounds
        // runs from the top (y - l) to the bottom (y).
        y += l;
        updateBounds(x, y - l, x, y);
        ticks.reset();
        while (ticks.hasNextTick()) {
            ticks.nextTick();
            // This is the same mirroring as in paintVerticalAxisGridLines, so the lowest value is
            // drawn at the bottom of the axis.
            int p = y - (ticks.getPixelTickValue() - (y - l));
            double v = ticks.getLogicalTickValue();
            if (ticks.isMajorTick()) {
                if (mode == CaptionLayout.ABOVE_OR_LEFT) {
                    g.drawLine(x, p, x - 10, p);
                    drawRightAlignedBefore(g, x - 15, p, ticks.format(v));
                }
                else {
                    g.drawLine(x, p, x + 10, p);
                    drawLeftAlignedAfter(g, x + 15, p, ticks.format(v));
                }
            }
            else {
                if (mode == CaptionLayout.ABOVE_OR_LEFT) {
                    g.drawLine(x, p, x - 5, p);
                }
                else {
                    g.drawLine(x, p, x + 5, p);
                }
            }
        }
        g.drawLine(x, y - l, x, y);
    }

    /**
     * Draws a horizontal axis.
     * 
     * @param g
     *            The <code>Graphics</code>-<code>Object</code> to use.
     * @param x
     *            Horizontal pixel of the start of the axis.
     * @param y
     *            Vertical pixel of the start of the axis.
     * @param l
     *            The length of the axis in pixels.
     * @param mode
     *            Describes the orientation of the axis' caption.
     */
    private void paintHorizontalAxis(Graphics g, int x, int y, int l,
            CaptionLayout mode) {
        // After this line, x is the right end of the axis, and the pixel range runs from x - l to
        // x.
        x += l;
        updateBounds(x - l, y, x, y);
        ticks.reset();
        while (ticks.hasNextTick()) {
            ticks.nextTick();
            int p = ticks.getPixelTickValue();
            double v = ticks.getLogicalTickValue();
            if (ticks.isMajorTick()) {
                if (mode == CaptionLayout.ABOVE_OR_LEFT) {
                    g.drawLine(p, y, p, y - 10);
                    drawCenteredAbove(g, p, y - 6, ticks.format(v));
                }
                else {
                    g.drawLine(p, y, p, y + 10);
                    drawCenteredBelow(g, p, y + 4 + 10, ticks.format(v));
                }
                // Painting the tick's base pixel in the grid colour joins it to the grid line. The
                // colour is set back to black afterwards because the later ticks and the axis line
                // rely on it.
                g.setColor(THINGRAY);
                g.drawLine(p, y, p, y);
                g.setColor(Color.BLACK);
            }
            else {
                if (mode == CaptionLayout.ABOVE_OR_LEFT) {
                    g.drawLine(p, y, p, y - 5);
                }
                else {
                    g.drawLine(p, y, p, y + 5);
                }
            }
        }
        g.drawLine(x - l, y, x, y);
    }

    /**
     * Updates all internal variables on size changes.
     * 
     * @param x1
     *            Coordinate of the upper left corner.
     * @param y1
     *            Coordinate of the upper left corner.
     * @param x2
     *            Coordinate of the lower right corner.
     * @param y2
     *            Coordinate of the lower right corner.
     */
    private void updateBounds(int x1, int y1, int x2, int y2) {
        // The iterator is rebuilt only when the pixel range actually changes, so repeated paints
        // at the same size reuse it. Only one coordinate pair is used, depending on the
        // orientation.
        boolean changed = false;
        if (orientation == Orientation.HORIZONTAL) {
            if (x1 != pixelFrom) {
                pixelFrom = x1;
                changed = true;
            }
            if (x2 != pixelTo) {
                pixelTo = x2;
                changed = true;
            }
        }
        else {// VERTICAL
            if (y1 != pixelFrom) {
                pixelFrom = y1;
                changed = true;
            }
            if (y2 != pixelTo) {
                pixelTo = y2;
                changed = true;
            }
        }
        if (changed || ticks == null) {
            updateTickIterator();
        }
    }

    /**
     * Recreates the tick iterator from the interval of the model and the current pixel range.
     */
    protected void updateTickIterator() {
        // The iterator takes a snapshot of the interval and the pixel range. If the model changes
        // later, the iterator must be built again, which the listener does.
        this.ticks = new TickIterator(this.model.getInterval().getFrom(),
                this.model.getInterval().getTo(), pixelFrom, pixelTo, pMinDist);
    }

    /**
     * Iterates over the values of the ticks of this axis.
     * 
     */
    public static class TickIterator {

        /**
         * Logical distance between two large ticks.
         */
        protected double majorValueTick;

        /**
         * Logical distance between two small ticks.
         */
        protected double minorValueTick;

        /**
         * Number of small ticks beetween two big ticks.
         */
        protected int minorTickCount;

        /**
         * Value of first tick.
         */
        protected double lFirst;

        /**
         * Count of the numver of current tick.
         */
        private int count;

        /**
         * Current value.
         */
        private double logicalValue;

        /**
         * Current value in pixels.
         */
        private int pixelValue;

        /**
         * Offset in counts of big ticks.
         */
        protected int majorOffset;

        /**
         * Bounds of range of values, which defines the axis.
         */
        protected double logicalFrom, logicalTo;

        /**
         * Bounds int the range of pixels, which defines the axis.
         */
        private int pixelFrom, pixelTo;

        /**
         * The formatter to use for formating the tick values.
         */
        private NumberFormat numberformat;

        /**
         * Initializes internal values.
         * 
         * @param lFrom
         *            Lower bound in the range of values.
         * @param lTo
         *            Upper bound in the range of values.
         * @param pFrom
         *            Lower bound in the range of pixels.
         * @param pTo
         *            Upper bound in the range of pixels.
         * @param pMinDist
         *            Minimal pixel distance between ticks.
         */
        public TickIterator(double lFrom, double lTo, int pFrom, int pTo,
                int pMinDist) {
            this.logicalFrom = lFrom;
            this.logicalTo = lTo;
            this.pixelFrom = pFrom;
            this.pixelTo = pTo;
            // The swap only changes the local parameters pFrom and pTo, which are not used
            // afterwards. The fields keep the order they were given in, so compute and
            // makeNextTick see the range unswapped. The same applies to lFrom and lTo below.
            if (pixelFrom > pixelTo) {
                int h = pTo;
                pTo = pFrom;
                pFrom = h;
            }
            if (logicalFrom > logicalTo) {
                double _h = lTo;
                lTo = lFrom;
                lFrom = _h;
            }
            compute(pMinDist);
            // Iteration starts at count -1, so the first call to nextTick brings it to tick 0,
            // whose value is lFirst. This lets hasNextTick look one minor step ahead.
            count = -1;
            makeNextTick();
        }

        /**
         * Calculates the value of the next iteration.
         * 
         */
        private void makeNextTick() {
            // Each tick value is derived from the count instead of adding the step repeatedly, so
            // rounding error does not build up. The pixel is a linear map. For example, with
            // logical 0..10 mapped to pixels 100..300, the value 2.5 lands at 100 + (int)(2.5 *
            // 200 / 10) = 150.
            logicalValue = lFirst + count * minorValueTick;
            pixelValue = pixelFrom
                    + (int)((logicalValue - logicalFrom) * (pixelTo - pixelFrom) / Math
                            .abs(logicalTo - logicalFrom));
        }

        /**
         * Returns the state, if in iteration over the set of ticks the next iteration step is
         * possible or not.
         * 
         * @return Returns <code>true</code>, if next iteration step is possible, otherwise
         *         <code>false</code>.
         */
        public boolean hasNextTick() {
            // The ticks end at the last minor tick that does not exceed logicalTo.
            return logicalValue + minorValueTick <= logicalTo;
        }

        /**
         * Moves to the next value in the iteration.
         * 
         */
        public void nextTick() {
            if (!hasNextTick()) {
                throw new IllegalStateException("no more ticks in this axis");
            }
            ++count;
            makeNextTick();
        }

        /**
         * Returns the size (in logical units) beetween two large ticks.
         * 
         * @return High tick value.
         */
        public double getMajorValueTick() {
            return majorValueTick;
        }

        /**
         * Returns the size (in logical units) beetween two small ticks.
         * 
         * @return Small tick value.
         */
        public double getMinorValueTick() {
            return minorValueTick;
        }

        /**
         * Returns the current tick position in pixels.
         * 
         * @return Current tick position in pixels.
         */
        public int getPixelTickValue() {
            return pixelValue;
        }

        /**
         * Returns the current tick position in logical units.
         * 
         * @return Returns the current tick position in logical units.
         */
        public double getLogicalTickValue() {
            return logicalValue;
        }

        /**
         * Checks, if the current tick is its a large one.
         * 
         * @return Returns <code>true</code>, if the current tick is a large one, otherwise
         *         <code>false</code>.
         */
        public boolean isMajorTick() {
            // Major ticks fall every minorTickCount steps, shifted by majorOffset. In Java, %
            // keeps the sign of the left operand, so when count - majorOffset is negative the
            // remainder is only 0 for exact multiples.
            return (count - majorOffset) % minorTickCount == 0;
        }

        /**
         * Resets the iteration to the beginning.
         * 
         */
        public void reset() {
            count = -1;
            makeNextTick();
        }

        /**
         * Main computing method. This method calculates all relevant variables for tick iterating.
         * 
         * @param pixelDist
         *            Pixel distance beetween two ticks.
         */
        protected void compute(int pixelDist) {
            // This is how many minimum-spaced ticks fit into the pixel range. If the range is
            // narrower than pixelDist it is 0, the division below produces infinity, and the tick
            // sizes become infinite. A pixelDist of 0 throws ArithmeticException.
            int pixelLimit = Math.abs(pixelTo - pixelFrom) / pixelDist;

            // The major step is the smallest of 1, 2.5 or 5 times a power of ten that is at least
            // the logical span divided by pixelLimit. For example, a span of 0..100 with
            // pixelLimit 8 gives a raw size of 12.5, and the candidates are 100, 25 and 50, so the
            // major step is 25.
            double logTickSize = log10((logicalTo - logicalFrom) / pixelLimit);
            int tick = (int)Math.ceil(logTickSize);
            int tick251 = (int)Math.ceil(logTickSize - log_2_5);
            int tick5 = (int)Math.ceil(logTickSize - log_5);

            double tick1 = 1. * Math.pow(10., tick);
            double tick2 = 2.5 * Math.pow(10., tick251);
            double tick5l = 5 * Math.pow(10., tick5);
            majorValueTick = Math.min(tick1, Math.min(tick2, tick5l));

            // A 1*10^n step is split into 4 minor steps, for example 10 into steps of 2.5. The 2.5
            // and 5 steps are split into 5, for example 25 into steps of 5. If two candidates are
            // equal, the 1*10^n one wins and gets 4.
            if (majorValueTick == tick1) {
                this.minorTickCount = 4;
            }
            else {
                this.minorTickCount = 5;
            }
            minorValueTick = majorValueTick / minorTickCount;

            // lFirst is the first multiple of the minor step at or above logicalFrom. majorOffset
            // counts the minor steps from lFirst to the first major multiple. For example, with
            // from = 3, minor step 5 and major step 25: lFirst = 5, the first major tick is 25,
            // and the offset is 4.
            double factor = Math.ceil(logicalFrom / minorValueTick);
            lFirst = factor * minorValueTick;
            majorOffset = (int)Math.rint(((Math.ceil(logicalFrom
                    / majorValueTick) * majorValueTick) - lFirst)
                    / minorValueTick);
        }

        /**
         * Formats the given value as a string.
         * 
         * @param v
         *            A floating point value.
         * 
         * @return String representation of the given value.
         */
        public String format(double v) {
            // The format is chosen once, from majorValueTick, and then cached. That is correct
            // because compute runs only once, in the constructor. More decimal places are used as
            // the step shrinks, with scientific notation for very large or very small steps.
            if (numberformat == null) {
                if (majorValueTick > 5000) {
                    numberformat = new DecimalFormat("0.###E0");
                }
                else if (majorValueTick >= 1.) {
                    numberformat = new DecimalFormat("##0.0");
                }
                else if (majorValueTick >= 0.1) {
                    numberformat = new DecimalFormat("##0.00");
                }
                else if (majorValueTick >= 0.01) {
                    numberformat = new DecimalFormat("##0.000");
                }
                else if (majorValueTick >= 0.001) {
                    numberformat = new DecimalFormat("##0.0000");
                }
                else {
                    numberformat = new DecimalFormat("0.####E0");
                }
            }
            return numberformat.format(v);
        }
    }

}
