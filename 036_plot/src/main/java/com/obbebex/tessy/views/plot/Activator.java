package com.obbebex.tessy.views.plot;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in of the plot views; its preference store keeps the plot preferences.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.obbebex.tessy.views.plot_view"; //$NON-NLS-1$

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}
}
