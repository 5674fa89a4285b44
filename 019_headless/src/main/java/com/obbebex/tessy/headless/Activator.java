/*
 * Prepares the headless plug-in's environment while the Activator is being constructed. The
 * constructor sets system properties, initializes preference defaults and writes install locations
 * to a user preferences node, in that order. The order in which the framework calls start() and
 * stop() governs the shared static instance.
 */
package com.obbebex.tessy.headless;

import com.obbebex.ite.model.preferences.ItePreferenceInitializer;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.model.preferences.TessyPreferenceInitializer;
import com.obbebex.tessy.model.service.Services;

import java.util.prefs.Preferences;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The Activator controls the plug-in life cycle
 */
public class Activator extends Plugin {

	public static final String PLUGIN_ID = "com.obbebex.tessy.headless";
	public static final String APPLICATION_ID = "com.obbebex.tessy.application";
	
	/**
	 * Set only between start() and stop(), so it is null while the constructor runs.
	 */
	private static Activator plugin;
	
	/**
	 * Creates a new Activator
	 */
	public Activator() {
		initProperties();
		initPreferences();
		initRegistry();
	}
	
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }
	
	public static Activator getDefault() {
		return plugin;
	}                
	
	/**
	 * tessyMode and productVersion are always overwritten, but an installDir already set, for
	 * example by a -D option, is kept.
	 */
	private static void initProperties() {
		
		System.setProperty("com.obbebex.tessy.application.tessyMode", "1");	
		
		// install dir
		if (System.getProperty("com.obbebex.tessy.application.installDir") == null) {
			System.setProperty("com.obbebex.tessy.application.installDir", FileUtilities.getInstallPath());
		}
		
		System.setProperty("productVersion", FileUtilities.getTessyVersion());
		
	}
	
	/**
	 * Defaults are registered with the ITE initializer first and the TESSY initializer second.
	 */
	private static void initPreferences() {

		PreferenceService pref_srv = Services.require(PreferenceService.class);
		pref_srv.initialize(new ItePreferenceInitializer());
		pref_srv.initialize(new TessyPreferenceInitializer());		

	}
	
	private static void initRegistry() {
		
		try {
			
			// The parent of this package's user node is the node for com.obbebex.tessy, so the
			// "install" child lives beside the headless node.
			Preferences root = Preferences.userNodeForPackage(Activator.class).parent();
			Preferences node = root.node("install");
			
			node.put("Install Path", FileUtilities.getInstallPath());
			node.put("Test Area", FileUtilities.getTestArea());
			
		} catch (Throwable t) {
			// Called from the constructor, before start() has set the plugin instance
			if (getDefault() != null) {
				getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, t.getMessage(), t));
			} else {
				t.printStackTrace();
			}
		}
		
	}
	
}
