/*
 * Styles a chart line series by signal type: actual, expected and input signals get solid
 * one-pixel lines in dark green, dark blue and dark yellow, lower and upper bounds get dashed blue
 * lines, and failed signals get red crosses with no line.
 */
package com.obbebex.tessy.views.plot.helper.internal;

import com.obbebex.tessy.idb.api.plots.SignalType;
import com.obbebex.tessy.views.plot.chart.ILineSeries;
import com.obbebex.tessy.views.plot.chart.LineStyle;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class PlotPreferences {
	
	public static void apply(SignalType signalType, ILineSeries signal){
		// The store comes from a class of the same simple name in another package, hence the fully
		// qualified reference.
		IPreferenceStore store = com.obbebex.tessy.views.plot.preferences.PlotPreferences.STORE;
		
		// When set, circle symbols of size 3 mark the points of every type except Failed, which
		// always uses crosses.
		boolean showSymbols = store.getBoolean("Always show series symbols"); //$NON-NLS-1$
		
		switch(signalType){
		case Actual:
			signal.setLineStyle(LineStyle.SOLID);
			signal.setLineWidth(1);
			// Display.getCurrent is non-null only on the UI thread, so apply must be called there.
			signal.setLineColor(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GREEN));
			signal.setSymbolColor(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GREEN));
			signal.setSymbolSize(3);
			signal.setSymbolType(showSymbols ? ILineSeries.PlotSymbolType.CIRCLE : ILineSeries.PlotSymbolType.NONE);
			break;
		case Expected:
			signal.setLineStyle(LineStyle.SOLID);
			signal.setLineWidth(1);
			signal.setLineColor(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_BLUE));
			signal.setSymbolColor(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_BLUE));
			signal.setSymbolSize(3);
			signal.setSymbolType(showSymbols ? ILineSeries.PlotSymbolType.CIRCLE : ILineSeries.PlotSymbolType.NONE);
			break;
		case Input:
			signal.setLineStyle(LineStyle.SOLID);
			signal.setLineWidth(1);
			signal.setLineColor(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_YELLOW));
			signal.setSymbolColor(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_YELLOW));
			signal.setSymbolSize(3);
			signal.setSymbolType(showSymbols ? ILineSeries.PlotSymbolType.CIRCLE : ILineSeries.PlotSymbolType.NONE);
			break;
		case Failed:
			// Failed points are drawn only as red crosses of size 5; no line color is set for this
			// type.
			signal.setLineStyle(LineStyle.NONE);
			signal.setLineWidth(4);
			signal.setSymbolType(ILineSeries.PlotSymbolType.CROSS);
			signal.setSymbolColor(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
			signal.setSymbolSize(5);
			break;
		case Lower:
			signal.setLineStyle(LineStyle.DASH);
			signal.setLineWidth(1);
			signal.setLineColor(Display.getCurrent().getSystemColor(SWT.COLOR_BLUE));
			signal.setSymbolColor(Display.getCurrent().getSystemColor(SWT.COLOR_BLUE));
			signal.setSymbolSize(3);
			signal.setSymbolType(showSymbols ? ILineSeries.PlotSymbolType.CIRCLE : ILineSeries.PlotSymbolType.NONE);
			break;
		case Upper:
			signal.setLineStyle(LineStyle.DASH);
			signal.setLineWidth(1);
			signal.setLineColor(Display.getCurrent().getSystemColor(SWT.COLOR_BLUE));
			signal.setSymbolColor(Display.getCurrent().getSystemColor(SWT.COLOR_BLUE));
			signal.setSymbolSize(3);
			signal.setSymbolType(showSymbols ? ILineSeries.PlotSymbolType.CIRCLE : ILineSeries.PlotSymbolType.NONE);
			break;
		// Any other signal type leaves the series styling untouched.
		default:
			break;
		}
	}
	
	
}
