/*
 * Wraps a test definition document as a top-level tree object under a project. The constructor
 * finds or creates the document's database record by the delegate's element id. Children are built
 * from the delegate's chapters, which become folders, and its test definitions, which become
 * modules, through TessyObjectFactory. Renaming, creating and removing all change the delegate
 * first and then call commit(), which commits the whole document and fires a STATE event. Coverage
 * selection goes through a CoverageSelectionProviderAdapter bound to this object. Copying creates
 * a new document in the same project and copies each child into it.
 */
package com.obbebex.tessy.model.common.impl;

import com.obbebex.event.api.EventService;
import com.obbebex.ite.model.common.api.document.DocumentPart;
import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.ite.testdefinition.api.TestDefinitionChapter;
import com.obbebex.ite.testdefinition.api.TestDefinitionDocument;
import com.obbebex.ite.testdefinition.api.TestDefinitionDocumentService;
import com.obbebex.tessy.model.common.TessyEnvironmentService;
import com.obbebex.tessy.model.common.api.AttributedObject;
import com.obbebex.tessy.model.common.api.CoverageSelection;
import com.obbebex.tessy.model.common.api.CoverageSelectionProvider;
import com.obbebex.tessy.model.common.api.DefaultCommitConflictCallback;
import com.obbebex.tessy.model.common.api.Document;
import com.obbebex.tessy.model.common.api.DropType;
import com.obbebex.tessy.model.common.api.Environment;
import com.obbebex.tessy.model.common.api.Folder;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.helper.NamingHelper;
import com.obbebex.tessy.model.persistence.api.IDocumentDAO;
import com.obbebex.tessy.model.persistence.api.IProjectDAO;
import com.obbebex.tessy.model.proxy.api.DocumentProxy;
import com.obbebex.tessy.model.proxy.impl.ITEDocumentProxy;
import com.obbebex.tessy.model.service.Services;

import java.util.ArrayList;
import java.util.List;

public class DocumentAdapter
    extends EnvironmentProviderAdapter< ITEDocumentProxy, IDocumentDAO, TestDefinitionDocument >
    implements Document, DocumentProxy
{

    private final CoverageSelectionProvider fCoverageSelectionProvider;
    /**
     * Preconditions: the delegate must have an element id, and the parent's persistence object
     * must be an IProjectDAO, or the cast throws ClassCastException. An existing record with this
     * foreign id is reused; otherwise one is created under the delegate's name.
     */
    DocumentAdapter( TessyObject< ? > parent, TestDefinitionDocument delegate, EventService theEventService )
    {
        super( parent, new ITEDocumentProxy( delegate ), theEventService );

        final Long id = delegate.getElementId();
        if( id == null ) throw new RuntimeException( "can't find id for delegate object" );

        IDocumentDAO persistence = null;
        IProjectDAO project =  ( IProjectDAO )parent.getPersistanceObject();
        // The child found by foreign id is cast to IDocumentDAO, so a child of another type with
        // the same id throws ClassCastException here.
        if( ( persistence = ( IDocumentDAO )project.getChildByForeignId( id ) ) == null )
        {
            persistence = project.createDocument( id, delegate.getName() );
        }

        // This covers the case where createDocument itself returns null.
        if( persistence == null ) throw new RuntimeException( "failed to create persistance object" );

        // This must run before the coverage adapter is used: that adapter reads
        // getPersistanceObject, and without a DAO it would return NONE and ignore writes.
        setPersistenceObject( persistence );

        this.getDatabaseFolder();
        this.getWorkingFolder();

        // fEventService is the inherited field, filled by the super constructor above, so this
        // line has to come after it.
        fCoverageSelectionProvider = new CoverageSelectionProviderAdapter( this, fEventService );

        // The document is the top of the tree: one without an environment of its own takes the
        // default environment (see setEnvironment), which its folders and modules inherit.
        if( getEnvironment() == null ) setEnvironment( null );
    }

    @Override
    public void setName( String newname )
    {
        // Renaming to the current name does nothing. Otherwise the new name must be unique among
        // the parent's children. The delegate's title is set and committed before super.setName,
        // so if the commit throws, the adapter keeps its old name.
        if( getName().equals( newname ) ) return;

        if( NamingHelper.existsIn( newname, getParent().getChilds() ) )
            throw new IllegalArgumentException( "A document with the given name already exists" );

        getDelegate().setTitle( newname );
        commit();

        super.setName( newname );
    }

    @Override
    public void commit()
    {
        TestDefinitionDocument delegate = getDelegate();
        try
        {
            // A document with neither uncommitted nor structural changes is left alone and fires
            // no STATE event.
            if( delegate.hasUncommitedChanges() || delegate.hasDocumentStructureChanges() )
            {
                delegate.getDocument().commitAllDocumentChanges( "Autocommit by TESSY", false, false, null, new DefaultCommitConflictCallback() );
                fEventService.fireEvent( this, CommonEvent.STATE );
            }
        }
        catch( Throwable t )
        {
            // Every Throwable from the commit, including Errors, is rethrown wrapped in a
            // RuntimeException.
            throw new RuntimeException( t );
        }
    }

    @Override
    public TessyTreeItem removeChild( TessyTreeItem theTessyTreeItem ) {
        return super.removeChild( theTessyTreeItem );
    }

    @Override
    public Folder createFolder( final String name )
    {
        FolderAdapter folder = null;
        // A new name must differ from both folders and modules, because both are checked in the
        // same child list.
        if( NamingHelper.existsIn( name, getChilds() ) )
            throw new IllegalArgumentException( "A module or folder with the given name already exists" );

        TestDefinitionChapter chapter = getDelegate();
        // The chapter is created on the delegate, titled and committed before the factory wraps
        // it, so the folder adapter sees a committed chapter.
        TestDefinitionChapter delegate  = chapter.createDocumentChapter();

        delegate.setTitle( name );
        commit();
        folder = TessyObjectFactory.getInstance().createFolder( this, delegate );

        refreshChildrenAfterInsert( folder );
        return folder;
    }

    @Override
    public Module createModule( final String name )
    {
        ModuleAdapter module  = null;
        if( NamingHelper.existsIn( name, getChilds() ) )
            throw new IllegalArgumentException( "A module or folder with the given name already exists" );

        TestDefinitionChapter chapter = getDelegate();
        TestDefinition delegate = chapter.createTestDefinition();

        // A module's name is stored as the test definition's description, not as a title.
        delegate.setDescription( name );
        commit();

        module = TessyObjectFactory.getInstance().createModule( this, delegate );

        refreshChildrenAfterInsert( module );
        return module;
    }

    @Override
    protected List< TessyObject< ? > >  doGetChildren()
    {
        // A new list is built on each call, in the delegate's child order. A null child list gives
        // an empty list, and document parts that are neither chapters nor test definitions are
        // skipped.
        List< TessyObject< ? > > result = new ArrayList< TessyObject< ? > >();
        TessyObjectFactory factory = TessyObjectFactory.getInstance();
        List< ? extends DocumentPart > childs = getDelegate().getChilds();
        if( childs == null ) return result;

        for( DocumentPart i : childs )
        {
            if(  i instanceof TestDefinitionChapter ) result.add( factory.getFolder( this, ( TestDefinitionChapter )i ) );
            else if( i instanceof TestDefinition )    result.add( factory.getModule( this, ( TestDefinition )i ) );
        }
        return result;
    }

    @Override
    public void setEnvironment( Environment environment )
    {
        // Removing the document's environment gives it the default environment again.
        super.setEnvironment( environment != null ? environment : Services.require( TessyEnvironmentService.class ).getDefaultEnvironment() );
        persist();
    }

    @Override
    protected void removeObject() {}

    @Override
    protected boolean doRemoveChild( AbstractTessyObject< ?, ?, ? > aTessyObject )
    {
        // Chapters are removed with delete() and test definitions with deleteRecursive(). For any
        // other delegate the method returns false and commits nothing.
        Object _child = aTessyObject.getDelegate();
        if( _child instanceof TestDefinitionChapter ) ( ( TestDefinitionChapter )_child ).delete();
        else if( _child instanceof TestDefinition )
        {
            try
            {
                ( ( TestDefinition )_child ).deleteRecursive();
            }
            catch( MissingRightException e )
            {
                // A MissingRightException from the recursive delete is rethrown unchecked, and the
                // commit below is skipped.
                throw new RuntimeException( e );
            }
        }
        else return false;

        commit();
        return true;
    }

    @Override
    public List< Folder > getFolderList()
    {
        // Keeps only the Folder children, in getChildren order; getModuleList below does the same
        // for Module.
        List< Folder > result = new ArrayList< Folder >();

        for( TessyObject< ? > i : getChildren() )
        {
            if( i instanceof Folder ) result.add( ( Folder )i );
        }
        return result;
    }

    @Override
    public List< Module > getModuleList()
    {
        List< Module > result = new ArrayList< Module >();

        for( TessyObject< ? > i : getChildren() )
        {
            if( i instanceof Module ) result.add( ( Module )i );
        }
        return result;
    }

    @Override
    public DropType accept( TessyTreeItem drag )
    {
        // Dropping a document onto a document puts it beside this one in the parent. Folders and
        // modules drop into this document, and anything else is refused.
        if( drag instanceof Document ) return DropType.DROP_IN_PARENT;
        if(  ( drag instanceof Folder ) || ( drag instanceof Module ) ) return DropType.DROP_IN;
        return DropType.NO_DROP;
    }

    @Override
    public Object copy( TessyTreeItem parent, IServletProgress progress )
    {
        if( !( parent instanceof ProjectAdapter ) )
            throw new IllegalArgumentException( parent.toString() );

        // This is a reference comparison: the target must be this document's own ProjectAdapter
        // instance.
        if( parent != getProject() )
            throw new IllegalArgumentException( "Cannot copy to a different project" );

        return( ( ProjectAdapter )parent ).doCopyObject( this );
    }

    @Override
    public void move( TessyTreeItem parent, IServletProgress progress )
    {
        throw new RuntimeException( "not yet implemented" );
    }

    @Override
    public AttributedObject copyObject( AttributedObject parent )
    {
        if( !( parent instanceof ProjectAdapter ) )
            throw new IllegalArgumentException( parent.toString() );

        ProjectAdapter container = ( ProjectAdapter )parent;

        // The copy takes a name that is unique within the target container, derived from this
        // document's name with the DEFAULT naming policy.
        String name = NamingHelper.createUniqueName( getName(), container, NamingHelper.NamingPolicy.DEFAULT );

        Project project = container.getDelegate();
        TestDefinitionDocumentService service = Services.require( TestDefinitionDocumentService.class );
        TestDefinitionDocument delegate  = service.createTestDefinitionDocument( project );

        delegate.setTitle( name );
        // The factory runs this class's constructor, so the copy gets its own database record and
        // the default environment if it has none.
        DocumentAdapter result = TessyObjectFactory.getInstance().createDocument( container, delegate );
        // getCoverageSelection resolves any fallback to the parents, so the copy stores the
        // resolved selection explicitly rather than inheriting it.
        result.setCoverageSelection( getCoverageSelection() );
        result.assignAttributedObject( this );

        for( TessyObject< ? > i : getChildren() )
        {
            // Each child copies itself into result, so folders and modules are duplicated under
            // the new document in this document's child order.
            i.copyObject( result );
        }

        // fChildren is the inherited field; it is set to null only after every child has been
        // copied into result.
        result.fChildren = null;

        return result;
    }

    @Override
    public void moveObject(AttributedObject parent )
    {

    }

    @Override
    public boolean isReadOnly()
    {
        // The document counts as read-only exactly when it is locked.
        return getLocked();
    }

    @Override
    public CoverageSelection getCoverageSelection()
    {
        return fCoverageSelectionProvider.getCoverageSelection();
    }

    @Override
    public void setCoverageSelection( CoverageSelection theSelection )
    {
        fCoverageSelectionProvider.setCoverageSelection( theSelection );
    }
}
