package com.obbebex.tessy.views.plot.chart.internal.axis;

import com.obbebex.tessy.views.plot.chart.Chart;
import com.obbebex.tessy.views.plot.chart.internal.Title;

import org.eclipse.swt.SWT;

/**
 * Title of an axis: "X axis" or "Y axis" until it is set.
 */
public class AxisTitle extends Title {

	private final boolean horizontal;

	public AxisTitle(Chart chart, boolean horizontal) {
		super(chart, SWT.NONE);
		this.horizontal = horizontal;
		// Title's constructor asked for the default text while horizontal was still false, so it
		// is set again here.
		setText(getDefaultText());
	}

	@Override
	protected String getDefaultText() {
		return horizontal ? "X axis" : "Y axis";
	}
}
