/*
 * Sets JVM system properties and runs two preference initializers when the activator is
 * constructed, before the bundle starts. On start it stores the running instance and its bundle
 * context in static fields so that static callers such as Application can reach them. The getters
 * return null until start has run. The tessy.conf accessors only forward to another activator
 * class.
 */
package com.obbebex.tessy.application;

import com.obbebex.ite.model.preferences.ItePreferenceInitializer;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.model.preferences.TessyPreferenceInitializer;
import com.obbebex.tessy.model.service.Services;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "com.obbebex.tessy.application";
	
	// The shared instance
	private static Activator	fPlugin;
	/**
	 * Written on start and never cleared, so after stop it still holds the last context.
	 */
	private static BundleContext fBundleContext;
	
	/**
	 * The constructor
	 */
	public Activator() {
		System.setProperty("com.obbebex.tessy.application.tessyMode", "1");
		
		// Only a missing value is filled in, so an install directory already supplied as a system
		// property takes precedence over the computed path.
		if(System.getProperty("com.obbebex.tessy.application.installDir") == null) {
			System.setProperty("com.obbebex.tessy.application.installDir", FileUtilities.getInstallPath()) ;
		}
		System.setProperty("productVersion", FileUtilities.getTessyVersion());
		// This runs in the constructor, so the preference service must already be available when
		// the bundle is instantiated; the ITE initializer runs before the TESSY one.
		PreferenceService service = Services.require(PreferenceService.class);
		service.initialize(new ItePreferenceInitializer());
		service.initialize(new TessyPreferenceInitializer());
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Assigned after super.start, so getDefault returns null until the bundle has fully
		// started.
		fPlugin = this;
		fBundleContext = context;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Only the instance is cleared; the bundle context field keeps its last value.
		fPlugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return fPlugin;
	}

	public static BundleContext getBundleContext() {
		return fBundleContext;
	}

	/** The tessy.conf property; read and written through the common UI plug-in that holds the file. */
	public static String getProperty(String sectionName, String propertyName) {
		// A class with the same simple name in another package owns the file, hence the fully
		// qualified call.
		return com.obbebex.tessy.ui.commons.Activator.getProperty(sectionName, propertyName);
	}

	public static void setProperty(String sectionName, String propertyName, String value) {
		com.obbebex.tessy.ui.commons.Activator.setProperty(sectionName, propertyName, value);
	}

	
}
