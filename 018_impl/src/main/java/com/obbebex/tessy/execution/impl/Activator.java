/*
 * Keeps the bundle's running Plugin instance in a static field, set in start after the superclass
 * has started and cleared in stop before it stops, so getDefault returns null outside that span.
 */
package com.obbebex.tessy.execution.impl;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the execution service bundle.
 */
public class Activator extends Plugin {

    public static final String PLUGIN_ID = "com.obbebex.tessy.execution.impl";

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
