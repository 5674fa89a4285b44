package com.obbebex.ui.commons.helper;

import org.osgi.framework.BundleContext;

import com.obbebex.ite.common.util.BundleContextServiceLookup;

/**
 * Looks up OSGi services through a given bundle context.
 */
public final class BundleContextHelper {

    private BundleContextHelper() {
    }

    /** The registered service of the type, or null when there is none. */
    public static <T> T lookupService(BundleContext context, Class<T> type) {
        // A new lookup is made on every call; nothing is cached between calls.
        return new BundleContextServiceLookup(context).getService(type);
    }
}
