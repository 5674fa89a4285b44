package com.obbebex.tessy.views.plot.chart.internal;

import com.obbebex.tessy.views.plot.chart.Chart;

/**
 * Class defining the Title for the chart.
 */
public class ChartTitle extends Title {

	private static final String DEFAULT_TEXT = "Chart Title";

	/**
	 * Creates a new instance.
	 * @param parent The chart instance which is the parent.
	 * @param style The style for the component.
	 */
	public ChartTitle(Chart parent, int style) {
		super(parent, style);
		// Uses the overridable getDefaultText() rather than the constant, so a subclass override
		// also sets the initial text.
		setText(getDefaultText());
	}

	@Override
	protected String getDefaultText() {
		return DEFAULT_TEXT;
	}

}
