package com.obbebex.tessy.views.plot.chart;

/**
 * The area of the chart in which the series are drawn.
 */
public interface IPlotArea {

	/**
	 * These listeners are called on every paint of the plot area, in the order they were added.
	 */
	void addCustomPaintListener(ICustomPaintListener listener);
}
