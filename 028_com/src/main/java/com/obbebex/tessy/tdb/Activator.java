package com.obbebex.tessy.tdb;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the test database bundle: gives access to the bundle's log.
 */
public class Activator extends Plugin {

    public static final String PLUGIN_ID = "com.obbebex.tessy.tdb"; //$NON-NLS-1$

    private static Activator plugin;

    @Override
    public void start(final BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    @Override
    public void stop(final BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    /**
     * @return the shared instance, null while the bundle is not active
     */
    public static Activator getDefault() {
        return plugin;
    }
}
