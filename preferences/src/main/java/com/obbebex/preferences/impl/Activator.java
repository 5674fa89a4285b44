/*
 * Registers a new PreferenceServiceImpl under PreferenceService on start and keeps the
 * registration, which stop unregisters, so stop needs a completed start.
 */
package com.obbebex.preferences.impl;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import com.obbebex.preferences.api.PreferenceService;

/**
 * Registers the program's preference service as an OSGi service under {@link PreferenceService}.
 */
public class Activator implements BundleActivator {

    private ServiceRegistration<PreferenceService> registration;

    @Override
    public void start(BundleContext context) {
        registration = context.registerService(PreferenceService.class, new PreferenceServiceImpl(), null);
    }

    @Override
    public void stop(BundleContext context) {
        // Unregistering here withdraws the service from other bundles before this one stops.
        registration.unregister();
    }
}
