package com.obbebex.tessy.scenarioeditor.base;

import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestRun;
import com.obbebex.ui.commons.UI;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class SCEActivator extends AbstractUIPlugin {

	/**
	 * Built when the activator object is created, so the current thread must own a Display; on any
	 * other thread Display.getCurrent() returns null.
	 */
	public final Color
		WHITE = new Color(Display.getCurrent(), 0xFF, 0xFF, 0xFF),
		BLACK = new Color(Display.getCurrent(), 0x00, 0x00, 0x00);
	
	public static final String PLUGIN_ID = "com.obbebex.tessy.scenarioeditor"; //$NON-NLS-1$

	// Default preference file to be loaded from the bundle (not from user setting wrote in workspace)
	private static final String PREFERENCES_DEFAULT = "default.pref";

	/**
	 * Keyed by RGB value, so each colour is allocated once and shared by all callers.
	 */
	private Map<RGB, Color> sharedColors = new HashMap<RGB, Color>();
	private PreferenceStore extendedPreferenceStore;
	
	// The shared instance
	private static SCEActivator plugin;

	/**
	 * The shared instance is set only after super.start, so getDefault() stays null until the
	 * bundle has started.
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	/**
	 * Clears the shared instance before the framework stops the bundle; static helpers called
	 * afterwards get a null default.
	 */
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static SCEActivator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/**
	 * An explicit work path property wins; otherwise the folder of the scenario content path is
	 * used, then the working folder of the document tree's selection, else null.
	 */
	public String getWorkingPath() {
		String path = System.getProperty("-sceWorkPath");
		if(path==null)
			path = extractModulePath(getScenarioContent());
		// inside the program: the module of the module, test object or test run selected in its document tree
		Module selected = path == null ? getModule(UI.getSelectedElement("com.obbebex.tessy.views.DocumentTreeView", TessyObject.class)) : null;
		if(selected != null) {
			path = selected.getWorkingFolder().getPath();
			System.setProperty("-sceWorkPath", path); // handed on as the file server's TESTOBJECTCHANGE does
		}
		return path;
	}
	/** The module of a selected module, test object or test run, else null. */
	public static Module getModule(TessyObject<?> selected) {
		if (selected instanceof TestObject) {
			return ((TestObject) selected).getModule();
		} else if (selected instanceof TestRun) {
			return ((TestRun) selected).getModule();
		}
		return selected instanceof Module ? (Module) selected : null;
	}
	public String getScenarioIDBContent() {
		return System.getProperty("-scenarioIDBContent");
	}
	public String getScenarioContent() {
		return System.getProperty("-scenarioContent");
	}
	/**
	 * Cuts at the last file separator, e.g. "/a/b.xml" gives "/a"; a path without one makes
	 * substring throw.
	 */
	private String extractModulePath(String u) {
		if(u != null)
			return  u.substring(0, u.lastIndexOf(java.io.File.separatorChar));
		else 
			return null;
	}
		
	/**
	 * Colors are created on the current display, or on the default display when called from a
	 * non-UI thread, and then cached for the plugin lifetime.
	 */
	public static Color getColor(RGB rgb) {
		Assert.isNotNull(rgb);

		Display display = Display.getCurrent();
		if (display == null) {
			display = Display.getDefault();
		}

		Color color = getDefault().sharedColors.get(rgb);
		if (color == null) {
			color = new Color(display, rgb);
			getDefault().sharedColors.put(rgb, color);
		}
		return color;
	}

	/**
	 * Disposes but does not clear the map, so cached colors must not be handed out after this
	 * runs.
	 */
	private void disposeColors() {
		for (Color color : sharedColors.values()) {
			color.dispose();
		}
	}
	
	public static void logInfo(String msg) {
		getDefault().getLog().log(new Status(IStatus.INFO, PLUGIN_ID, msg));
	}

	public static void logWarning(String msg) {
		getDefault().getLog().log(new Status(IStatus.WARNING, PLUGIN_ID, msg));
	}

	public static String getResourceString(String key) {
		return null;
	}

	public Color getWHITE() {
		return WHITE;
	}

	public Color getBLACK() {
		return BLACK;
	}

	/**
	 * Built lazily on first call from the default file shipped in the bundle; later calls return
	 * the same store. If the entry is missing, url is null and getFile() throws.
	 */
	public IPreferenceStore getAppPreferenceStore() {
		if (extendedPreferenceStore == null) {
		      URL url = getBundle().getEntry(PREFERENCES_DEFAULT);
		      try {
		    	  url = FileLocator.toFileURL(url);
		      } catch (IOException e) {
		    	  e.printStackTrace();
		      }
		      String defaultFile = url.getFile();
		      extendedPreferenceStore = new PreferenceStore(defaultFile.toString());

		      try {
		    	  extendedPreferenceStore.load();
		      } catch (java.io.IOException e) {
		    	  e.printStackTrace();
		      }
		      extendedPreferenceStore.list(System.out);
		      return extendedPreferenceStore;
		} else {
			return extendedPreferenceStore;
		}
	}
	
	public static void logError(String msg, Throwable e) {
		getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, -1, msg, e));
	}
}
