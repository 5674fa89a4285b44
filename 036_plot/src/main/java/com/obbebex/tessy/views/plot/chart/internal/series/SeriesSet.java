/*
 * Keeps the chart's line series in one list that bringToFront, sendToBack and sendBackward reorder
 * by moving entries to its end, its start or one place towards the start. Series are found by id
 * with a linear search. Creating a series under an id already in use removes the old one first, so
 * each id occurs at most once.
 */
package com.obbebex.tessy.views.plot.chart.internal.series;

import com.obbebex.tessy.views.plot.chart.ISeries;
import com.obbebex.tessy.views.plot.chart.ISeriesSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The chart's series in drawing order.
 */
public class SeriesSet implements ISeriesSet {

	private final List<LineSeries> series = new ArrayList<LineSeries>();

	@Override
	public ISeries createSeries(ISeries.SeriesType type, String id) {
		if (id == null || id.trim().isEmpty()) {
			throw new IllegalArgumentException("series id is empty");
		}
		// Replaces any series with this id; the new one goes to the end of the list, not to the
		// old one's position.
		deleteSeries(id);
		LineSeries created = new LineSeries(id);
		series.add(created);
		return created;
	}

	@Override
	public ISeries[] getSeries() {
		return series.toArray(new ISeries[series.size()]);
	}

	@Override
	public void deleteSeries(String id) {
		int index = indexOf(id);
		if (index >= 0) {
			series.remove(index);
		}
	}

	@Override
	public void bringToFront(String id) {
		int index = indexOf(id);
		if (index >= 0) {
			series.add(series.remove(index));
		}
	}

	@Override
	public void sendToBack(String id) {
		int index = indexOf(id);
		if (index >= 0) {
			series.add(0, series.remove(index));
		}
	}

	@Override
	public void sendBackward(String id) {
		int index = indexOf(id);
		// Index 0 cannot move further back, and the same test rules out -1 for an unknown id; e.g.
		// the series at index 2 moves to 1 and the one at 1 shifts to 2.
		if (index > 0) {
			series.add(index - 1, series.remove(index));
		}
	}

	private int indexOf(String id) {
		for (int i = 0; i < series.size(); i++) {
			if (series.get(i).getId().equals(id)) {
				return i;
			}
		}
		return -1;
	}
}
