package com.obbebex.tessy.coverageviewer.core;

import java.util.ArrayList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

    // The plug-in ID
    public static final String PLUGIN_ID = "com.obbebex.tessy.coverageviewer";

    // The shared instance
    private static Activator plugin;
    
    /**
     * Error texts accumulate for the whole session until clearErrorList is called; the list is
     * shared and not synchronized.
     */
    private static ArrayList<String> errors = new ArrayList<String>();

    /**
     * The constructor
     */
    public Activator() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext
     * )
     */
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // The shared instance is set after super.start, so getDefault returns null before start
        // and after stop.
        plugin = this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext
     * )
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
    public static Activator getDefault() {
        // Returns null outside the start/stop window of the bundle.
        return plugin;
    }

    public static void logInfo(String text) {
    }

    /**
     * The message is recorded locally first, so it is kept even if getDefault returns null and the
     * log call throws.
     */
    public static void logError(String text, Throwable ex) {
        errors.add(text);
        getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, -1, text, ex));
    }

    /**
     * Returns an image descriptor for the image file at the given plug-in
     * relative path
     * 
     * @param path
     *            the path
     * @return the image descriptor
     */
    public static ImageDescriptor getImageDescriptor(String path) {
        return imageDescriptorFromPlugin(PLUGIN_ID, path);
    }
    
    public static ArrayList<String> getErrorList() {
        // Returns the live list, so callers see later additions and clearErrorList empties their
        // view too.
        return errors;
    }
    
    public static void clearErrorList() {
        errors.clear();
    }
}
