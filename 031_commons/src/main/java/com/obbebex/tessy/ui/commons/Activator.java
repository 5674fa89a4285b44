/*
 * Bundle activator that on start records the singleton instance and builds a property provider
 * from a configuration file under the shared config path. It registers that provider, a
 * link-matrix provider and a note-name provider with services obtained through
 * ServiceHelper.requireService. Static getProperty and setProperty search the provider's sections
 * and properties by exact, case-sensitive name, and setProperty persists after each change. Both
 * require start to have run, because the provider field is only set there; stop clears the
 * instance but leaves the provider field set.
 */
package com.obbebex.tessy.ui.commons;

import com.obbebex.ite.properties.api.Property;
import com.obbebex.ite.properties.api.PropertyProviderService;
import com.obbebex.ite.properties.api.Section;
import com.obbebex.ite.ui.views.api.MatrixProviderService;
import com.obbebex.ite.ui.views.api.NoteProviderNameService;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.ui.commons.provider.TessyLinkMatrixObjectProvider;
import com.obbebex.tessy.ui.commons.provider.TessyNoteNameProvider;
import com.obbebex.tessy.ui.commons.provider.TessyPropertyProvider;
import com.obbebex.ui.commons.helper.ServiceHelper;

import java.util.Iterator;
import java.util.List;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin
{
    public final static String PLUGIN_ID = "com.obbebex.tessy.ui.commons";

    /**
     * Set in start and cleared in stop, so getDefault returns null outside that span.
     */
    private static Activator fPlugin = null;
    /**
     * Built on each start; getProperty and setProperty dereference it without a null check.
     */
    private static TessyPropertyProvider fTessyPropertyProvider = null;

    @Override
    public void start( BundleContext context ) throws Exception
    {
        super.start(context);
        fPlugin = this;
        
        // For a config path of "/opt/cfg" this gives "/opt/cfg/config/tessy.conf".
        String filename = String.format("%s/config/tessy.conf",FileUtilities.getConfigPath());
        fTessyPropertyProvider = new TessyPropertyProvider( filename );
        ServiceHelper.requireService(PropertyProviderService.class).registerPropertyProvider( fTessyPropertyProvider );
        
        ServiceHelper.requireService(MatrixProviderService.class).registerProvider( new TessyLinkMatrixObjectProvider ());
        ServiceHelper.requireService(NoteProviderNameService.class).registerProvider( new TessyNoteNameProvider () );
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
    
    public static TessyPropertyProvider getPropertyProvider ()
    {
        return fTessyPropertyProvider;
    }
    
    /**
     * Returns the value of the first property named propertyName, searching all sections named
     * sectionName in list order; gives null when the provider has no sections or nothing matches.
     */
    public static String getProperty( String sectionName, String propertyName )
    {
        List<Section> sections = fTessyPropertyProvider.getSections();
        Property p;
        
        if( null == sections )
        {
            return null;
        }    
               
        for( Section s : sections )
        {
            if(s.getName().equals(sectionName))
            {
                List<Property> properties = s.getProperties();
                for( Iterator<Property> pIt = properties.iterator(); pIt.hasNext(); )
                {
                    p = pIt.next();
                    if( p.getName().equals( propertyName ) )
                    {
                        return p.getValue();
                    }
                }               
            }
        }
        return null;
    }
    
    /**
     * Only the first section with a matching name is used, because both branches return; when no
     * section has that name, nothing is changed or persisted.
     */
    public static void setProperty( String sectionName, String propertyName, String value )
    {
        List<Section> sections = fTessyPropertyProvider.getSections();
        Property p;
        
        if( null == sections )
        {
            return;
        }    

        for( Iterator<Section> sIt = sections.iterator(); sIt.hasNext(); )
        {
            Section s = sIt.next();
            if(s.getName().equals(sectionName))
            {
                List<Property> properties = s.getProperties();
                for( Iterator<Property> pIt = properties.iterator(); pIt.hasNext(); )
                {
                    p = pIt.next();
                    // Only the first property with that name is updated.
                    if( p.getName().equals( propertyName ) )
                    {
                        p.setValue( value );
                        // Writes the provider out after every single change.
                        fTessyPropertyProvider.persist ();
                        return;
                    }
                }  
                // if not found add a new one
                fTessyPropertyProvider.addProperty( sectionName, propertyName, value );
                fTessyPropertyProvider.persist ();
                return;
                
            }
        }
              
    }
}
