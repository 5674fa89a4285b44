package com.obbebex.tessy.plot.chart;

import org.eclipse.swt.widgets.Display;

/**
 * The one plot file generator of the program. The application initializes it at start with the
 * display the plots are drawn on; null lets the generator use the display of the current thread
 * or the default one when it draws.
 */
public class PlotFileGenerator {

	private static PlotFileGenerator fInstance;

	private final Display fDisplay;

	private PlotFileGenerator(Display display) {
		fDisplay = display;
	}

	/**
	 * Each call replaces the instance; synchronized so concurrent initializers cannot interleave.
	 */
	public static synchronized void initializeInstance(Display display) {
		fInstance = new PlotFileGenerator(display);
	}
}
