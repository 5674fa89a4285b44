/*
 * Immutable bundle of a plot to print, the test item it is drawn for and the output folder, passed
 * from PrintJobItem to PrintJob and PrintUIJob.
 */
package com.obbebex.tessy.views.plot.print;

import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.views.plot.model.PlotObject;

public class PrintJobDescription {

	private final PlotObject plotObject;
	/**
	 * Null for TC_PLOT, a TestCase for TS_PLOT and a TestStep for ARRAY_PLOT descriptions.
	 */
	private final TestItem<?> testItem;
	private final String folder;

	public PrintJobDescription(PlotObject plotObject, TestItem<?> testItem, String folder) {
		this.plotObject = plotObject;
		this.testItem = testItem;
		this.folder = folder;
	}

	public PlotObject getPlotObject() {
		return plotObject;
	}

	public TestItem<?> getTestItem() {
		return testItem;
	}

	public String getFolder() {
		return folder;
	}
}
