/*
 * Persists the source files of one owner and numbers them in the order they are added. A transient
 * map from id to source is rebuilt from the persisted set by doGetSources. That map backs the
 * duplicate check in addSource and the lookups in removeSource and updateSource. Each new source
 * gets the next value of a stored counter as its index, and getSourceFiles returns the sources
 * sorted by that index.
 */
package com.obbebex.tessy.model.persistence.impl;

import com.obbebex.tessy.model.common.api.SourceFile;
import com.obbebex.tessy.model.persistence.api.ISourceFileDAO;
import com.obbebex.tessy.model.persistence.api.ISoureFileProviderDAO;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.eclipse.persistence.annotations.PrivateOwned;

@Entity
@Table( name = "SOURCE_PROVIDER" )
public class SourceFileProviderDAO implements Serializable, ISoureFileProviderDAO
{

    @Id
    @GeneratedValue( strategy = GenerationType.AUTO )
    @Column( name = "SOURCE_PROVIDER_ID" )
    private long                     fSourceProviderId;

    @OneToMany( mappedBy = "fSourceProvider" )
    @PrivateOwned
    private Set<SourceFileDAO>       fSources;

    /**
     * Stored counter that only grows, so indices are never reused. With sources 1, 2 and 3,
     * removing 2 and then adding a source gives the new one index 4.
     */
    @Column( name = "NEXT_SOURCE_INDEX" )
    private int                      fNextSourceIndex;

    /**
     * This is not persisted: after loading it is null until getSourceFiles rebuilds it, so the
     * remove and update methods depend on that call having been made first.
     */
    @Transient
    private Map<Long, SourceFileDAO> fSourcesMap;

    /**
     * Used by JPA when loading; fSources is then filled by the persistence provider.
     */
    SourceFileProviderDAO()
    {
    }

    /**
     * The flag only tells this constructor apart from the JPA one. It starts with empty
     * collections and persists right away.
     */
    SourceFileProviderDAO( final boolean dummy )
    {
        fSources = new HashSet<SourceFileDAO>();
        fSourcesMap = new HashMap<Long, SourceFileDAO>();
        PersistenceHelper.getInstance().persist( this );
    }

    @Override
    public Collection<ISourceFileDAO> getSourceFiles()
    {
        // Copies the index-ordered set into a read-only list; as a side effect the call rebuilds
        // fSourcesMap.
        List<ISourceFileDAO> result = new ArrayList<ISourceFileDAO>();
        result.addAll( doGetSources() );
        return Collections.unmodifiableList( result );
    }

    private Set<SourceFileDAO> doGetSources()
    {
        // The map is rebuilt from scratch on every call, so it matches fSources exactly.
        fSourcesMap = new HashMap<Long, SourceFileDAO>();
        for (SourceFileDAO i : fSources) {
            fSourcesMap.put( i.getId(), i );
        }
        // Sources sharing an index compare as equal, so the TreeSet keeps only one of them.
        Set<SourceFileDAO> result = new TreeSet<SourceFileDAO>( new Comparator<SourceFileDAO>()
        {
            @Override
            public int compare( final SourceFileDAO arg0, final SourceFileDAO arg1 )
            {
                return arg0.getIndex() - arg1.getIndex();
            }
        } );
        result.addAll( fSources );
        return result;
    }

    private SourceFileDAO doPutSource( final SourceFileDAO source )
    {
        // A source whose id is already mapped is returned unchanged. Otherwise it gets the next
        // index (a counter of 3 gives index 4), and both the source and the provider are merged.
        if (!fSourcesMap.containsKey( source.getId() )) {
            fSources.add( source );
            fSourcesMap.put( source.getId(), source );
            source.setIndex( ++fNextSourceIndex );
            PersistenceHelper.getInstance().merge( source );
            PersistenceHelper.getInstance().merge( this );
        }
        return source;
    }

    private void doRemoveSource( final SourceFile source )
    {
        // Matches by the model object's id; an unknown id does nothing.
        if (fSourcesMap.containsKey( source.getId() )) {
            SourceFileDAO _source = fSourcesMap.get( source.getId() );
            fSources.remove( _source );
            fSourcesMap.remove( Long.valueOf( source.getId() ) );
            PersistenceHelper.getInstance().remove( _source );
            PersistenceHelper.getInstance().merge( this );
        }
    }

    @Override
    public ISourceFileDAO addSource( final SourceFile source )
    {
        // After loading, builds the map on first use, ahead of the duplicate check in doPutSource.
        if (null == fSourcesMap) {
            doGetSources();
        }
        return doPutSource( new SourceFileDAO( this, source ) );
    }

    @Override
    public void removeSource( final SourceFile source )
    {
        doRemoveSource( source );
    }

    @Override
    public void updateSource( final SourceFile source )
    {
        // Ids missing from the map are ignored.
        SourceFileDAO _source = fSourcesMap.get( source.getId() );
        if (null != _source) {
            _source.updateSource( source );
        }
    }

}
