package com.obbebex.tessy.views.plot.chart.ext;

import com.obbebex.tessy.views.plot.chart.Chart;

import org.eclipse.swt.widgets.Composite;

/**
 * The chart the plot view shows; mouse and key events of its plot area reach the chart's
 * listeners (see Chart).
 */
public class InteractiveChart extends Chart {

	/**
	 * Adds nothing to Chart; every behaviour is Chart's own.
	 */
	public InteractiveChart(Composite parent, int style) {
		super(parent, style);
	}
}
