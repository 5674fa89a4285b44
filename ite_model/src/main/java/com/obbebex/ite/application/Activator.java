package com.obbebex.ite.application;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator of the model platform; keeps the bundle context for the helpers.
 */
public class Activator implements BundleActivator {

	private static BundleContext context;

	public static BundleContext getContext() {
		return context;
	}

	/**
	 * Projects are only kept locally here (there is no server to log in to), so the login is
	 * always local.
	 */
	public static boolean isLocalLogin() {
		return true;
	}

	@Override
	public void start(BundleContext bundleContext) {
		context = bundleContext;
	}

	@Override
	public void stop(BundleContext bundleContext) {
		context = null;
	}
}
