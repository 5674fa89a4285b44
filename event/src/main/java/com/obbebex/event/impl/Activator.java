package com.obbebex.event.impl;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import com.obbebex.event.api.EventService;

/**
 * Registers the one event service of the program as an OSGi service under {@link EventService}.
 */
public class Activator implements BundleActivator {

    private EventServiceImpl service;
    private ServiceRegistration<EventService> registration;

    @Override
    public void start(BundleContext context) {
        service = new EventServiceImpl();
        registration = context.registerService(EventService.class, service, null);
    }

    @Override
    public void stop(BundleContext context) {
        registration.unregister();
        service.dispose();
    }
}
