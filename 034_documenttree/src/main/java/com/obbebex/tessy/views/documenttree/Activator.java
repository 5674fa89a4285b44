/*
 * Bundle activator that keeps the running plug-in instance in a static field from start until
 * stop, so getDefault returns it only while the bundle is active. getRefreshService looks up a
 * RefreshService in the OSGi service registry through this bundle's context.
 */
package com.obbebex.tessy.views.documenttree;

import com.obbebex.ite.ui.views.helper.RefreshService;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Activator  extends AbstractUIPlugin {
    public static final String PLUGIN_ID = "com.obbebex.tessy.views.documenttree"; //$NON-NLS-1$

    private static Activator fPlugin;


    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        fPlugin = this;
    }

    /**
     * Returns null when no RefreshService is registered or the registered object is not a
     * RefreshService; the service is fetched on each call and the reference is not released here.
     */
    public RefreshService getRefreshService() {
        BundleContext context = fPlugin.getBundle().getBundleContext();
        ServiceReference reference = context.getServiceReference(RefreshService.class);
        if (reference != null) {
            Object service = context.getService(reference);
            if (RefreshService.class.isInstance(service)) {
                return RefreshService.class.cast(service);
            }
        }
        return null;
    }


    @Override
    public void stop(BundleContext context) throws Exception {
        fPlugin = null;
        super.stop(context);
    }

    public static Activator getDefault() {
        return fPlugin;
    }

}
