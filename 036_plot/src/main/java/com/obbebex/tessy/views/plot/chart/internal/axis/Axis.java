package com.obbebex.tessy.views.plot.chart.internal.axis;

import com.obbebex.tessy.views.plot.chart.Chart;
import com.obbebex.tessy.views.plot.chart.ISeries;
import com.obbebex.tessy.views.plot.chart.internal.series.LineSeries;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * An axis of the chart: its data range and the mapping between data values and pixels of the
 * plot area (x from the left edge, y from the top edge).
 */
public class Axis {

	/** pixels between two ticks at least */
	private static final int TICK_SPACING = 50;

	private final Chart chart;
	private final boolean horizontal;
	private final AxisTitle title;
	private final AxisTick tick = new AxisTick();
	private final Grid grid = new Grid();
	private double lower = 0;
	private double upper = 1;
	/**
	 * Starts at 1 so the pixel mapping never divides by zero before the first layout.
	 */
	private int length = 1;

	public Axis(Chart chart, boolean horizontal) {
		this.chart = chart;
		this.horizontal = horizontal;
		this.title = new AxisTitle(chart, horizontal);
	}

	public AxisTitle getTitle() {
		return title;
	}

	public AxisTick getTick() {
		return tick;
	}

	public Grid getGrid() {
		return grid;
	}

	public double getLower() {
		return lower;
	}

	public double getUpper() {
		return upper;
	}

	/**
	 * Sets the range to the smallest and largest value of the visible series (NaN left out); a
	 * single value gets a range of one around it, no value the range 0..1.
	 */
	public void adjustRange() {
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (ISeries series : chart.getSeriesSet().getSeries()) {
			if (!series.isVisible()) {
				continue;
			}
			double[] values = horizontal ? ((LineSeries) series).getXValues() : ((LineSeries) series).getYValues();
			for (double value : values) {
				// Infinite values are skipped as well as NaN, so the range stays finite.
				if (!Double.isNaN(value) && !Double.isInfinite(value)) {
					min = Math.min(min, value);
					max = Math.max(max, value);
				}
			}
		}
		// This is only true when no visible series has a finite value.
		if (min > max) {
			min = 0;
			max = 1;
		} else if (min == max) {
			min -= 0.5;
			max += 0.5;
		}
		lower = min;
		upper = max;
	}

	/** Set by the chart's layout: the width (x) or height (y) of the plot area. */
	public void setLength(int length) {
		// Negative or zero lengths from a small layout become 1.
		this.length = Math.max(1, length);
	}

	public int getPixelCoordinate(double dataCoordinate) {
		double ratio = (dataCoordinate - lower) / (upper - lower);
		// y counts from the top, hence 1 - ratio. With range 0..10 and length 200, the value 2.5
		// maps to x 50 and y 150.
		return horizontal ? (int) Math.round(ratio * length) : (int) Math.round((1 - ratio) * length);
	}

	public double getDataCoordinate(int pixelCoordinate) {
		double ratio = (double) pixelCoordinate / length;
		if (!horizontal) {
			ratio = 1 - ratio;
		}
		return lower + ratio * (upper - lower);
	}

	/**
	 * @return the tick values inside the range, on a 1, 2 or 5 times a power of ten step that
	 *         leaves at least TICK_SPACING pixels between two ticks
	 */
	public List<BigDecimal> getTickValues() {
		List<BigDecimal> ticks = new ArrayList<BigDecimal>();
		double range = upper - lower;
		// For example, length 375 allows 7 ticks. A range of 0..10 gives rough 1.43, magnitude 1,
		// and so step 2.
		int maxTicks = Math.max(1, length / TICK_SPACING);
		double rough = range / maxTicks;
		double magnitude = Math.pow(10, Math.floor(Math.log10(rough)));
		double step = magnitude;
		for (double factor : new double[] { 1, 2, 5, 10 }) {
			step = factor * magnitude;
			if (step >= rough) {
				break;
			}
		}
		// Rounding to one significant digit drops binary float error: new BigDecimal(0.2) is not
		// exactly 0.2. Otherwise the sums would show long labels.
		BigDecimal stepValue = new BigDecimal(step).round(new java.math.MathContext(1));
		// The first tick is the smallest multiple of the step that is not below lower.
		BigDecimal value = new BigDecimal(Math.ceil(lower / step)).multiply(stepValue);
		// The tolerance keeps a tick that lies on upper despite rounding; the cap bounds the loop.
		for (int i = 0; value.doubleValue() <= upper + step * 1e-9 && i <= 1000; i++) {
			ticks.add(value.stripTrailingZeros());
			value = value.add(stepValue);
		}
		return ticks;
	}

	/** The text of a tick label. */
	public static String format(BigDecimal tickValue) {
		// A zero of any scale prints as "0".
		return tickValue.signum() == 0 ? "0" : tickValue.toPlainString();
	}
}
