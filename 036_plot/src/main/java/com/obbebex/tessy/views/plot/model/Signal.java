package com.obbebex.tessy.views.plot.model;

import com.obbebex.tessy.idb.api.plots.SignalType;

/**
 * <p>
 * defines available data for a measured {@link #type}.
 * 
 */
public class Signal {

    /**
     * ID counter
     */
    protected static long INSTANCES = 0;

    /**
     * id
     */
    protected long id;

    /**
     * type of measured signal
     */
    protected SignalType type;

    /**
     * series[0][x] = value, series[1][x] = time<br>
     * this series will be directly passed to a plot renderer, for normal
     * representation within graph plot
     */
    protected double[][] series;

    /**
     * allows to disable one signal object in some ways, e.g. do not show within
     * plot
     */
    protected boolean enabled;

    /**
     * @param type
     */
    public Signal(SignalType type) {
        this.type = type;
        this.enabled = true;
        // Ids come from a static counter with no synchronization, are unique only within one run
        // and restart at 0 on each start.
        this.id = INSTANCES;
        INSTANCES++;
    }

    /**
     * @return is the signal selected to draw to plot
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Decides if this signal will be visible (e.g. drawn) at plots.
     * 
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getId() {
        return id;
    }

    /**
     * Returns a copy of <code>length</code> points of this {@link Signal},
     * starting at index <code>from</code>.
     * 
     * @param from
     *            - index of the first copied point
     * @param length
     *            - number of copied points
     * @return a displayable range of value
     */
    public double[][] getSeries(int from, int length) {

        // Beyond the null check, from and length are not validated; out-of-range values make
        // arraycopy throw.
        if (series == null) {
            return null;
        }

        double[][] result = new double[2][];
        result[0] = new double[length];
        result[1] = new double[length];

        System.arraycopy(series[0], from, result[0], 0, length);
        System.arraycopy(series[1], from, result[1], 0, length);
        return result;
    }

    public double[][] getSeries(double lowerX, double upperX) {

        if (series == null) {
            return null;
        }

        if (upperX < lowerX) {
            return null;
        }

        // find first matching
        int i = 0;
        // These scans compare the time row series[1] and stop at the end of the array.
        for (; i < series[1].length && series[1][i] < lowerX; i++) {
            ;
        }

        // get all matching
        int j = 0;
        for (; i + j < series[1].length && series[1][i + j] < upperX; j++) {
            ;
        }

        return getSeries(i, j);
    }

    public double[][] getSeries() {

        if (series == null) {
            return null;
        }

        // Returns a copy, so callers may change the result without touching this signal.
        return getSeries(0, series[0].length);
    }

    /**
     * Overwrites all current series data of this {@link Signal} with passed
     * series (where [0] = y values, [1] = x values.
     * <p>
     * The values must not be sorted ascending! <br>
     * If the series is not valid, the the signal data becomes empty (
     * <code>series = null</code>
     * 
     * @param data
     */
    public void setSeries(double[][] data) {

        if (data == null) {
            series = null;
            return;
        }

        if (data.length != 2) {
            series = null;
            return;
        }

        // A mismatched row length clears the signal, not just rejects the input.
        if (data[0].length != data[1].length) {
            series = null;
            return;
        }

        // rebuild signal series of this signal
        series = new double[2][];
        series[0] = new double[data[0].length];
        // Copies the input so later changes by the caller do not reach this signal.
        System.arraycopy(data[0], 0, series[0], 0, data[0].length);
        series[1] = new double[data[1].length];
        System.arraycopy(data[1], 0, series[1], 0, data[1].length);
    }

    public boolean setValueAt(int pos, double value) {
        if (series == null) {
            return false;
        }
        if (series.length != 2) {
            return false;
        }
        if (series[0].length <= pos) {
            return false;
        }

        // Writes the value row series[0] only; the time row stays unchanged.
        series[0][pos] = value;
        return true;
    }

    public boolean isEmpty() {
        // A series is empty when missing or when it has zero points.
        return series == null || series[0].length == 0;
    }

    public SignalType getType() {
        return type;
    }

    public String getTypeName() {
        return type.name();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Signal (").append(type.name()).append(") with ");
        if (isEmpty()) {
            sb.append(0);
        } else {
            sb.append(series[0].length);
        }
        sb.append(" value(s)");
        return sb.toString();
    }
}
