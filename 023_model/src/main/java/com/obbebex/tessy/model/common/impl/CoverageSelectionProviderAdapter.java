/*
 * Reads and writes a tree object's coverage selection through that object's persistence object,
 * which must implement ICoverageSelectionProviderDAO. Reading looks up the stored id in the
 * project's coverage configuration, and moves up through the parents until some level resolves.
 * Writing stores the id and fires a PROPERTY event only when the id changed. If an object's
 * persistence object is missing or of another type, reads return CoverageSelection.NONE and writes
 * do nothing.
 */
package com.obbebex.tessy.model.common.impl;

import com.obbebex.event.api.EventService;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.tessy.model.common.api.CoverageConfiguration;
import com.obbebex.tessy.model.common.api.CoverageSelection;
import com.obbebex.tessy.model.common.api.CoverageSelectionProvider;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.persistence.api.ICoverageSelectionProviderDAO;

public class CoverageSelectionProviderAdapter implements CoverageSelectionProvider
{
    private final TessyObject< ? > tessyObject;
    private final EventService eventService;

    /**
     * The constructor is package-private; DocumentAdapter builds one, passing itself and its event
     * service.
     */
    CoverageSelectionProviderAdapter( TessyObject< ? > tessyObject, EventService eventService ) {
        this.tessyObject = tessyObject;
        this.eventService = eventService;
    }

    @Override
    public CoverageSelection getCoverageSelection()
    {
        return doGetCoverageSelection( tessyObject );
    }

    @Override
    public void setCoverageSelection( CoverageSelection theSelection )
    {
        ICoverageSelectionProviderDAO persistence = getPersistence( tessyObject );
        if( persistence == null ) return;

        // A null selection is stored as id 0. When read back, id 0 is looked up like any other id,
        // so the result depends on the configuration and on the parents.
        long id = theSelection == null ? 0 : theSelection.getId();

        // Writing the id that is already stored returns early, so a write that changes nothing
        // fires no event.
        if( id == persistence.getCoverageSelectionId() )
            return;

        persistence.setCoverageSelectionId( id );
        this.eventService.fireEvent( tessyObject, CommonEvent.PROPERTY );
    }

    // Falls back to the parent's selection when this object's id is not found
    private CoverageSelection doGetCoverageSelection( TessyObject< ? > tessyObject )
    {
        ICoverageSelectionProviderDAO persistence = getPersistence( tessyObject );
        if( persistence == null ) return CoverageSelection.NONE;

        long id = persistence.getCoverageSelectionId();
        // Each level of the recursion uses the configuration of that level's own project.
        CoverageConfiguration configuration = tessyObject.getProject().getCoverageConfiguration();
        CoverageSelection result = configuration.findCoverageSelection( id );
        if( result != null ) return result;

        // The recursion ends at a null parent, or at a parent whose persistence object is not a
        // coverage DAO, which yields NONE. A parent that is not a TessyObject fails the cast.
        return doGetCoverageSelection( ( TessyObject< ? > )tessyObject.getParent() );
    }

    private static ICoverageSelectionProviderDAO getPersistence( TessyObject< ? > theTessyObject )
    {
        if( theTessyObject == null ) return null;

        Object persistenceObject = theTessyObject.getPersistanceObject();
        // instanceof is also false for a null persistence object, so that case returns null here.
        if( !( persistenceObject instanceof ICoverageSelectionProviderDAO ) )
        {
            return null;
        }

        return ( ICoverageSelectionProviderDAO )persistenceObject;
    }
}
