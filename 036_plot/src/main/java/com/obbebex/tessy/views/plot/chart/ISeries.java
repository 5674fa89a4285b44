package com.obbebex.tessy.views.plot.chart;

/**
 * A data series of the chart: y values over x values, identified by its id.
 */
public interface ISeries {

	/**
	 * LINE is the only type; SeriesSet creates a LineSeries whatever type is given.
	 */
	enum SeriesType {
		LINE
	}

	String getId();

	void setXSeries(double[] series);

	void setYSeries(double[] series);

	void setVisible(boolean visible);

	boolean isVisible();
}
