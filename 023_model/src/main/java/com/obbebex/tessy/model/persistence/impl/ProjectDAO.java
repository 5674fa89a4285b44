/*
 * Persists a project as the root of a tree whose children are documents, and holds the project's
 * coverage selections. Name, comment, description, state, custom data and attribute calls are
 * forwarded to a privately owned AttributeProviderDAO, and the project reuses that provider's id
 * as its own key. Changes to the document set and the coverage-selection set are followed by a
 * merge through PersistenceHelper, so the stored state follows the in-memory sets. Documents are
 * ordered by an index from getChildIndex, whose counter is seeded once from the database, and
 * getChildren returns the documents sorted by that index.
 */
package com.obbebex.tessy.model.persistence.impl;

import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.common.api.CoverageType;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.persistence.api.IAttributeDAO;
import com.obbebex.tessy.model.persistence.api.IBaseDAO;
import com.obbebex.tessy.model.persistence.api.ICoverageSelectionDAO;
import com.obbebex.tessy.model.persistence.api.IDocumentDAO;
import com.obbebex.tessy.model.persistence.api.IProjectDAO;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.eclipse.persistence.annotations.PrivateOwned;

@Entity
@Table( name = "PROJECT" )
public class ProjectDAO implements Serializable, IProjectDAO
{

    /**
     * Native SQL for the highest INDEX stored in BASE among the DOCUMENT_PART rows of the project
     * passed as parameter 1; getChildIndex uses it to seed its counter.
     */
    @Transient
    static private final String      QUERY           = "SELECT MAX(B.INDEX) FROM BASE AS B, DOCUMENT_PART AS D WHERE (D.PROJECT_ID = ? AND B.BASE_ID = D.DOCUMENT_PART_ID)";

    @Transient
    private transient int            fNextIndex      = -1;
    /**
     * Primary key, copied from the attribute provider's id in the public constructor rather than
     * generated.
     */
    @Id
    @Column( name = "PROJECT_ID" )
    private long                     fProjectId;

    @OneToOne( cascade = CascadeType.ALL )
    @JoinColumn( name = "BASE_ID" )
    @PrivateOwned
    private AttributeProviderDAO     fAttributeProviderDAO;

    /**
     * The relation is mapped by each DocumentDAO's fProject field, so that field, not this set,
     * decides which project a stored document belongs to.
     */
    @OneToMany( mappedBy = "fProject", cascade = CascadeType.ALL )
    private Set<DocumentDAO>         fDocuments      = new HashSet<DocumentDAO>( 0 );

    /**
     * Id of the chosen coverage selection, kept as a plain column rather than a relation, so
     * nothing here ties it to an entry of fCoverageSelections.
     */
    @Column( name = "COVERAGESELECTION_ID" )
    private long                     fCoverageSelectionId;

    @OneToMany( cascade = CascadeType.ALL )
    @PrivateOwned
    private Set<CoverageSelectionDAO> fCoverageSelections = new HashSet<CoverageSelectionDAO>( 0 );

    /**
     * Used by JPA when loading; the fields are then filled from the database.
     */
    ProjectDAO()
    {
    }

    /**
     * The attribute provider is created first because the project's id is taken from it, and
     * persist comes last so the entity is written with its key and provider already set.
     */
    public ProjectDAO( final long foreign_id, final String name )
    {
        this();
        fAttributeProviderDAO = new AttributeProviderDAO( foreign_id, name );
        fProjectId = fAttributeProviderDAO.getId();
        PersistenceHelper.getInstance().persist( this );
    }

    @Override
    public IDocumentDAO createDocument( final String name )
    {
        // Documents created without a foreign id get 0.
        return createDocument( 0, name );
    }

    @Override
    public IDocumentDAO createDocument( final long foreign_id, final String name )
    {
        DocumentDAO result = new DocumentDAO( this, foreign_id, name );
        addChild( result );
        // The index is assigned after addChild. On its first call getChildIndex flushes, so the
        // document merged by addChild is written before the max-index query runs.
        result.setIndex( getChildIndex() );
        PersistenceHelper.getInstance().merge( result );
        PersistenceHelper.getInstance().merge( this );
        return result;
    }

    @Override
    public Collection<IDocumentDAO> getDocuments()
    {
        // Casts the sorted, read-only view from getChildren; its elements are DocumentDAO
        // instances, which are IDocumentDAO.
        return (Collection<IDocumentDAO>)getChildren();
    }

    @Override
    public boolean removeDocument( final IDocumentDAO document )
    {
        // Returns true in every case; removeChild drops the document from the set, removes the
        // entity and merges the project.
        removeChild( document );
        return true;
    }

    @Override
    public String getComment()
    {
        // This getter and the name, state, attribute and timestamp accessors below only forward to
        // the attribute provider.
        return fAttributeProviderDAO.getComment();
    }

    @Override
    public String getDescription()
    {
        return fAttributeProviderDAO.getDescription();
    }

    @Override
    public long getForeignId()
    {
        return fAttributeProviderDAO.getForeignId();
    }

    @Override
    public long getId()
    {
        // Not forwarded: this is the key held by the project itself, equal to the provider's id
        // when built through the public constructor.
        return fProjectId;
    }

    @Override
    public String getName()
    {
        return fAttributeProviderDAO.getName();
    }

    @Override
    public String getSpecification()
    {
        return fAttributeProviderDAO.getSpecification();
    }

    @Override
    public long getTessyState()
    {
        return fAttributeProviderDAO.getTessyState();
    }

    @Override
    public String getCustomData()
    {
        return fAttributeProviderDAO.getCustomData();
    }

    @Override
    public void setCustomData( final String data )
    {
        fAttributeProviderDAO.setCustomData( data );
    }

    @Override
    public void persist()
    {
        PersistenceHelper.getInstance().persist( this );
    }

    @Override
    public void remove()
    {
        PersistenceHelper.getInstance().remove( this );
    }

    @Override
    public void merge()
    {
        PersistenceHelper.getInstance().merge( this );
    }

    @Override
    public void setComment( final String comment )
    {
        fAttributeProviderDAO.setComment( comment );
    }

    @Override
    public void setDescription( final String description )
    {
        fAttributeProviderDAO.setDescription( description );
    }

    @Override
    public Object getLockObject()
    {
        return fAttributeProviderDAO.getLockObject();
    }

    @Override
    public void setForeignId( final long id )
    {
        fAttributeProviderDAO.setForeignId( id );
    }

    @Override
    public void setName( final String name )
    {
        fAttributeProviderDAO.setName( name );
    }

    @Override
    public void setSpecification( final String specification )
    {
        fAttributeProviderDAO.setSpecification( specification );
    }

    @Override
    public void setTessyState( final long state )
    {
        fAttributeProviderDAO.setTessyState( state );
    }

    @Override
    public void addChild( final Object child )
    {
        // Throws ClassCastException for anything other than a DocumentDAO. The project is merged
        // even when the document was already in the set.
        fDocuments.add( (DocumentDAO)child );
        PersistenceHelper.getInstance().merge( this );
    }

    @Override
    public void addChildren( final Collection<?> children )
    {
        // All elements are added before a single merge. A non-DocumentDAO element throws partway
        // through, leaving the earlier elements in the set without a merge.
        for (Object i : children) {
            fDocuments.add( (DocumentDAO)i );
        }
        PersistenceHelper.getInstance().merge( this );
    }

    @Override
    public IBaseDAO getChildByForeignId( final long foreign_id )
    {
        // Linear scan of the loaded documents; the first match wins, and null means no match.
        for (IDocumentDAO i : fDocuments) {
            if (foreign_id == i.getForeignId()) {
                return i;
            }
        }
        return null;
    }

    @Override
    public IBaseDAO getChildById( final long id )
    {
        // Same scan as getChildByForeignId, keyed by persistent id instead.
        for (IDocumentDAO i : fDocuments) {
            if (id == i.getId()) {
                return i;
            }
        }
        return null;
    }

    @Override
    public Collection<? extends IBaseDAO> getChildren()
    {
        // The TreeSet orders documents by index, and documents with the same index compare as
        // equal, so only the first of them added is kept. Example: indices 2, 1, 2 give two
        // entries, ordered 1 then 2.
        Set<IBaseDAO> result = new TreeSet<IBaseDAO>( new Comparator<IBaseDAO>()
        {
            @Override
            public int compare( final IBaseDAO arg0, final IBaseDAO arg1 )
            {
                return arg0.getIndex() - arg1.getIndex();
            }
        } );
        for (IBaseDAO i : fDocuments) {
            result.add( i );
        }
        // Read-only view of a freshly built set, so callers can't change fDocuments through it.
        return Collections.unmodifiableSet( result );
    }

    @Override
    public boolean hasChildren()
    {
        if (fDocuments.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public void removeChild( final Object child )
    {
        // Drops the document from the set, deletes the entity, then merges the project, in that
        // order.
        fDocuments.remove( child );
        PersistenceHelper.getInstance().remove( child );
        PersistenceHelper.getInstance().merge( this );
    }

    @Override
    public void removeChildren( final Collection<?> children )
    {
        // Elements that aren't DocumentDAO are skipped. Unlike removeChild, the matching documents
        // are not passed to remove; they are only dropped from the set before one merge.
        for (Object i : children) {
            if (i instanceof DocumentDAO) {
                fDocuments.remove( i );
            }
        }
        PersistenceHelper.getInstance().merge( this );
    }

    @Override
    public void removeAllChildren()
    {
        // Clears the set and merges once; no entity is removed individually here.
        fDocuments.clear();
        PersistenceHelper.getInstance().merge( this );
    }

    @Override
    public int getIndex()
    {
        // As the tree root, a project's index is fixed at 0, and setIndex ignores its argument.
        return 0;
    }

    @Override
    public void setIndex( final int index )
    {
    }

    @Override
    public void addAttribute( final IAttributeDAO attribute )
    {
        fAttributeProviderDAO.addAttribute( attribute );
    }

    @Override
    public void addAttribute( final Attribute<?> attribute )
    {
        fAttributeProviderDAO.addAttribute( attribute );
    }

    @Override
    public List<Attribute<?>> getAttributeList()
    {
        return fAttributeProviderDAO.getAttributeList();
    }

    @Override
    public Collection<IAttributeDAO> getAttributes()
    {
        return fAttributeProviderDAO.getAttributes();
    }

    @Override
    public long getTimestamp()
    {
        return fAttributeProviderDAO.getTimestamp();
    }

    @Override
    public void removeAttribute( final String name )
    {
        fAttributeProviderDAO.removeAttribute( name );
    }

    @Override
    public void removeAttributes( final Set<String> names )
    {
        fAttributeProviderDAO.removeAttributes( names );
    }

    @Override
    public void updateAttribute( final Attribute<?> attribute )
    {
        fAttributeProviderDAO.updateAttribute( attribute );
    }

    /**
     * Returns the next document index. The first call determines the highest stored index, falling back to the
     * loaded documents if the query fails.
     * 
     * @return next index
     */
    int getChildIndex()
    {
        // Already seeded: the next value is handed out without touching the database.
        if (-1 != fNextIndex) {
            return ++fNextIndex;
        }
        // Marks the counter as seeded. If the query yields no Integer, counting starts from 0, so
        // the first index handed out is 1.
        fNextIndex = 0;
        try {
            // Writes pending changes first so that documents added in this transaction are visible
            // to the native query.
            PersistenceHelper.getInstance().flush();
            EntityManager manager = PersistenceManager.getInstance().getEntityManager();
            // Serializes use of the shared EntityManager with other code that locks on it.
            synchronized (manager) {
                Query query = manager.createNativeQuery( QUERY );
                // The project id is passed narrowed to int.
                query.setParameter( 1, new Integer( (int)getId() ) );
                Object object = query.getSingleResult();
                // Any other result, such as the null that MAX returns over no rows, leaves the
                // counter at 0.
                if (object instanceof Integer) {
                    fNextIndex = (Integer)object;
                }
            }
        }
        catch (Throwable e) {
            // On any failure, takes the highest index among the documents already loaded. For
            // example, indices 3 and 7 give 7, and the method returns 8.
            for (DocumentDAO i : fDocuments) {
                fNextIndex = Math.max( fNextIndex, i.getIndex() );
            }
        }
        // Example: with a stored maximum of 4, this call returns 5, and later calls return 6, then
        // 7.
        return ++fNextIndex;
    }

    @Override
    public IBaseDAO getParentDAO()
    {
        // A project has no parent, being the root.
        return null;
    }

    @Override
    public long getCoverageSelectionId()
    {
        return fCoverageSelectionId;
    }

    @Override
    public void setCoverageSelectionId( final long id )
    {
        // An unchanged id skips the merge.
        if (id == fCoverageSelectionId) {
            return;
        }
        fCoverageSelectionId = id;
        PersistenceHelper.getInstance().merge( this );
    }

    @Override
    public Set<ICoverageSelectionDAO> getAllCoverageSelections()
    {
        // Returns a copy, so adding to or removing from the result doesn't change the project;
        // createCoverageSelection and removeCoverageSelection do that.
        return new HashSet<ICoverageSelectionDAO>( fCoverageSelections );
    }

    @Override
    public ICoverageSelectionDAO createCoverageSelection( final boolean isUserDefined, final String name, final TestType testType, final Collection<CoverageType> coverageTypes )
    {
        // The new selection is added to the owned set and saved through the project's merge, which
        // cascades to it.
        CoverageSelectionDAO result = new CoverageSelectionDAO( isUserDefined, name, testType, coverageTypes );
        fCoverageSelections.add( result );
        PersistenceHelper.getInstance().merge( this );
        return result;
    }

    @Override
    public boolean removeCoverageSelection( final ICoverageSelectionDAO coverageSelection )
    {
        // Merges only when the selection was actually in the set; @PrivateOwned then deletes it.
        if (fCoverageSelections.remove( coverageSelection )) {
            PersistenceHelper.getInstance().merge( this );
            return true;
        }
        return false;
    }
}
