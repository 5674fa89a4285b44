/*
 * Holds the chart's single x axis and single y axis, and lets adjustRange refit both to the
 * visible series.
 */
package com.obbebex.tessy.views.plot.chart.internal.axis;

import com.obbebex.tessy.views.plot.chart.Chart;

/**
 * The chart's one x axis and one y axis.
 */
public class AxisSet {

	private final Axis[] xAxes;
	private final Axis[] yAxes;

	public AxisSet(Chart chart) {
		xAxes = new Axis[] { new Axis(chart, true) };
		yAxes = new Axis[] { new Axis(chart, false) };
	}

	/**
	 * Only id 0 exists; any other id throws ArrayIndexOutOfBoundsException.
	 */
	public Axis getXAxis(int id) {
		return xAxes[id];
	}

	public Axis getYAxis(int id) {
		return yAxes[id];
	}

	public void adjustRange() {
		xAxes[0].adjustRange();
		yAxes[0].adjustRange();
	}
}
