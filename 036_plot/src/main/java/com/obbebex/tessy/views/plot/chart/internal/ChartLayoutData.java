package com.obbebex.tessy.views.plot.chart.internal;

/**
 * Class that supplies hint for the chart about the size.
 */
public class ChartLayoutData {

	/**
	 * The width hint of the chart.
	 */
	public int widthHint;

	/**
	 * The height hint of the chart.
	 */
	public int heightHint;

	/**
	 * Creates a new instance.
	 * @param widthHint The width hint of the chart.
	 * @param heightHint The height hint of the chart.
	 */
	public ChartLayoutData(int widthHint, int heightHint) {
		// Stored as given with no range check; a negative or zero value passes through unchanged.
		this.widthHint = widthHint;
		this.heightHint = heightHint;
	}
}
