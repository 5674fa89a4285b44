package com.obbebex.ui.commons;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

import com.obbebex.ite.ui.views.api.MatrixProviderService;
import com.obbebex.ite.ui.views.api.NoteProviderNameService;
import com.obbebex.ite.ui.views.impl.MatrixProviderServiceImpl;
import com.obbebex.ite.ui.views.impl.NoteProviderNameServiceImpl;

/**
 * The plug-in of the UI base: its log, its dialog settings (where the persistable dialogs keep
 * their bounds and choices), and the provider registries of the link matrix and the note view,
 * which it registers as OSGi services.
 */
public class Activator extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "com.obbebex.ui.commons";

    private static Activator plugin;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
        context.registerService(MatrixProviderService.class, new MatrixProviderServiceImpl(), null);
        context.registerService(NoteProviderNameService.class, new NoteProviderNameServiceImpl(), null);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    public static Activator getDefault() {
        return plugin;
    }

    /** Logs to the plug-in log, or to stderr while the plug-in is not started. */
    static void log(Throwable t) {
        IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, String.valueOf(t.getMessage()), t);
        if (plugin != null) {
            plugin.getLog().log(status);
        } else {
            t.printStackTrace();
        }
    }
}
