package com.obbebex.ui.commons.helper;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import com.obbebex.ite.common.util.BundleContextServiceLookup;

/**
 * Looks up OSGi services through the context of the UI base bundle.
 */
public final class ServiceHelper {

    private ServiceHelper() {
    }

    /** The registered service of the type; IllegalStateException when there is none. */
    public static <T> T requireService(Class<T> type) {
        // The bundle is null when this class was not loaded by OSGi. The lookup then gets a null
        // context.
        Bundle bundle = FrameworkUtil.getBundle(ServiceHelper.class);
        return new BundleContextServiceLookup(bundle == null ? null : bundle.getBundleContext()).requireService(type);
    }
}
