/*
 * Adapts a CTE document for one test object in one of two modes. With a zero window handle it only
 * reads element ids from the test object's specification file. Otherwise it registers with the CTE
 * protocol server, starts CTE on that handle and mirrors the running editor. Tree and test item
 * adapters are created on demand and cached by id, and test data providers are cached per item.
 * Server callbacks for open, close, modify, save, restart, item changes and selection are relayed
 * to registered listeners, each call on its own new thread. Item lookups answer only after
 * documentOpened has set fIsOpen. Marks are compared with an algorithm chosen from the test
 * object's "CTE Mark Algorithm" attribute.
 */
package com.obbebex.tessy.cte.impl.cte32;

import com.obbebex.event.api.Event;
import com.obbebex.event.api.EventListener;
import com.obbebex.event.api.EventService;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.cte.api.CteTreeNode;
import com.obbebex.tessy.cte.api.cte32.Cte32Document;
import com.obbebex.tessy.cte.api.cte32.Cte32DocumentListener;
import com.obbebex.tessy.cte.api.cte32.Cte32Item;
import com.obbebex.tessy.cte.api.cte32.Cte32ItemListener;
import com.obbebex.tessy.cte.api.cte32.Cte32TestItem;
import com.obbebex.tessy.cte.api.cte32.Cte32TestItemListener;
import com.obbebex.tessy.cte.api.cte32.Cte32TreeItem;
import com.obbebex.tessy.cte.api.cte32.Cte32TreeItemListener;
import com.obbebex.tessy.cte.api.service.CteDocumentListener;
import com.obbebex.tessy.cte.api.service.CteEvent;
import com.obbebex.tessy.cte.api.service.CteEventListener;
import com.obbebex.tessy.cte.api.service.CteRestartListener;
import com.obbebex.tessy.cte.api.service.ICte32ProtocolServer;
import com.obbebex.tessy.cte.impl.CteTestItemTestdataProviderAdapter;
import com.obbebex.tessy.cte.impl.CteTreeNodeManager;
import com.obbebex.tessy.cte.impl.CteTreeNodeTestdataProviderAdapter;
import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.AttributeFactory;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This class implements {@link Cte32Document} and delegates all calls to the 
 * CTE.EXE using {@link ICte32ProtocolServer}.
 */
public class Cte32DocumentAdapter implements Cte32Document, CteRestartListener, CteEventListener, 
                                             CteDocumentListener, EventListener
{
    /** CTE TreeNode manager. */
    private CteTreeNodeManager fManager = null;

    /** TestObject wrapped in TDBTestObject. */
    private TDBTestobject fTDBTestobject = null;

    /** Map of tree items. */
    private Map<Integer, Cte32TreeItem> fTreeItems = null;

    /** Map of test items. */
    private Map<Integer, Cte32TestItem> fTestItems = null;

    /** Map of test data providers. */
    private Map<Cte32Item, TDBTestdataProvider> fProviders = null;

    /** Document listener. */
    private Set<Cte32DocumentListener> fDocumentListeners = null;

    /** Item listeners. */
    private Set<Cte32ItemListener> fItemListeners = null;

    /** Currently selected items. */
    private Set<Cte32Item> fSelection = null;

    /** IDs of tree nodes read from the test specification file. */
    private Set<Integer> fTreeNodeIds = null;

    /** IDs of test items. */
    private Set<Integer> fTestItemIds = null;

    /** Catch object changed events and ignore them if document is saving itself. */
    private boolean fSaving = false;

    /** Is document open. */
    private boolean fIsOpen = false;

    /** Flag that handles if CTE.EXE has restarted or not. */
    private boolean fRestarted = false;
    
    /** Algorithm to be used when comparing marks. */
    private final MarkAlgorithm fMarkAlgorithm;
    
    /** Tracing of mark comparision?
     * Only interesting if you want to debug or examine the behaviour. */
    private static boolean fTraceMarkAlgorithm = Boolean.parseBoolean( System.getProperty( "com.obbebex.tessy.cte.impl.cte32.trace_mark_algorithm", "false" ) );

    /** Pattern matching 'Id   : xxxxx'. */
    private static final Pattern fId = Pattern.compile( "^\\s*Id\\s*:\\s*\\d*$" );

    /** Pattern matching a number. */
    private static final Pattern fNumber = Pattern.compile( "\\d+" );

    /** Pattern matching 'Element'. */
    private static final Pattern fElement = Pattern.compile( "^\\s*Element$" );

    /** Algorithm to compare marks. */
    enum MarkAlgorithm
    {
        /** Right overwrites left mark. */
        LeftToRight,
        
        /** Overwrite depends on depth in tree. */
        Depth,
        
        /** Overwrite depends on position in tree. */
        Path
    }

    /**
     * Create a {@link Cte32DocumentAdapter} for the given test object.
     */
    public Cte32DocumentAdapter(TestObject testobject, int hwnd)
    {
        // Logs the adapter's identity to standard output; close() and getTreeItem log in the same
        // format, so the lifecycle of one instance can be followed.
        System.out.printf("Cte32DocumentAdapter(%s)\n", toString());

        // Create instance members.
        fTreeItems = new HashMap<Integer, Cte32TreeItem>();
        // These collections live until close(), which clears them and then sets them to null.
        fTestItems = new HashMap<Integer, Cte32TestItem>();
        fProviders = new HashMap<Cte32Item, TDBTestdataProvider>();
        fDocumentListeners = new HashSet<Cte32DocumentListener>();
        fItemListeners = new HashSet<Cte32ItemListener>();
        fSelection = new HashSet<Cte32Item>();

        // isClosed() treats a null fTDBTestobject as closed, so this wrapper also marks whether
        // the adapter is still usable; it must be set before getTestObject() is called below.
        fTDBTestobject = TDBFactory.createTestObject(testobject, true);
        // The manager gets this adapter so it can load, save and look up tree node data for the
        // items the adapter hands out.
        fManager = new CteTreeNodeManager(this);
        fSaving = false;
        fIsOpen = false;
        // documentOpened consumes this flag: when it is set, the next open is reported as a
        // restart instead of a fresh open.
        fRestarted = false; // Ensure we don't fire on startup.

        // Set the mark algorithm.
        switch( (int)getTestObject().getInteger("CTE Mark Algorithm", (long)MarkAlgorithm.Path.ordinal()).longValue() )
        {
            // The attribute is read with Path's ordinal as the default. Value 0 selects
            // LeftToRight and 1 selects Depth. Any other value, for example 2 or 5, selects Path.
            case 0: fMarkAlgorithm = MarkAlgorithm.LeftToRight; break;
            case 1: fMarkAlgorithm = MarkAlgorithm.Depth;       break;
            default: fMarkAlgorithm = MarkAlgorithm.Path;       break;
        }

        // In file mode no listeners are registered and fIsOpen stays false, so getTestItems serves
        // the ids read by loadFile and the other item getters return null or empty results.
        if (hwnd == 0) // If document loaded with file only.
        {
            loadFile();
        }
        else // If document loaded with CTE.EXE running.
        {
            // Model events let handleEvent(Event) refresh the item states in CTE when the test
            // object changes.
            Services.require(EventService.class).addListener(this);

            // The listeners are registered before startCte so that any callbacks the start
            // triggers reach this adapter.
            ICte32ProtocolServer server = getSever();
            server.addCteEventListener(this);
            server.addCteDocumentListener(this);
            server.addCteRestartListener(this);
            server.startCte(hwnd, testobject);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Cte32TreeItem getTreeItem(int id)
    {
        // Returns null until documentOpened has run. Otherwise it returns the cached adapter for
        // the id, or creates one for any id without asking the server. Repeated calls with the
        // same id therefore yield the same instance, which the caches and selection comparisons
        // depend on.
        Cte32TreeItem result = null;

        if (fIsOpen)
        {
            if (fTestItems == null)
            {
                System.out.printf("Cte32DocumentAdapter(%s) is already closed\n", toString());
            }
            else if ((result = fTreeItems.get( id )) == null)
            {
                // Assigns and caches the new adapter in one expression, so it is returned as well
                // as stored.
                fTreeItems.put( id, result = new Cte32TreeItemAdapter(this, id) );
            }
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    public Cte32TestItem getTestItem(int id)
    {
        // Works like getTreeItem for test items, including returning null before the document is
        // opened.
        Cte32TestItem result = null;

        if (fIsOpen)
        {
            if (fTestItems == null)
            {
                System.out.printf("Cte32DocumentAdapter(%s) is already closed\n", toString());
            }
            else if ((result = fTestItems.get( id )) == null)
            {
                // Caching here means event handling and getTestItems hand out the same object for
                // the same id.
                fTestItems.put( id, result = new Cte32TestItemAdapter(this, id) );
            }
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    public List<Cte32TreeItem> getRootNodes()
    {
        // Asks the server for the children of object 0 in the tree item space, which yields the
        // root ids. Each id is resolved through getTreeItem so that cached instances are reused.
        // Callers get an empty list while the document is not open.
        List<Cte32TreeItem> result = new ArrayList<Cte32TreeItem>();

        if (fIsOpen)
        {
            List<Integer> path = getSever().queryChildren(ICte32ProtocolServer.PROTOCOL_OBJECT_TREEITEM, 0L);

            for (Integer i : path)
            {
                result.add( getTreeItem(i) );
            }
        }

        return Collections.unmodifiableList( result );
    }

    /**
     * {@inheritDoc}
     */
    public TestObject getTestObject()
    {
        // Requires that close() has not run, since close() sets fTDBTestobject to null.
        return fTDBTestobject.getTestObject();
    }

    /**
     * {@inheritDoc}
     */
    public TDBTestobject getTDBTestObject()
    {
        return fTDBTestobject;
    }

    /**
     * {@inheritDoc}
     */
    public List<Cte32TestItem> getTestItems()
    {
        // When open, the server's children of object 0 in the test item space are resolved through
        // getTestItem and its cache. In file mode, each id read by loadFile is wrapped in a new,
        // uncached test item adapter on every call. If the file could not be opened, the list is
        // empty.
        List<Cte32TestItem> result = new ArrayList<Cte32TestItem>();

        if (fIsOpen)
        {
            List<Integer> path = getSever().queryChildren(ICte32ProtocolServer.PROTOCOL_OBJECT_TESTITEM, 0L);

            for (Integer i : path)
            {
                result.add( getTestItem(i) );
            }
        }
        else if (fTreeNodeIds != null) // If in file mode...
        {
            for( int id : fTreeNodeIds )
            {
                result.add(new Cte32TestItemAdapter(this, id));
            }
        }

        return Collections.unmodifiableList( result );
    }

    /**
     * {@inheritDoc}
     */
    public TDBTestdataProvider getTestdataProvider(Cte32Item item)
    {
        // Creates a provider on first request and caches it with the item as the key. A null item,
        // or one that is neither a tree nor a test item, yields null and nothing is cached. Any
        // Throwable is swallowed: after close() the provider map is null, and the resulting
        // exception makes this method return null.
        TDBTestdataProvider result = null;

        try
        {
            if (item != null)
            {
                if ( (result = fProviders.get( item )) == null )
                {
                    if (item instanceof Cte32TreeItem)
                    {
                        result = new CteTreeNodeTestdataProviderAdapter(fManager, (Cte32TreeItem)item);
                    }
                    else if (item instanceof Cte32TestItem)
                    {
                        result = new CteTestItemTestdataProviderAdapter(fManager, (Cte32TestItem)item);
                    }

                    if (result != null)
                    {
                        fProviders.put( item, result );
                    }
                }
            }
        }
        catch (Throwable e)
        { 
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    public void addDocumentListener(Cte32DocumentListener listner)
    {
        // Listener sets are locked on themselves. The fire methods iterate them while holding the
        // same lock, so adding or removing a listener cannot interleave with an iteration.
        synchronized( fDocumentListeners )
        {
            fDocumentListeners.add( listner );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void removeDocumentListener(Cte32DocumentListener listner)
    {
        synchronized( fDocumentListeners )
        {
            fDocumentListeners.remove( listner );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void addItemListener(Cte32ItemListener listener)
    {
        // Uses the same lock as fireTreeItemEvent and fireTestItemEvent.
        synchronized( fItemListeners )
        {
            fItemListeners.add( listener );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void removeItemListener(Cte32ItemListener listener)
    {
        synchronized( fItemListeners )
        {
            fItemListeners.remove( listener );
        }
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void close()
    {
        // Order matters here. The adapter first detaches from the event service and the protocol
        // server, then drops its state, and only then asks the server to close the document.
        // Because close and isClosed are both synchronized on this adapter, isClosed sees either
        // the state before close or the state after it.
        System.out.printf("Cte32DocumentAdapter.close(%s)\n", toString());
        
        Services.require( EventService.class )
                                  .removeListener( this );

        ICte32ProtocolServer server = getSever();
        server.removeCteEventListener( this );
        server.removeCteDocumentListener( this );
        server.removeCteRestartListener( this );

        // The collections are cleared before the references are dropped, so any other holder of
        // the same set instance also sees it empty.
        fTreeItems.clear();
        fTestItems.clear();
        fProviders.clear();
        fDocumentListeners.clear();
        fItemListeners.clear();
        fTreeItems = null;
        fTestItems = null;
        fProviders = null;
        fDocumentListeners = null;
        fItemListeners = null;

        // Setting this to null is what isClosed() checks, so handleEvent(CteEvent) ignores server
        // events from now on.
        fTDBTestobject = null;
        fManager = null;
        fIsOpen = false;

        server.closeDocument();
    }

    /**
     * {@inheritDoc}
     */
    public void save(IProgressMonitor monitor)
    {
        // While fSaving is set, handleEvent(Event) skips update(), so model changes that the save
        // itself causes to the test object do not trigger a refresh.
        try
        {
            getSever().setIgnoreEvents( true );
            fSaving = true;

            // The server saves the CTE document first, and then the manager saves the tree node
            // data. The monitor is null when the save was triggered by documentSaved.
            getSever().saveDocument();
            fManager.save(monitor);

            // Store the CTE document file name as 'CTE File' attribute of the test object.
            TestObject testobject = getTestObject();
            // The path is the test object's database folder plus its name with ".cte" appended; a
            // test object named "foo" gives ".../foo.cte".
            File file = new File(testobject.getDatabaseFolder().getAbsolutePath()
                               , String.format("%s.cte", testobject.getName()));
            
            // The attribute is created on the first save; later saves only update its file name.
            if (testobject.getAttribute( "CTE File" ) == null)
            {
                testobject.addAttribute( AttributeFactory.createAttribute( "CTE File", 
                                                                           Attribute.Type.FILE, 
                                                                           file.getAbsolutePath(), 
                                                                           1073741956L ) );
            }
            else
            {
                testobject.setFilename( "CTE File", file.getAbsolutePath() );
            }
        }
        finally
        {
            // Runs even if saving threw. With a null argument, states are derived from the test
            // data, and the update still happens while server events are ignored and fSaving is
            // set. Both flags are reset afterwards.
            updateTestItems(null);
            getSever().setIgnoreEvents( false );
            fSaving = false;
        }

        // This point is reached only when the save succeeded, because an exception from the try
        // block leaves the method after the finally block. Failed saves therefore notify no one.
        synchronized( fDocumentListeners )
        {
            for( Cte32DocumentListener i : fDocumentListeners )
            {
                final Cte32DocumentListener listener = i;

                // Fire listeners always in different thread to avoid any run locks.
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        // Each listener runs on its own thread, and its exceptions are swallowed.
                        // One failing listener cannot affect the others or the caller, and the
                        // order of delivery is not defined.
                        try { listener.documentSaved(); }
                        catch (Throwable e)
                        { 
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void handleCteRestarted()
    {
        // Only records the restart. The notification happens in documentOpened, when CTE opens the
        // document again.
        fRestarted = true;
    }

    /**
     * {@inheritDoc}
     */
    public void handleEvent(CteEvent event)
    {
        // Server events that arrive after close() are dropped. Types other than tree and test item
        // events are ignored.
        if (isClosed()) return;

        if (CteEvent.Type.TREE_ITEM == event.getType()) { handleTreeItemEvent(event.getId(), event.getDetail()); }
        else if (CteEvent.Type.TEST_ITEM == event.getType()) { handleTestItemEvent(event.getId(), event.getDetail()); }
    }

    /**
     * Fire CTE restarted event.
     */
    private void fireRestarted()
    {
        // A restart notification can still arrive after close(); the null set signals that case.
        if (fDocumentListeners == null) return; // Early exit if we are closed.

        synchronized( fDocumentListeners )
        {
            for( Cte32DocumentListener i : fDocumentListeners )
            {
                final Cte32DocumentListener listener = i;

                // Fire listeners always in different thread to avoid any run locks.
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        try { listener.restarted(); }
                        catch (Throwable e)
                        { 
                        }
                    }
                }).start();
            }
        }

        // Mark all tree items having test data again.
        if (TestType.COMPONENT == getTestObject().getModule().getTestType()) return;

        // For non-component test types, every tree item whose manager node holds test data is
        // marked again. This relies on fIsOpen still being true from the first open; otherwise
        // getTreeAsSet would be empty.
        ICte32ProtocolServer server = Services.require( ICte32ProtocolServer.class );

        // Walks the complete tree and passes (false, true) as the flags. selectInterfaceObject
        // passes true as the first flag instead.
        for( Cte32TreeItem item : getTreeAsSet() )
        {
            CteTreeNode node = fManager.getCteTreeNode(item);

            if ( (node != null) && node.hasTestData() )
            {
                server.setTreeItemVariable(item.getId(), false, true);
            }
        }

        // Refreshes the tree view once, after all marks have been set.
        updateTreeItems();
    }

    /**
     * {@inheritDoc}
     */
    public void documentOpened()
    {
        // A restart path exits early: listeners get restarted() instead of documentOpened(), and
        // the manager is not loaded again.
        if (fRestarted)
        {
            fRestarted = false;
            fireRestarted(); return;
        }

        // fIsOpen is set before fManager.load(), so getTreeItem and getTestItem calls made during
        // loading do not return null.
        fIsOpen = true;
        fManager.load();

        synchronized( fDocumentListeners )
        {
            for( Cte32DocumentListener i : fDocumentListeners )
            {
                final Cte32DocumentListener listener = i;

                // Fire listeners always in different thread to avoid any run locks.
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        try { listener.documentOpened(); }
                        catch (Throwable e)
                        { 
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void documentClosed()
    {
        // Detaches from the server but keeps the caches and fIsOpen as they are. Only close()
        // releases the caches and fIsOpen.
        ICte32ProtocolServer server = getSever();
        server.removeCteDocumentListener( this );
        server.removeCteEventListener( this );
        server.removeCteRestartListener( this );

        // A null set means close() already ran, so there is no one left to notify.
        if (fDocumentListeners == null) return;

        synchronized( fDocumentListeners )
        {
            for( Cte32DocumentListener i : fDocumentListeners )
            {
                final Cte32DocumentListener listener = i;

                // Fire listeners always in different thread to avoid any run locks.
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        try { listener.documentClosed(); }
                        catch (Throwable e)
                        { 
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void documentModified()
    {
        // Relays the server's modification notice to each document listener on its own thread.
        synchronized( fDocumentListeners )
        {
            for( Cte32DocumentListener i : fDocumentListeners )
            {
                final Cte32DocumentListener listener = i;

                // Fire listeners always in different thread to avoid any run locks.
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        try { listener.documentModified(); }
                        catch (Throwable e)
                        { 
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void documentSaved()
    {
        // A save reported by CTE runs the full save path with no progress monitor, including the
        // server-side save, the manager save and the state refresh.
        save(null);
    }

    /**
     * Handle {@link CteEvent.Type#TREE_ITEM} event.
     */
    private void handleTreeItemEvent(int id, CteEvent.Detail detail)
    {
        // A CREATED event is relayed only for ids not yet cached; getTreeItem then caches the id,
        // so a repeated CREATED for it is not relayed again.
        switch (detail)
        {
            case CREATED:
            {
                Cte32TreeItem item;

                if ((item = fTreeItems.get( id )) == null) // Not yet cached
                {
                    fireTreeItemEvent(getTreeItem(id), detail);
                }

                break;
            }

            // CHANGED and REMOVED are relayed only for items already handed out. For example, a
            // CHANGED event for id 7, which was never requested, is dropped. REMOVED does not
            // evict the item from the cache.
            case CHANGED: // Fall through
            case REMOVED:
            {
                Cte32TreeItem item;

                if ((item = fTreeItems.get( id )) != null) // Already cached
                {
                    fireTreeItemEvent(getTreeItem(id), detail);
                }

                break;
            }

            default:
                break;
        }
    }

    /**
     * Fire {@link Cte32TreeItemListener} event listeners.
     */
    private void fireTreeItemEvent(final Cte32TreeItem item, final CteEvent.Detail detail)
    {
        // Listeners that implement the test item listener type are skipped. A plain item listener
        // implements neither subtype and so receives both tree and test item events.
        synchronized( fItemListeners )
        {
            for( Cte32ItemListener i : fItemListeners )
            {
                // Only fire tree item related events.
                if ( i instanceof Cte32TestItemListener ) continue;

                final Cte32ItemListener listener = i;

                // Fire listeners always in different thread to avoid any run locks.
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            switch (detail)
                            {
                                case CREATED: listener.itemCreated( item ); break;
                                case REMOVED: listener.itemRemoved( item ); break;
                                case CHANGED: listener.itemChanged( item ); break;
                                default: break;
                            }
                        }
                        catch (Throwable e) 
                        { 
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Handle {@link CteEvent.Type#TEST_ITEM} event.
     */
    private void handleTestItemEvent(int id, CteEvent.Detail detail)
    {
        // Same caching rules as handleTreeItemEvent, applied to test items.
        switch (detail)
        {
            case CREATED:
            {
                Cte32TestItem item;

                if ((item = fTestItems.get( id )) == null) // Not yet cached
                {
                    fireTestItemEvent(getTestItem(id), detail);
                }

                break;
            }

            case CHANGED: // Fall through
            case REMOVED:
            {
                Cte32TestItem item;

                if ((item = fTestItems.get( id )) != null) // Already cached
                {
                    // Passes the cached instance directly; for an id already in the cache,
                    // getTestItem would return the same object.
                    fireTestItemEvent(item, detail);
                }

                break;
            }

            default:
                break;
        }
    }

    /**
     * Fire {@link Cte32TestItemListener} event listeners.
     */
    private void fireTestItemEvent(final Cte32TestItem item, final CteEvent.Detail detail)
    {
        // Tree item listeners are skipped here, mirroring fireTreeItemEvent.
        if (fItemListeners == null) return; // Early exit if we are closed.

        synchronized( fItemListeners )
        {
            for( Cte32ItemListener i : fItemListeners )
            {
                // Only fire test item related events.
                if ( i instanceof Cte32TreeItemListener ) continue;

                final Cte32ItemListener listener = i;

                // Fire listeners always in different thread to avoid any run locks.
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            switch (detail)
                            {
                                case CREATED: listener.itemCreated( item ); break;
                                case REMOVED: listener.itemRemoved( item ); break;
                                case CHANGED: listener.itemChanged( item ); break;
                                default: break;
                            }
                        }
                        catch (Throwable e) 
                        { 
                        }
                    }
                }).start();
            }
        }

        // Last not least fire update in test item in document listeners if item has been modified.
        if (CteEvent.Detail.CHANGED == detail)
        {
            // Document listeners also receive testItemChanged, but only for CHANGED, not for
            // CREATED or REMOVED.
            synchronized( fDocumentListeners )
            {
                for( Cte32DocumentListener i : fDocumentListeners )
                {
                    final Cte32DocumentListener listener = i;

                    // Fire listeners always in different thread to avoid any run locks.
                    new Thread(new Runnable()
                    {
                        public void run()
                        {
                            try { listener.testItemChanged( item ); }
                            catch (Throwable e)
                            { 
                            }
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void treeItemChanged() { }

    /**
     * {@inheritDoc}
     */
    public void testItemChanged() { }

    /**
     * {@inheritDoc}
     */
    public void selectionChanged()
    {
        // The server's list starts with the item type (1 for tree items, 2 for test items),
        // followed by the ids. For example, [2, 5, 9] selects test items 5 and 9. An empty list,
        // or any other type code, gives an empty selection.
        Set<Cte32Item> selection = new HashSet<Cte32Item>();

        List<Integer> items = getSever().querySelection();
    
        if (items.isEmpty() == false)
        {
            // First entry is the item type, the rest are item ids.
            Iterator<Integer> i = items.iterator();
            int type = i.next();
            
            while( i.hasNext() )
            {
                int id = i.next();

                if (1 == type) { selection.add( getTreeItem(id) ); }
                else if (2 == type) { selection.add( getTestItem(id) ); }
            }
        }

        // Listeners are notified only when the selection really changed. Set equality ignores
        // order and depends on the cached adapters being the same instances for the same ids.
        if ((fSelection == null) || (fSelection.equals( selection ) == false))
        {
            fSelection = selection;

            synchronized( fDocumentListeners )
            {
                // Fire listeners always in different thread to avoid any run locks.
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        List<Cte32Item> selection = new ArrayList<Cte32Item>(fSelection);
                
                        for( Cte32DocumentListener i : fDocumentListeners )
                            i.selectionChanged( selection );
                    }
                }).start();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public List<Cte32Item> getSelection()
    {
        // Returns a copy, so callers cannot modify the stored selection.
        return new ArrayList<Cte32Item>( fSelection );
    }

    /**
     * If document is closed this method returns <code>true</code> otherwise 
     * <code>false</code>
     * <p>
     * If {@link #close()} has been called the internal data structure is set set to <code>null</code>.
     * @return <code>true</code> if document is closed otherwise <code>false</code> if document is open.
     */
    private synchronized boolean isClosed()
    {
        if (fTDBTestobject == null) return true; else return false;
    }

    /**
     * Return the instance for the CTE protocol service.
     */
    private ICte32ProtocolServer getSever()
    {
        // The service is looked up on every call rather than stored in a field.
        return Services.require( ICte32ProtocolServer.class ); 
    }

    /**
     * {@inheritDoc}
     */
    public void update()
    {
        // Does nothing in file mode. Otherwise it pushes the current test data states to CTE and
        // refreshes the tree view.
        if (fIsOpen)
        {
            updateTestItems(null);
            updateTreeItems();
        }
    }

    /**
     * Set states on all test items according to the test data state of the
     * corresponding test cases and test steps.
     * @param new_state <code>null</code> if state should depend on TestItem.
     */
    private void updateTestItems(Boolean new_state)
    {
        // Maps each CTE test case's or test step's foreign id to a state code. EXECUTED and PASSED
        // give 1, EXECUTED without PASSED gives 2, and everything else gives 0; PASSED without
        // EXECUTED therefore still gives 0. The test steps of a CTE test case are mapped as well.
        Map<Long, Integer> testitem_map = null;

        if (new_state == null)
        {
            testitem_map = new HashMap<Long, Integer>();

            for( TestItem<?> i : fTDBTestobject.getTestObject()
                                               .getTestCaseList() )
            {
                // Only handle CTE test items.
                if (i.getTestItemType().contains( TestItemType.CTE )) 
                {
                    int state = 0;
                    Set<TestDataState> data_state = i.getTestDataState();

                    if (data_state.contains( TestDataState.EXECUTED ))
                    {
                        if (data_state.contains( TestDataState.PASSED )) { state = 1; }
                        else { state = 2; }
                    }

                    testitem_map.put( i.getForeignId(), state );

                    if (i instanceof TestCase)
                    {
                        for( TestStep j : ((TestCase)i).getTestStepList() )
                        {
                             state = 0;
                             data_state = j.getTestDataState();

                             if (data_state.contains( TestDataState.EXECUTED ))
                             {
                                 if (data_state.contains( TestDataState.PASSED )) { state = 1; }
                                 else { state = 2; }
                             }

                             testitem_map.put( j.getForeignId(), state );
                        }
                    }
                }
            }
        }

        ICte32ProtocolServer server = Services.require( ICte32ProtocolServer.class );

        // Visits each top-level test item and its direct children only. An id missing from the map
        // gets state 0, so a test item with id 12 and no matching test case is reset to 0. The id
        // is held as a long so that autoboxing produces a Long, which matches the map's keys.
        for( Cte32TestItem i : getTestItems() )
        {
            long id = i.getId();
            int state = (testitem_map.containsKey( id )) ? testitem_map.get( id ) : 0;
            server.setTestItemState( id, state );

            for ( Cte32TestItem j : i.getChildren() )
            {
                id = j.getId();
                state = (testitem_map.containsKey( id )) ? testitem_map.get( id ) : 0;
                server.setTestItemState( id, state );
            }
        }

        // The view is refreshed once, after every state has been sent.
        server.refreshItemView( ICte32ProtocolServer.PROTOCOL_OBJECT_TESTITEM );
    }

    /**
     * Refresh the tree item view.
     */
    private void updateTreeItems()
    {
        // Refreshes the tree item view so that mark changes made through setTreeItemVariable
        // become visible.
        ICte32ProtocolServer server = Services.require( ICte32ProtocolServer.class );
        server.refreshItemView( ICte32ProtocolServer.PROTOCOL_OBJECT_TREEITEM );
    }

    /**
     * {@inheritDoc}
     */
    public void handleEvent(Event event)
    {
        // Reacts only to events whose source equals the wrapped test object, and only outside a
        // save.
        if (!fSaving && event.getSource().equals( getTestObject() ))
        {
            System.out.printf("Cte32DocumentAdapter.objectChangedEvent(%s)\n", event.getType().toString());

            update();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void selectInterfaceObject(TDBInterfaceObject tdb_object)
    {
        // For non-component test types, every tree item gets the flags (true, x). Here x is false
        // for all items when no object is given, and true only for items the manager associates
        // with the object. Component tests set no flags, but the tree view is still refreshed.
        ICte32ProtocolServer server = Services.require( ICte32ProtocolServer.class );

        Set<Cte32TreeItem> all_items = getTreeAsSet();

        if (TestType.COMPONENT != getTestObject().getModule().getTestType())
        {
            if (tdb_object == null)
            {
                for( Cte32TreeItem i : all_items )
                    server.setTreeItemVariable(i.getId(), true, false);
            }
            else
            {
                Set<Cte32TreeItem> selected = fManager.getTreeNodes(all_items, tdb_object);

                for( Cte32TreeItem i : all_items )
                    server.setTreeItemVariable(i.getId(), true, selected.contains( i ));
            }
        }

        updateTreeItems();
    }

    /**
     * {@inheritDoc}
     */
    public Set<Cte32TreeItem> getTreeAsSet()
    {
        // A TreeSet without a comparator orders items by their own compareTo and collapses items
        // that compare equal. The tree is walked depth first from each root.
        Set<Cte32TreeItem> result = new TreeSet<Cte32TreeItem>();

        for( Cte32TreeItem i : getRootNodes() )
            getTreeAsSet(i, result);

        return result;
    }

    /**
     * Get all items of given tree item as set. <br>
     * <b>Note:</b> This method does visit <code>item</code>'s children recursively.
     */
    private void getTreeAsSet(Cte32TreeItem item, Set<Cte32TreeItem> set)
    {
        // Adds the node before its children, recursing through every descendant; the recursion
        // depth equals the tree depth.
        set.add( item );

        for( Cte32TreeItem i : item.getChildren() )
            getTreeAsSet(i, set);
    }

    /**
     * Compare mark using LeftToRight algorithm.
     */
    private MarkToUse compareLeftToRight(
        Cte32TreeItemAdapter left
      , Cte32TreeItemAdapter right)
    {
        // The right mark always wins. The path names are fetched only for the trace message.
        String lpath = left.getPathName();
        String rpath = right.getPathName();
        
        if (fTraceMarkAlgorithm)
        {
            FileUtilities.trace( "Right mark `%s` overwrites `%s`\n"
                           , rpath
                           , lpath );
        }
        
        return MarkToUse.RIGHT;
    }

    /**
     * Compare marks using Depth algorithm.
     */
    private MarkToUse compareDepth(
        Cte32TreeItemAdapter left
      , Cte32TreeItemAdapter right)
    {
        // The deeper mark wins, and equal depths go to the right mark. Left depth 3 against right
        // depth 2 gives LEFT; depths 2 and 2 give RIGHT.
        List<Integer> left_path = left.getIdPath();
        List<Integer> right_path = right.getIdPath();
        
        int ldepth = left_path.size();
        int rdepth = right_path.size();
        
        MarkToUse result = (rdepth >= ldepth) ? MarkToUse.RIGHT : MarkToUse.LEFT;

        if (fTraceMarkAlgorithm)
        {
            if (MarkToUse.RIGHT == result)
            {
                FileUtilities.trace( "Depth %d of right mark `%s` overwrites depth %d of left mark `%s`\n"
                               , rdepth
                               , right.getPathName()
                               , ldepth
                               , left.getPathName() );
            }
            else
            {
                FileUtilities.trace( "Depth %d of left mark `%s` wins against depth %d of right mark `%s`\n"
                               , ldepth
                               , left.getPathName()
                               , rdepth
                               , right.getPathName() );
            }
        }

        return result;
    }

    /**
     * Compare marks using Path algorithm.
     */
    private MarkToUse comparePath(
        Cte32TreeItemAdapter left
      , Cte32TreeItemAdapter right)
    {
        // Walks both id paths in step; the first position where they differ gives RIGHT. For
        // example, left [1,4] against right [1,5,8] differs at the second id and gives RIGHT.
        List<Integer> left_path = left.getIdPath();
        List<Integer> right_path = right.getIdPath();

        int ldepth = left_path.size();
        int rdepth = right_path.size();

        MarkToUse result = null;

        Iterator<Integer> liter = left_path.iterator();
        Iterator<Integer> riter = right_path.iterator();

        while ((result == null) && (liter.hasNext()) && riter.hasNext())
        {
            // The Integer ids are unboxed to long, so the comparison below is by value rather than
            // by object identity.
            long lid = liter.next();
            long rid = riter.next();
            
            // If paths diverge the right mark wins.
            if (lid != rid)
            {
                result = MarkToUse.RIGHT;
            }
        }

        // If one path is a prefix of the other, the right mark wins only if
        // its depth is at least the depth of the left one.
        if (result == null)
        {
            // Reached only when one path is a prefix of the other. For example, left [1,4,6]
            // against right [1,4] has rdepth 2 < ldepth 3, which gives LEFT.
            if (rdepth >= ldepth) { result = MarkToUse.RIGHT; }
            else { result = MarkToUse.LEFT; }
        }

        if (fTraceMarkAlgorithm)
        {
            if (MarkToUse.RIGHT == result)
            {
                FileUtilities.trace( "Path [%s] of right mark overwrites path [%s] of left mark\n"
                               , right.getIdPathName()
                               , left.getIdPathName() );
            }
            else
            {
                FileUtilities.trace( "Path [%s] of left mark wins against path [%s] of right mark\n"
                               , left.getIdPathName()
                               , right.getIdPathName() );
            }
        }

        return result;
    }

    /**
     * Compare two marks if left mark should be used or right one.
     * @param left Left mark to be compared
     * @param right Right mark to be compared
     * @return If left mark is to be used or right one according to path where
     *         mark is used.
     */
    private MarkToUse doCompareMarks(Cte32TreeItemAdapter left
                                   , Cte32TreeItemAdapter right)
    {
        // With no left mark yet, the right mark is taken, so the first mark in a sequence always
        // wins over nothing.
        if (left == null) { return MarkToUse.RIGHT; } 
        else
        {
            switch( fMarkAlgorithm )
            {
                case LeftToRight: return compareLeftToRight(left, right);
                case Depth:       return compareDepth(left, right);
                case Path:        return comparePath(left, right);
            }
        }

        // The compiler does not treat the enum switch as exhaustive, so this return is required
        // even though every current algorithm returns above.
        return MarkToUse.RIGHT;
    }

    /**
     * {@inheritDoc}
     */
    public MarkToUse compareMarks(Cte32TreeItem left, Cte32TreeItem right)
    {
        // Both arguments are dereferenced, so they must not be null. Items with the same id keep
        // the left mark without consulting the algorithm. The cast below requires both items to be
        // Cte32TreeItemAdapter instances.
        if (left.getId() == right.getId()) return MarkToUse.LEFT;

        return doCompareMarks( (Cte32TreeItemAdapter)left, (Cte32TreeItemAdapter)right);
    }

    /**
     * Read the tree node ids from the test specification file.
     */
    private void loadFile()
    {
        FileReader fr = null;

        try
        {
            // fTreeNodeIds is created only after the file has been opened. If opening fails, it
            // stays null and getTestItems returns an empty list. An I/O error partway through
            // leaves the ids read so far.
            fr = new FileReader( getTestObject().getTestSpecifiation() );
            fTreeNodeIds = new HashSet<Integer>();
            readFile( new BufferedReader(fr) );
        }
        catch( IOException e ) { }
        finally
        {
            if (fr != null) try { fr.close(); } catch(Exception e) { }
        }
    }

    /**
     * Read input file and search for 'Id'.
     * @param in Input to read data from.
     */
    private void readFile(BufferedReader in) throws IOException
    {
        // Each line consisting of optional whitespace followed by "Element" starts a search for
        // the next Id line. The number found there is added, and duplicate ids collapse in the
        // set.
        String line;

        while( (line = in.readLine()) != null )
        {
            if (fElement.matcher( line ).find())
            {
                // readElement consumes lines up to and including the Id line, so scanning resumes
                // after it. An Element line that appears before that Id line is skipped.
                fTreeNodeIds.add( readElement( in ) );
            }
        }

        // Remove Id 0, which is also returned when no Id was found.
        fTreeNodeIds.remove( 0 );
    }

    /**
     * Read line by line until either 'Id   : ' or EOF.
     * @param in Stream to read data from.
     */
    private int readElement(BufferedReader in) throws IOException
    {
        String line;

        while( (line = in.readLine()) != null )
        {
            // Is line matching 'Id   : xxxx'?
            if (fId.matcher( line ).find())
            {
                // fId also accepts "Id :" with no digits. In that case the number search fails and
                // reading continues with the next line. For "Id   : 17", the first digit run is
                // 17. A digit run beyond int range makes parseInt throw NumberFormatException,
                // which loadFile does not catch.
                Matcher m = fNumber.matcher( line );

                // Extract first number from line.
                if (m.find()) return Integer.parseInt( line.substring( m.start(), m.end() ) );
            }
        }

        // End of input without an Id yields 0. readFile removes 0 afterwards, so a real id of 0 is
        // dropped as well.
        return 0;
    }
}
