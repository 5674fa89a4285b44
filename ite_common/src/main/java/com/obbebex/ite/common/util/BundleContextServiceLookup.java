package com.obbebex.ite.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Service lookup that asks the OSGi service registry of a bundle context on every call. With
 * several services of one type, the one with the highest ranking (then the oldest) comes first.
 */
public class BundleContextServiceLookup implements ServiceLookup {

    private final BundleContext context;

    public BundleContextServiceLookup(final BundleContext context) {
        this.context = context;
    }

    protected BundleContext getBundleContext() {
        return context;
    }

    @Override
    public <T> T getService(final Class<T> type) {
        // Without a context, every lookup answers as if nothing were registered.
        if (context == null) {
            return null;
        }
        final ServiceReference<T> reference = context.getServiceReference(type);
        // getService may still answer null, e.g. when the service went away after the reference
        // was taken.
        return (reference == null) ? null : context.getService(reference);
    }

    @Override
    public <T> T requireService(final Class<T> type) {
        final T service = getService(type);
        if (service == null) {
            throw new IllegalStateException("Service not available: " + type.getName());
        }
        return service;
    }

    @Override
    public <T> List<T> getServices(final Class<T> type) {
        if (context == null) {
            return Collections.emptyList();
        }
        final List<ServiceReference<T>> references;
        try {
            // Copied so the list can be sorted. The Collection form answers an empty collection,
            // never null, when nothing matches.
            references = new ArrayList<ServiceReference<T>>(context.getServiceReferences(type, null));
        } catch (final InvalidSyntaxException e) {
            throw new IllegalStateException(e); // no filter is given, so this cannot happen
        }
        // natural order puts the preferred service last
        Collections.sort(references, Collections.reverseOrder());
        final List<T> services = new ArrayList<T>(references.size());
        for (final ServiceReference<T> reference : references) {
            final T service = context.getService(reference);
            // Services that could not be obtained are skipped, so the list may be shorter than the
            // references.
            if (service != null) {
                services.add(service);
            }
        }
        return services;
    }

    @Override
    public <T> List<T> requireServices(final Class<T> type) {
        final List<T> services = getServices(type);
        if (services.isEmpty()) {
            throw new IllegalStateException("Service not available: " + type.getName());
        }
        return services;
    }
}
