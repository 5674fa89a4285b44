/*
 * Holds the plot view's preference store, taken from the plugin activator, and the key of the
 * series-symbols setting.
 */
package com.obbebex.tessy.views.plot.preferences;

import com.obbebex.tessy.views.plot.Activator;

import org.eclipse.jface.preference.IPreferenceStore;

public class PlotPreferences {

	static public final IPreferenceStore STORE = Activator.getDefault().getPreferenceStore();

	public static final String ALWAYS_SHOW_SERIES_SYMBOLS = "Always show series symbols";
	
	
}
