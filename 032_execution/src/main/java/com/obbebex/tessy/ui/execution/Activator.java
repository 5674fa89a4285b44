package com.obbebex.tessy.ui.execution;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the test execution user interface bundle; its preference store holds the
 * execution preferences.
 */
public class Activator extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "com.obbebex.tessy.ui.execution";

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
