/*
 * OSGi bundle activator whose start and stop callbacks have empty bodies; it also exposes the
 * plugin identifier as a public constant.
 */
package com.obbebex.tessy.services;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    public static final String PLUGIN_ID = "com.obbebex.tessy.services";

    @Override
    public void start(BundleContext context) throws Exception {
    }

    @Override
    public void stop(BundleContext context) throws Exception {
    }
}
