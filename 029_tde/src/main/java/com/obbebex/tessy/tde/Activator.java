package com.obbebex.tessy.tde;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Plugin activator of the test data editor; its preference store holds the editor's own settings
 * (e.g. Preferences.TDE.HighlightUndefinedValues) and its log takes the editor's errors.
 */
public class Activator extends AbstractUIPlugin
{
    public final static String PLUGIN_ID = "com.obbebex.tessy.perspective.tde";

    private static Activator fPlugin = null;

    @Override
    public void start( BundleContext context ) throws Exception
    {
        super.start(context);
        fPlugin = this;
    }

    @Override
    public void stop( BundleContext context ) throws Exception
    {
        fPlugin = null;
        super.stop(context);
    }

    public static Activator getDefault ()
    {
        return fPlugin;
    }
}
