package com.obbebex.ite.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.BundleContext;

/**
 * Service lookup that keeps each single service it has found. A cached service is dropped when
 * any service of its type is registered, changed or unregistered, so the next call asks the
 * registry again.
 */
public class CacheBundleContextServiceLookup extends BundleContextServiceLookup {

    /**
     * Keyed by the requested type. A concurrent map is used because the listener removes entries
     * from whatever thread delivers service events.
     */
    private final Map<Class<?>, Object> cache = new ConcurrentHashMap<Class<?>, Object>();

    private ServiceListener listener;

    public CacheBundleContextServiceLookup(final BundleContext context) {
        super(context);
    }

    @Override
    public <T> T getService(final Class<T> type) {
        final Object cached = cache.get(type);
        if (cached != null) {
            return type.cast(cached);
        }
        final T service = super.getService(type);
        if (service != null) {
            // The listener is added only once a service has been found, so lookups that find
            // nothing register no listener.
            listen();
            cache.put(type, service);
        }
        return service;
    }

    /**
     * Synchronized so that concurrent first lookups add only one listener.
     */
    private synchronized void listen() {
        if (listener == null) {
            listener = new ServiceListener() {
                @Override
                public void serviceChanged(final ServiceEvent event) {
                    // objectClass lists every type the service was registered under. Entries are
                    // matched by class name.
                    for (final String name : (String[]) event.getServiceReference().getProperty("objectClass")) {
                        cache.keySet().removeIf(type -> type.getName().equals(name));
                    }
                }
            };
            getBundleContext().addServiceListener(listener);
        }
    }
}
