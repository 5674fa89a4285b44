package com.obbebex.tessy.views.plot.chart;

/**
 * The series of a chart in drawing order: the first is drawn first, so it lies at the back.
 */
public interface ISeriesSet {

	/**
	 * Creates a series; one that has the same id is replaced.
	 */
	ISeries createSeries(ISeries.SeriesType type, String id);

	ISeries[] getSeries();

	void deleteSeries(String id);

	void bringToFront(String id);

	void sendToBack(String id);

	/**
	 * Moves a series one place back; the rearmost series stays where it is.
	 */
	void sendBackward(String id);
}
