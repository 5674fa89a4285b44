/*
 * Presents one test definition as a module node in a tree and keeps it in step with a persistence
 * record found or created at construction time. Module flags and test-data flags live in two
 * in-memory sets; doSetTessyState packs both into one long on the persistence object and fires
 * STATE, plus STRUCTURE when the module first becomes ANALYZED. Test objects are the module's
 * children, built from the latest procedure versions under the test definition and listed only
 * once the module is ANALYZED. updateTestObjects merges an incoming list of test objects into the
 * existing ones, and reset, copyObject and save clear, duplicate or export the module.
 */
package com.obbebex.tessy.model.common.impl;

import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventService;
import com.obbebex.event.util.EventFilterBuilder;
import com.obbebex.ite.common.server.util.xml.XmlOutputStreamWriterFactory;
import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.ite.model.common.api.exception.IteException;
import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.ite.note.api.Note;
import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.procedure.api.ProcedureService;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.ite.testdefinition.api.TestDefinitionChapter;
import com.obbebex.ite.testdefinition.api.TestDefinitionRequirementLinking;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.common.TessyEnvironmentService;
import com.obbebex.tessy.model.common.api.AttributedObject;
import com.obbebex.tessy.model.common.api.Coverage;
import com.obbebex.tessy.model.common.api.CoverageData;
import com.obbebex.tessy.model.common.api.CoverageSelection;
import com.obbebex.tessy.model.common.api.CoverageSelectionProvider;
import com.obbebex.tessy.model.common.api.CoverageType;
import com.obbebex.tessy.model.common.api.DefaultCommitConflictCallback;
import com.obbebex.tessy.model.common.api.Document;
import com.obbebex.tessy.model.common.api.DropType;
import com.obbebex.tessy.model.common.api.Environment;
import com.obbebex.tessy.model.common.api.Folder;
import com.obbebex.tessy.model.common.api.FolderContainer;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ModuleState;
import com.obbebex.tessy.model.common.api.SourceFile;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestExecutionState;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestObjectState;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.helper.NamingHelper;
import com.obbebex.tessy.model.persistence.api.IDocumentPartDAO;
import com.obbebex.tessy.model.persistence.api.IModuleContainerDAO;
import com.obbebex.tessy.model.persistence.api.IModuleDAO;
import com.obbebex.tessy.model.persistence.api.ITestDatabaseService;
import com.obbebex.tessy.model.persistence.api.ITestObjectDAO;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;
import com.obbebex.tessy.model.proxy.api.ModuleProxy;
import com.obbebex.tessy.model.proxy.impl.ITEModuleProxy;
import com.obbebex.tessy.model.service.Services;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wraps the TestDefinition in an ITEModuleProxy and also acts as its own proxy, persistence
 * adapter and XML writer.
 */
public class ModuleAdapter extends EnvironmentProviderAdapter<ITEModuleProxy, IModuleDAO, TestDefinition>
                             implements Module, ModuleProxy, XMLSaveable {

    /**
     * Module flags held in memory. setModuleState and removeModuleState write them to persistence
     * through doSetTessyState, while setupModuleState and direct adds do not.
     */
    private final Set<ModuleState> fModuleState;
    /**
     * Test-data flags held in memory. They share the persisted long with fModuleState, so every
     * persisting call writes both sets at once.
     */
    private final Set<TestDataState> fTestDataState;

    /**
     * Created once in the constructor. getCoverageSelection and setCoverageSelection go straight
     * to it.
     */
    private final CoverageSelectionProvider fCoverageSelectionProvider;

    /*package*/ModuleAdapter(TessyObject<?> parent, TestDefinition delegate, EventService eventService) {
        // The proxy must exist before the persistence lookup below, because the base class
        // receives it here.
        super(parent, new ITEModuleProxy(delegate), eventService);

        // persistence object
        final Long id = delegate.getElementId();
        // The element id is the foreign key that links this module to its persistence child, so a
        // delegate without an id cannot be bound.
        if (id == null) {
            throw new RuntimeException("can't find id for delegate object");
        }

        // Reuses the persistence child whose foreign id matches and creates one named after the
        // description only if none exists. The parent's persistence object must be both an
        // IModuleContainerDAO and an IDocumentPartDAO.
        IModuleDAO persistence = null;
        final IModuleContainerDAO container = (IModuleContainerDAO)parent.getPersistanceObject();
        if ((persistence = (IModuleDAO)((IDocumentPartDAO)container).getChildByForeignId(id)) == null) {
            persistence = container.createModule(id, delegate.getDescription());
        }
        // createModule can still return null, and a module without a persistence object cannot
        // keep any state.
        if (persistence == null)
            throw new RuntimeException("failed to create persistance object");
        // Must run before the state setup below, which reads fPersistenceObject.
        setPersistenceObject(persistence);

        // coverage
        fCoverageSelectionProvider = new CoverageSelectionProviderAdapter(this, fEventService);
        
        // module & test data state
        fModuleState = Collections.newSetFromMap(new ConcurrentHashMap<ModuleState, Boolean>());
        // Both sets are backed by ConcurrentHashMap key sets, so iterating over them while another
        // thread adds or removes flags does not throw ConcurrentModificationException.
        fTestDataState = Collections.newSetFromMap(new ConcurrentHashMap<TestDataState, Boolean>());

        // One long carries both kinds of flag, and each enum's toSet picks out only its own flags
        // from it.
        final long tessy_state = fPersistenceObject.getTessyState();
        // Loads the persisted flags without writing them back or firing events.
        setupModuleState(ModuleState.toSet(tessy_state));
        setupTestDataState(TestDataState.toSet(tessy_state));

        // environment
        setupEnvironment();
        // Registering makes environmentRemoved and environmentChanged below run when the
        // environment service reports changes.
        Services.require(TessyEnvironmentService.class).addListener(this);

        // folders like working folder or database folder
        getDatabaseFolder();
        getWorkingFolder();
    }

    // module & test data state
    private void setupModuleState(Collection<ModuleState> state) {
        // Passing the field itself would clear it before addAll reads from it and leave it empty,
        // so that case returns unchanged.
        if (state == fModuleState) {
            return;
        }
        fModuleState.clear();
        
        // A null argument leaves the set empty, which is how reset() clears flags.
        if (state != null) {
            fModuleState.addAll(state);
        }
    }

    private void setupTestDataState(Collection<TestDataState> state) {
        // Same guard as setupModuleState. Without it, clear() would empty the source before it is
        // copied.
        if (state == fTestDataState) {
            return;
        }
        
        fTestDataState.clear();
        if (state != null) {
            fTestDataState.addAll(state);
        }
    }

    @Override
    public void setName(String name) {
        // An unchanged name returns early, otherwise the module would collide with itself in the
        // sibling check below.
        if (getName().equals(name)) {
            return;
        }
        
        // Names must be unique among all children of the parent, whether those children are
        // modules or folders.
        if (NamingHelper.existsIn(name, getParent().getChilds())) {
            throw new IllegalArgumentException("A module or folder with the given name already exists");
        }
        super.setName(name);
    }
    
    // environment
    private void setupEnvironment() {
        // Only applies when no environment is set yet and the persisted name is null or empty;
        // then the service's default is used. A non-empty persisted name with no resolved
        // environment is left alone here.
        if (getEnvironment() == null) {
            final String environment_name = fPersistenceObject.getEnvironmentName();
            if (environment_name == null || environment_name.isEmpty()) {
                setEnvironment(Services.require(TessyEnvironmentService.class).getDefaultEnvironment());
            }
        }
        
        // if environment is set but is not valid we have to update
        // module state in order to reflect that
        if (getEnvironment() instanceof TessyEnvironmentService.UnknownEnvironment) {
            // Adds the flag only to memory, with no persistence write and no event. It reaches the
            // stored long with the next doSetTessyState.
            if (fModuleState.contains(ModuleState.UNKNOWN_ENVIRONMENT) == false) {
                fModuleState.add(ModuleState.UNKNOWN_ENVIRONMENT);
            }
        }
    }

    //
    // module & test data state setup
    //
    @Override
    public Set<ModuleState> getModuleState() {
        // A read-only live view. It reflects later flag changes, but callers cannot modify it.
        return Collections.unmodifiableSet(fModuleState);
    }
    
    @Override
    public void setModuleState(ModuleState... state) {
        // Only adds flags. A null array clears every module flag, while an empty array changes
        // nothing but still runs the persistence comparison.
        if (state != null) {
            for (final ModuleState item : state) {
                fModuleState.add(item);
            }
        }
        else {
            fModuleState.clear();
        }        
        doSetTessyState();
    }
    
    @Override
    public void removeModuleState(ModuleState... state) {
        // A null array removes nothing. doSetTessyState still runs, and because nothing changed it
        // fires no event.
        if (state != null) {
            for (final ModuleState item : state) {
                fModuleState.remove(item);
            }
        }        
        doSetTessyState();
    }    
    
    @Override
    public Set<TestDataState> getTestDataState() {
        return Collections.unmodifiableSet(fTestDataState);
    }
    
    @Override
    public void setTestDataState(TestDataState... states) {
        // Unlike setModuleState, a null array here does not clear the test-data flags.
        if (states != null) {
            for (final TestDataState item : states) {
                fTestDataState.add(item);
            }
        }        
        doSetTessyState();    
    }    
    
    @Override
    public void removeTestDataState(TestDataState... states) {
        if (states != null) {
            for (final TestDataState item : states) {
                fTestDataState.remove(item);
            }
        }        
        doSetTessyState();
    }    

    /**
     * Rebuilds the stored long from 0 using only the two sets, so stored bits that neither set
     * represents are not carried over. Nothing is written and no event fires when the old and new
     * values are equal.
     */
    private void doSetTessyState() {
        final long old_state = fPersistenceObject.getTessyState();
        long new_state = 0;
        
        // calculate new state
        new_state |= ModuleState.toLong(fModuleState);
        new_state |= TestDataState.toLong(fTestDataState);
        
        // if state has changed persist new state
        if (old_state != new_state) {
            // Only the change from not ANALYZED to ANALYZED drops the child cache and fires
            // STRUCTURE. Losing ANALYZED does not clear the cache here.
            if (ModuleState.toSet(old_state).contains(ModuleState.ANALYZED) == false) {
                // if current state doesn't contain 'analyzed' but new state
                // persist new state and clear child cache so that they get
                // reloaded next time getChildren() is called
                if (ModuleState.toSet(new_state).contains(ModuleState.ANALYZED)) {
                    fChildren = null;                   
                    fEventService.fireEvent(this, CommonEvent.STRUCTURE);
                }
            }
            // The new value is stored after any STRUCTURE event and before STATE is fired.
            fPersistenceObject.setTessyState(new_state);
            fEventService.fireEvent(this, CommonEvent.STATE);
        }
    }      
    
    //
    // commit
    //
    @Override
    public void commit() {
        // Any failure, including an Error, comes back wrapped in a RuntimeException.
        final TestDefinition delegate = getDelegate();
        try { 
            // commit the parent folders first
            ((FolderContainer<?>)getParent()).commit();
            if (delegate.hasUncommitedChanges()) {
                // Commits all changes of the containing document, not just this definition.
                // Conflicts are resolved by DefaultCommitConflictCallback, and STATE fires only
                // when there was something to commit.
                delegate.getDocument().commitAllDocumentChanges("Autocommit by TESSY", false, false, null, new DefaultCommitConflictCallback());
                fEventService.fireEvent(this, CommonEvent.STATE); 
            }
        }
        catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    // 
    // related objects
    //
    @Override
    public List<SourceFile> getSourceFiles() {
        // Source files are exactly the inherited file list.
        return getFiles();
    }
    
    @Override
    public List<TestObject> getTestObjects() {
        // Test objects are taken from the children, which doGetChildren reports as empty while the
        // module is not ANALYZED.
        final List<TestObject> result = new ArrayList<TestObject>();
        
        for (final TessyObject<?> i : getChildren()) {
            if (i instanceof TestObject) {
                result.add((TestObject)i);
            }
        }
        // The list is copied first, so later child changes do not show up in the returned view.
        return Collections.unmodifiableList(result);
    }
    
    /**
     * Creates a procedure under the test definition, sets its language to "C" and its text to the
     * name, then commits the module (parents and document) before committing the procedure. Any
     * failure is rethrown wrapped.
     */
    private Procedure createProcedure(String name) {
        final Procedure procedure = Services.require(ProcedureService.class).createProcedure(getDelegate());
        procedure.setProcedureLanguage("C");
        procedure.setProcedureText(name);
        
        try {
            commit();
            procedure.commitChanges("Autocommit by TESSY", false);
            return procedure;
        }
        catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }
    
    @Override
    public TestObject createTestObject(TestObject.Type type, String name) {
        final TessyObjectFactory factory = TessyObjectFactory.getInstance();
        // The name the caller passes becomes the new procedure's text. The factory builds the test
        // object around that procedure.
        final TestObject result = factory.createTestObject(this, createProcedure(name), type);
        // The attribute defaults to false, so TESTCASES_SEPARATLY is set only when the attribute
        // is explicitly true.
        if (result.getBoolean("Execute Testcases Separately", false)) {
            result.setTestExecutionState(TestExecutionState.TESTCASES_SEPARATLY);
        }
        refreshChildrenAfterInsert(result);
        return result;
    }
    
    /**
     * The new object is always of type NORMAL and takes over the template's test object flags. It
     * does not refresh the child cache, so callers rebuild it themselves.
     */
    private TestObject addTestObject(TestObject testobject) {
        final TessyObjectFactory factory = TessyObjectFactory.getInstance();
        final TestObject result = factory.createTestObject(this, createProcedure(testobject.getName()), TestObject.Type.NORMAL);
        result.setTestObjectState(testobject.getTestObjectState());
        return result;
    }
  
    @Override
    public void createTestObjects(List<TestObject> testobjects) {
        try {
            // collect persistence changes in a bulk operation
            PersistenceHelper.getInstance().startBulkOperation();

            // new module
            fChildren = null;
            // The children are rebuilt only after the loop ends, so no single addTestObject call
            // reads a half-updated cache.
            for (int i = 0; i < testobjects.size(); i++) {              
                addTestObject(testobjects.get(i));
            }

            // rebuild children cache
            fChildren = _doGetChildren();
            
            // _doGetChildren skips the ANALYZED check, so the new test objects are listed even if
            // the module is not ANALYZED yet.
            doSetEvaluated();
            fEventService.fireEvent(this, CommonEvent.STATE);
            fEventService.fireEvent(this, CommonEvent.STRUCTURE);
        } finally {
            // The bulk operation is ended even when a creation throws, but in that case neither
            // event is fired.
            PersistenceHelper.getInstance().stopBulkOperation();
        }        
    }
    
    /**
     * Test objects are matched by name only. An existing object missing from the incoming list is
     * deleted if it is ADDED or has no test items; otherwise it is only flagged REMOVED. Example:
     * incoming {a, b} and existing {a, c, d}, where c is ADDED and d has items, gives c deleted
     * and d flagged REMOVED.
     */
    private void removeTestObjects(List<TestObject> testobjects) {
        final Set<String> testobjects_set = new HashSet<String>();
        final Set<TestObjectAdapter> to_remove = new HashSet<TestObjectAdapter>();

        for (final TestObject i : testobjects) {
            testobjects_set.add(i.getName());
        }

        // Removal waits until the scan over the snapshot list is complete.
        for (final TestObject i : getTestObjects()) {
            if (testobjects_set.contains(i.getName()) == false) {
                if (i.getTestObjectState().contains(TestObjectState.ADDED)) {
                    // Every test object child is expected to be a TestObjectAdapter; any other
                    // implementation makes this cast fail.
                    to_remove.add((TestObjectAdapter)i);
                }
                else if (i.getTestItems().isEmpty()) {
                    to_remove.add((TestObjectAdapter)i);
                }
                else {
                    i.setTestObjectState(TestObjectState.REMOVED);
                }
            }
        }

        for (final TestObjectAdapter i : to_remove) {
            removeChild(i);
        }
    }
    
    @Override
    public void updateTestObjects(List<TestObject> testobjects) {
        final EventFilter filter = new EventFilterBuilder().objects(this).build();

        try {
            // collect persistence changes in a bulk operation
            PersistenceHelper.getInstance().startBulkOperation();
            fEventService.addFilter(filter);
            removeTestObjects(testobjects);
            
            for (final TestObject i : testobjects) {
                final Set<TestObjectState> testObjectState = i.getTestObjectState();
                // A null result means no child has this name.
                TestObject testobject = getTestObject(i.getName());
                if (testobject != null) {
                    // REMOVED and INTERFACE_CHANGED are cleared first so the branches below
                    // recompute them from the incoming flags.
                    testobject.removeTestObjectState(
                                                     TestObjectState.REMOVED,
                                                     TestObjectState.INTERFACE_CHANGED
                                                     );
                }

                // For an incoming ADDED object, an existing match is flagged ADDED and loses its
                // execution flags instead of being recreated.
                if (testObjectState.contains(TestObjectState.ADDED)) {
                    if (testobject == null) {
                        testobject = addTestObject(i);
                    }
                    else {
                        testobject.setTestObjectState(TestObjectState.ADDED);
                        testobject.removeTestDataState(TestDataState.getExecutionStates());
                        testobject.removeTestExecutionState(TestExecutionState.getExecutionStates());
                    }
                }
                else {
                    // An unknown object is created and flagged ADDED, unless it is incoming as
                    // REMOVED. In that case there is nothing to remove, and the interface flags
                    // below are skipped as well.
                    if (testobject == null) {
                        if (testObjectState.contains(TestObjectState.REMOVED) == false) {
                            testobject = addTestObject(i);
                            testobject.setTestObjectState(TestObjectState.ADDED);
                        }
                        else {
                            continue;
                        }
                    }
                    else {
                        // Any existing object that is not incoming as ADDED loses its execution
                        // flags. INTERFACE_CHANGED sticks only if the object has test items.
                        testobject.removeTestDataState(TestDataState.getExecutionStates());
                        testobject.removeTestExecutionState(TestExecutionState.getExecutionStates());

                        if (testObjectState.contains(TestObjectState.INTERFACE_CHANGED)) {
                            if (testobject.getTestItems().isEmpty() == false) {
                                testobject.setTestObjectState(TestObjectState.INTERFACE_CHANGED);
                            }
                        }
                        else if (testObjectState.contains(TestObjectState.REMOVED)) {
                            // An incoming REMOVED deletes the object outright when it was only
                            // just added or has no test items. Otherwise the object is kept and
                            // flagged REMOVED so its test items survive.
                            if (testobject.getTestObjectState().contains(TestObjectState.ADDED) //
                                || testobject.getTestItems().isEmpty()) {
                                removeChild(testobject);
                                // The object is gone, so its interface flags are not touched.
                                continue;
                            }
                            testobject.setTestObjectState(TestObjectState.REMOVED);
                        }
                    }
                }

                // INTERFACE on the existing object follows the incoming flag in both directions.
                if (testObjectState.contains(TestObjectState.INTERFACE)) {
                    testobject.setTestObjectState(TestObjectState.INTERFACE);
                }
                else {
                    testobject.removeTestObjectState(TestObjectState.INTERFACE);
                }

                // INTERFACE_IS_EMPTY is set when incoming, and is removed only if it is currently
                // present.
                if (testObjectState.contains(TestObjectState.INTERFACE_IS_EMPTY)) {
                    testobject.setTestObjectState(TestObjectState.INTERFACE_IS_EMPTY);
                }
                else if (testobject.getTestObjectState().contains(TestObjectState.INTERFACE_IS_EMPTY)) {
                    testobject.removeTestObjectState(TestObjectState.INTERFACE_IS_EMPTY);
                }
            }
        }
        finally {
            // Both clean-ups run in finally, so an exception does not leave the bulk operation
            // open or the filter installed.
            PersistenceHelper.getInstance().stopBulkOperation();
            fEventService.removeFilter(filter);
        }

        // Runs only when the bulk section finished without an exception, as do the cache reload
        // and the events below.
        commit();
        
        // flush and reload children cache
        fChildren = null;
        doGetChildren();

        // 1) set operation has finished
        doSetEvaluated();
        
        // 2) check if interface changed states can be removed
        fixIFChangedState();
        
        // notify state and structure changes
        fEventService.fireEvent(this, CommonEvent.STATE);
        fEventService.fireEvent(this, CommonEvent.STRUCTURE);
    }

    //
    // overrides
    //
    @Override
    protected List<TessyObject<?>> doGetChildren() {
        // Before analysis the module reports no children, and a new empty list is returned each
        // time.
        if (getModuleState().contains(ModuleState.ANALYZED) == false) {
            return new ArrayList<TessyObject<?>>();
        }
        return _doGetChildren();
    }
    
    /**
     * Wraps each latest procedure version in a test object adapter and orders them by persisted
     * index. For example, indices 2, 0, 1 come out as 0, 1, 2. Two adapters with the same index
     * compare as equal, so the TreeSet keeps only the first one added.
     */
    private List<TessyObject<?>> _doGetChildren() {
        final TessyObjectFactory factory = TessyObjectFactory.getInstance();
        final ProcedureService service = Services.require(ProcedureService.class);
        final List<TessyObject<?>> result = new ArrayList<TessyObject<?>>();
        
        final List<? extends Procedure> procedures = service.getLatestProcedureVersions(getDelegate());
        // A null procedure list gives an empty result.
        if (procedures != null) {
            // need to sort test objects according to their index
            final Comparator<TestObjectAdapter> comparator = new Comparator<TestObjectAdapter>() {
                @Override
                public int compare(TestObjectAdapter o1, TestObjectAdapter o2) {
                    return o1.getPersistanceObject().getIndex() - o2.getPersistanceObject().getIndex();
                }
            };
            final Set<TestObjectAdapter> result_set = new TreeSet<TestObjectAdapter>(comparator);
            for (final Procedure i : procedures) {
                result_set.add(factory.getTestObject(this, i));
            }
            for (TestObjectAdapter i : result_set) {
                result.add(i);
            }
            return result;
        }
        return result;
    }    
    
    @Override
    public void setEnvironment(Environment environment) {
        super.setEnvironment(environment);

        // apply module & test data states according to environment
        if (getEnvironment().isValid() == false) {
            setModuleState(ModuleState.UNKNOWN_ENVIRONMENT);
        }
        else if (fModuleState.contains(ModuleState.UNKNOWN_ENVIRONMENT)) {
            removeModuleState(ModuleState.UNKNOWN_ENVIRONMENT);
        }
        setModuleState(ModuleState.FORCE_MAKE);
        for (final TestObject i : getTestObjects()) {
            i.removeTestExecutionState(TestExecutionState.getExecutionStates());
            i.setTestDataState(TestDataState.OBSOLETE);
        }
        // this will persist all changes made above
        persist();

        fEventService.fireEvent(this, TessyEvent.ENVIRONMENT);
    }

    @Override
    public SourceFile addFile(String file) {
        // The path is wrapped in a new adapter and goes through the overload below, so the same
        // state handling applies.
        return addFile(new SourceFileAdapter(this, file, 0L));
    }

    @Override
    public SourceFile addFile(SourceFile file) {
        SourceFile result = super.addFile(file);
        // setModuleState only adds, so passing the current flags changes nothing. An empty set
        // gains FILES_AVAILABLE, and a set that already has FILES_AVAILABLE gains FILES_CHANGED. A
        // non-empty set without FILES_AVAILABLE, for example one holding only ENVIRONMENT_CHANGED,
        // stays unchanged.
        ModuleState [] state = fModuleState.toArray(new ModuleState[0]);
        if (fModuleState.isEmpty()) {
            state = new ModuleState[] {ModuleState.FILES_AVAILABLE};
        }
        else if (fModuleState.contains(ModuleState.FILES_AVAILABLE)) {
            state = new ModuleState[] {ModuleState.FILES_AVAILABLE, ModuleState.FILES_CHANGED};
        }
        setModuleState(state);
        fEventService.fireEvent(this, CommonEvent.STRUCTURE);
        return result;
    }

    @Override
    public void removeFile(SourceFile file) {
        // Works on a copy of the flags, and setModuleState then adds the resulting array to the
        // current set.
        super.removeFile(file);

        final Set<ModuleState> state = new HashSet<ModuleState>(fModuleState);
        if (super.getFiles().isEmpty()) {
            final Set<ModuleState> retain = new HashSet<ModuleState>();
            retain.add(ModuleState.ENVIRONMENT_CHANGED);
            retain.add(ModuleState.UNKNOWN_ENVIRONMENT);
            state.retainAll(retain);
        }
        else if (state.contains(ModuleState.FILES_AVAILABLE)) {
            // Files remain and were available before, so the module is marked as having changed
            // files.
            state.add(ModuleState.FILES_CHANGED);
        }
        else {
            // Files remain but none were marked available, so the module becomes FILES_AVAILABLE.
            state.add(ModuleState.FILES_AVAILABLE);
        }
        setModuleState(state.toArray(new ModuleState[0]));
        fEventService.fireEvent(this, CommonEvent.STRUCTURE);
    }

    //
    // XMLObject
    //
    @Override
    public void save() {
        // The default target is module.xml inside the database folder.
        save(new File(getDatabaseFolder(), "module.xml"));
    }

    @Override
    public void save(String file) {
        save(new File(file));
    }

    @Override
    public void save(final File file) {
        // Saves of the same module run one at a time.
        synchronized (this) {
            OutputStream stream = null;
            XmlWriter writer = null;
            
            try {
                // FileOutputStream creates the file or truncates an existing one.
                stream = new FileOutputStream(file);              
                writer = new XmlOutputStreamWriterFactory().createXmlWriter(stream);

                writer.writeHeader();
                write(writer);
                // The stream is nulled once the writer is closed, so the finally block closes it
                // only when an exception came first.
                writer.close();
                stream = null;
            }
            catch (final Throwable t) {
                // Only the message of the original failure is carried into the RuntimeException,
                // together with the absolute path.
                t.printStackTrace();
                throw new RuntimeException(String.format("failed to save `%s`; %s", file.getAbsoluteFile(), t.getMessage()));
            }
            finally {
                if (stream != null) {
                    try { stream.close(); } catch (IOException e) { }
                }
            }
        }
    }

    @Override
    public void write(XmlWriter writer) throws IOException {
        // Writes a module element holding the version, an optional coverage_selection, attributes,
        // requirements, compiler options, sources and a testobjects list. Each test object also
        // saves its own file.
        String [] attributes = getXMLAttributes("environment", getEnvironment().getEnvironmentName());
        writer.startElement("module", attributes);

        attributes = new String [] {"value", FileUtilities.getTessyVersion()};
        writer.startElement("version", attributes);
        writer.endElement();
        
        // coverage
        final CoverageSelection coverageSelection = getCoverageSelection();
        // With the selection NONE, no coverage_selection element is written.
        if (coverageSelection != CoverageSelection.NONE) {
            attributes = new String [] {"value", coverageSelection.getName()};
            writer.startElement("coverage_selection", attributes);
            writer.endElement();
        }
        
        writeAttributes(writer, true);
        
        final TestDefinition delegate = getDelegate();
        // Getting the linking, reading the requirement list and writing the requirements are each
        // guarded on their own. Any of them failing is only traced, and the rest of the XML is
        // still written.
        try {
        	final TestDefinitionRequirementLinking linking = delegate.getRequirementLinking();
        	try {
        		final List<Requirement> requirements = linking.getLinkedRequirements();
                if (requirements != null) {
                    try {
                        TestItemSaver.writeRequirements(writer, requirements);
                    }
                    catch (final Throwable t_write) {
                        FileUtilities.trace("Failed to write requirements for module `%s`; %s\n", getName(), t_write);
                    }
                }
        	}
        	catch (final Throwable t_requirements) {
                FileUtilities.trace("Failed to get linked requirements for modulet `%s`; %s\n", getName(), t_requirements);
        	}
        }
        catch (final Throwable t_linking) {
            FileUtilities.trace("Failed to get requirement linking for module `%s`; %s\n", getName(), t_linking);
        }
        
        // compiler options
        fCompilerOptionsProxy.writeOptions(writer);
        
        // source files
        fSourceFileProviderProxy.writeSources(writer);
        
        // testobjects
        writer.startElement("testobjects", new String [] {});
        // Each test object's element is closed before that object writes its own file.
        for (final TestObject i : getTestObjects()) {
            attributes = ((TestObjectAdapter)i).getXMLAttributes();
            writer.startElement("testobject", attributes);
            if (i instanceof TestObjectAdapter) {
                ((TestObjectAdapter)i).writeAttributes(writer, false);
            }
            writer.endElement();
            i.save();
        }
        writer.endElement();

        writer.endElement();
    }    

    @Override
    public TestType getTestType() {
        // Unit Test is checked first, so when both attributes are true the type is UNIT. When
        // neither is set the type also defaults to UNIT.
        if (getBoolean("Unit Test", Boolean.valueOf(false))) {
            return TestType.UNIT;
        }
        else if (getBoolean("Component Test", Boolean.valueOf(false))) {
            return TestType.COMPONENT;
        }
        else {
            // undefined default is unit
            return TestType.UNIT;
        }
    }

    @Override
    public void setTestType(TestType test_type) {
        // Setting the type the module already has returns early, without writing attributes or
        // resetting.
        if (getTestType() == test_type) {
            return;
        }
        
        // A value other than UNIT or COMPONENT, including null, writes no attributes but still
        // resets the module below.
        if (TestType.UNIT == test_type) {
            setBoolean("Unit Test", true);
            setBoolean("Component Test", false);
        }
        else if (TestType.COMPONENT == test_type) {
            setBoolean("Unit Test", false);
            setBoolean("Component Test", true);
        }
        
        // reset coverage selection
        setCoverageSelection(null);
        
        // Changing the type drops the children and the analysis flags, and reset() deletes the
        // procedures and the folder contents.
        removeAllChildren();
        removeModuleState(ModuleState.ANALYZED, ModuleState.FILES_CHANGED, ModuleState.ANALYZE_FAILED);
        reset();
    }
    
    @Override
    protected boolean doHasChildren() {
        // a locked module has no children during import
        if (getOperationMode() == TessyObject.OperationMode.IMPORT) {
            // Only a locked module in IMPORT mode is reported as having no children here.
            if (getLocked()) {
                return false;
            }            
        }
        
        // a module with 'unknown environment' state has no children
        if (fModuleState.contains(ModuleState.UNKNOWN_ENVIRONMENT)) {
            return false;
        }
        
        // With no persisted children, source files alone are enough for the node to report
        // children before analysis.
        boolean result = fPersistenceObject.hasChildren();
        if (result == false) {
            result = !getSourceFiles().isEmpty();
        }
        return result;
    }
    
    @Override
    public void reset() {
        // Deletes every latest procedure and commits once, drops the children and shuts down this
        // module's test database. It then empties the working and database folders, keeps only the
        // environment flags, clears the test-data flags and restores FILES_AVAILABLE when files
        // remain.
        final ProcedureService service = Services.require(ProcedureService.class);
        final List<? extends Procedure> procedures = service.getLatestProcedureVersions(getDelegate());
        if (procedures != null) {
            for (final Procedure i : procedures) {
                try {
                    // A MissingRightException stops the loop, leaving the remaining procedures,
                    // the commit and all later steps undone.
                    i.deleteRecursive();
                } catch (final MissingRightException e) {
                    throw new RuntimeException(e);
                }
            }
            commit();
        }

        removeAllChildren();
        
        // The database is shut down before the folders are emptied.
        Services.require(ITestDatabaseService.class).shutdown(this);

        try {
            // Failures while deleting, including a null listing from listFiles, are only traced,
            // so reset continues.
            for (final File file : getWorkingFolder().listFiles()) {
                FileUtilities.delete(file);
            }
        } catch (final Throwable e) {
            FileUtilities.trace("Failed to cleanup module folder `%s`.\n" +
                                "Please ensure that no processs is locking some files or directories " +
                                "and remove all files and directies manually!\n",
                                getWorkingFolder().getAbsolutePath()
                                );
        }
        try {
            for (final File file : getDatabaseFolder().listFiles()) {
                FileUtilities.delete(file);
            }
        } catch (final Throwable e) {
            FileUtilities.trace("Failed to cleanup module folder `%s`.\n" +
                                "Please ensure that no processs is locking some files or directories " +
                                "and remove all files and directies manually!\n",
                                getDatabaseFolder().getAbsolutePath()
                                );
        }

        final Set<ModuleState> retain = new HashSet<ModuleState>();
        retain.add(ModuleState.ENVIRONMENT_CHANGED);
        retain.add(ModuleState.UNKNOWN_ENVIRONMENT);
        // These two changes touch only the in-memory sets. They reach the persisted long only when
        // setModuleState runs below, which happens when source files exist.
        fModuleState.retainAll(retain);
        setupTestDataState(null);
        if (getSourceFiles().isEmpty() == false) {
            setModuleState(ModuleState.FILES_AVAILABLE);
        }
        
        doSetEvaluated();
        fEventService.fireEvent(this, CommonEvent.STRUCTURE);
    }    
    
    @Override
    protected boolean doRemoveChild(AbstractTessyObject<?, ?, ?> child) {
        // Only children backed by a Procedure are handled here. They are deleted recursively and
        // committed, and the method returns true; any other child returns false.
        final Object _child = child.getDelegate();
        if (_child instanceof Procedure) {
            try {
                ((Procedure)_child).deleteRecursive();
            } catch (MissingRightException e) {
                throw new RuntimeException(e);
            }
            
            // Removing a test object that was flagged REMOVED may clear the module's
            // INTERFACE_CHANGED through fixIFChangedState.
            if (child instanceof TestObject) {
                if (((TestObject)child).getTestObjectState().contains(TestObjectState.REMOVED)) {
                    fixIFChangedState();
                }
            }
            
            commit();
            return true;
        }
        return false;
    }
    
    @Override
    public boolean isSuspicious() {
        // Asks the latest version of the test definition.
        return getDelegate().getLatestVersion().isSuspicious();
    }

    @Override
    public void updateAllLinks() {
        try {
            // Links are updated and committed together. An IteException from either step is
            // wrapped.
            getDelegate().updateAllLinks();
            commit();
        } catch (final IteException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * A LinkedHashSet keeps the linking order and collapses repeated requirements. A null list
     * yields an empty set.
     */
    Set<Requirement> getLinkedRequirements() {
        final Set<Requirement> result = new LinkedHashSet<Requirement>();
        final TestDefinitionRequirementLinking linking = getDelegate().getRequirementLinking();
        final List<Requirement> requirements = linking.getLinkedRequirements();
        if (requirements != null) {
            result.addAll(requirements);
        }
        return result;
    }

    @Override
    public List<String> getUncommittedRequirementLinks() {
        final List<String> result = new ArrayList<String>();
        final Set<Requirement> requirements = getLinkedRequirements();
        
        // Returns null instead of an empty list, both when nothing is linked and when no link has
        // uncommitted changes.
        if (requirements.isEmpty()) {
            return null;
        }
        
        for (final Requirement i : requirements) {
            // For an outdated requirement, the uncommitted changes of its latest version are
            // checked instead of its own.
            if (i.isLatestVersion() == false) {
                if (i.getLatestVersion().hasUncommitedChanges()) {
                    result.add(i.getName());
                }
            }
            else {
                if (i.hasUncommitedChanges()) {
                    result.add(i.getName());
                }
            }
        }
        return result.isEmpty() ? null : result;
    }
    
    @Override
    public boolean hasUncommittedRequirementLinks() {
        // True exactly when getUncommittedRequirementLinks returns a non-null list.
        if (getUncommittedRequirementLinks() != null) {
            return true;
        }
        return false;
    }

    //
    // copyObject
    //
    @Override
    public Object copy(TessyTreeItem parent, IServletProgress progress) {
        // Only FolderContainer parents are accepted, and the parent performs the copy. The
        // progress argument is not used.
        if (parent instanceof FolderContainer == false) {
            throw new IllegalArgumentException(parent.toString());
        }
        return ((AbstractTessyObject<?, ?, ?>)parent).doCopyObject(this);
    }
    
    @Override
    public void move(TessyTreeItem parent, IServletProgress progress) {
        // Moving through this method always throws.
        throw new RuntimeException("not yet implemented");
    }
    
    @Override
    public DropType accept(TessyTreeItem drag) {
        // Documents, folders and the module itself drop into the parent; anything else is refused.
        if ((drag instanceof Document) || (drag instanceof Folder) || (drag == this)) {
            return DropType.DROP_IN_PARENT;
        }
        return DropType.NO_DROP;
    }

    @Override
    public TestObject getTestObject(String name) {
        // Returns the first test object child with exactly this name, or null. Before analysis
        // there are no children, so the result is null.
        for (TessyObject<?> i : getChildren()) {
            if (i instanceof TestObject) {
                if (i.getName().equals(name)) {
                    return (TestObject)i;
                }
            }
        }
        return null;
    }
    
    @Override
    protected void removeObject() {
        // Removes the persistence record of each of this module's test objects.
        for (final ITestObjectDAO i : fPersistenceObject.getTestObjects()) {
            i.remove();
        }
    }
    
    /**
     * Creates a new test definition under the container's chapter with a name that is unique in
     * the container. It then copies settings, source files, folder contents, requirement links,
     * test objects and the stored flags onto the new module and commits it. The container's
     * delegate must be a TestDefinitionChapter.
     */
    @Override
    public AttributedObject copyObject(AttributedObject parent) {
        // name
        if ((parent instanceof FolderContainer) == false) {
            throw new IllegalArgumentException("parent");
        }
        final FolderContainer<?> container = (FolderContainer<?>)parent;
        final String name = NamingHelper.createUniqueName(getName(), container, NamingHelper.NamingPolicy.DEFAULT);

        // delegate
        final TestDefinitionChapter chapter = (TestDefinitionChapter)((AbstractTessyObject<?, ?, ?>)container).getDelegate();
        final TestDefinition delegate = chapter.createTestDefinition();
        delegate.setDescription(name);
        container.commit();

        // result
        final TessyObjectFactory factory = TessyObjectFactory.getInstance();
        final ModuleAdapter result = factory.createModule(container, delegate);

        // environment, test type, coverage selection, attributes
        result.setEnvironment(getEnvironment());
        // A type change here resets the new module, which empties its folders. This runs before
        // copyFolders, so the copied folder contents survive.
        result.setTestType(getTestType());
        // Copied after setTestType, because a type change clears the coverage selection.
        result.setCoverageSelection(getCoverageSelection());
        result.assignAttributedObject(this);
        result.createCompilerOptionsProxy();

        // source files
        for (final SourceFile i : getSourceFiles()) {
            // The new file is added by path and then given the source file's command line options,
            // defines and include paths.
            final SourceFile file = result.addFile(i.getFile());

            file.setCommandLineOptions(i.getCommandLineOptions());
            file.setDefines(i.getDefines());
            for (final String j : i.getIncludePathList()) {
                file.addIncludePath(j);
            }
            // The new file's existing flags are removed first, so it ends up with exactly the
            // source file's flags.
            for (final SourceFile.Flag flag : file.getFlags()) {
                file.removeFlag(flag);
            }
            for (final SourceFile.Flag flag : i.getFlags()) {
                file.setFlag(flag);
            }
        }

        // copy test definition folders
        copyFolders(result);
        
        // copy requirement linking
        copyRequirementLinking(result);
        
        // delete the copied idb build file so that the next analysis
        // creates a new idb file for the copied module
        FileUtilities.delete(new File(result.getWorkingFolder(), ".idbbuild"));
        
        // test objects
        for (final TestObject i : getTestObjects()) {
            // Each test object copies itself into the new module.
            i.copyObject(result);
        }
        // The cache is dropped so the new module's next child access lists the copied test
        // objects.
        result.fChildren = null;

        // tessy state
        final long state = getTessyState();
        // The raw long is stored first, then both in-memory sets are loaded from it without a
        // further write.
        result.setTessyState(state);
        result.setupModuleState(ModuleState.toSet(state));
        result.setupTestDataState(TestDataState.toSet(state));
        result.commit();
        
        return result;
    }
    
    //
    // helper
    //
    private void copyRequirementLinking(ModuleAdapter target) {
        // Every requirement linked to this module is linked into the target's linking as well.
        final TestDefinitionRequirementLinking linking = target.getDelegate().getRequirementLinking();
        for (final Requirement requirement : getDelegate().getRequirementLinking().getLinkedRequirements()) {
            linking.link(requirement);
        }
    }

    private void copyFolders(ModuleAdapter target) {
        // Database folders and working folders are paired by position. Each target is created if
        // missing before copying, and any failure is wrapped.
        final File sources []  = new File [] {getDatabaseFolder(), getWorkingFolder()};
        final File targets [] = new File [] {target.getDatabaseFolder(), target.getWorkingFolder()};
        try {
            for (int i = 0; i < sources.length; i++) {
                targets[i].mkdirs();
                FileUtilities.copyDirectory(sources[i], targets[i]);
            }
        } catch (final Throwable t) {
            throw new RuntimeException(t);
        }
    }
    
    /**
     * Does nothing.
     */
    @Override
    public void moveObject(AttributedObject parent) {
    }

    // assign attributed objects
    @Override
    public void assignTestobject(TestObject old_testobject, TestObject new_testobject) {
        // Both test objects must be TestObjectAdapters.
        final TestObjectAdapter _old_testobject = (TestObjectAdapter)old_testobject;
        final TestObjectAdapter _new_testobject = (TestObjectAdapter)new_testobject;
        
        // When the objects differ, the new object's procedure, persistence record, cache entry and
        // directories are removed. The old object then takes the new name, renames its CTE file
        // and copies the new object's interface flags. Equal objects skip all of this and only
        // have their flags cleared below.
        if (old_testobject.equals(new_testobject) == false) {
            final String new_name = _new_testobject.getName();

            try {
                // remove procedure in test definition tree
                _new_testobject.getDelegate().deleteRecursive();
                // remove persistence object of the new test object
                fPersistenceObject.removeChild(_new_testobject.fPersistenceObject);
            } catch (MissingRightException e) {
                // A missing right stops the assignment; the new object stays in the cache and its
                // folders are kept.
                throw new RuntimeException(e);
            }
            fChildren.remove(_new_testobject);

            _new_testobject.removeDirectories();
            fEventService.fireEvent(_new_testobject, CommonEvent.DELETED);

            // renamed old_testobject if new_testobject was already renamed
            _old_testobject.setName(new_name);
            
            // rename test cases if new_testobject was already renamed
            final File CTEFile = _old_testobject.getFile("CTE File");
            if (CTEFile != null) {
                // The file keeps its directory and gets the new name with .cte; for new name foo
                // the result is <dir>/foo.cte. The attribute is updated only if the rename
                // succeeded.
                final File newFile = new File (CTEFile.getParentFile(), new_name + ".cte");
                if (CTEFile.renameTo(newFile)){
                    _old_testobject.setFile("CTE File", newFile);
                }
            }
            
            
            // handle interface is empty states
            if (_new_testobject.getTestObjectState().contains(TestObjectState.INTERFACE_IS_EMPTY)) {
                _old_testobject.setTestObjectState(TestObjectState.INTERFACE_IS_EMPTY);
            } else {
                _old_testobject.removeTestObjectState(TestObjectState.INTERFACE_IS_EMPTY);
            }
            
            // handle interface states
            if (_new_testobject.getTestObjectState().contains(TestObjectState.INTERFACE)) {
                _old_testobject.setTestObjectState(TestObjectState.INTERFACE);
            } else {
                _old_testobject.removeTestObjectState(TestObjectState.INTERFACE);
            }
        }
        // Runs in both cases, so after assignment the old object carries none of the three
        // reconciliation flags.
        _old_testobject.removeTestObjectState(
                TestObjectState.REMOVED,
                TestObjectState.ADDED,
                TestObjectState.INTERFACE_CHANGED
                );
        
        // 1) check if interface changed states can be removed
        fixIFChangedState();
        
        // 2) send event to refresh ui and show that assignations are done
        fEventService.fireEvent(this, CommonEvent.STRUCTURE);
    }
    
    /**
     * Does nothing unless the module has INTERFACE_CHANGED. A single test object flagged ADDED,
     * REMOVED or INTERFACE_CHANGED keeps the flag; otherwise it is removed and persisted,
     * including when there are no test objects at all.
     */
    protected void fixIFChangedState() {
        // check if interface changed can be removed
        if (fModuleState.contains(ModuleState.INTERFACE_CHANGED)) {
            for (final TestObject testobject : getTestObjects()) {
                final Set<TestObjectState> state = testobject.getTestObjectState();
                
                // if ANY testobject contains
                //  * interface changed state
                //  * testobject removed state
                //  * testobject added state
                // the module state is kept
                if (state.contains(TestObjectState.ADDED)) {
                    return;
                } else if (state.contains(TestObjectState.REMOVED)) {
                    return;
                } else if (state.contains(TestObjectState.INTERFACE_CHANGED)) {
                    return;
                }
            }
            
            // ... after all testobjects are processed and no of
            // these states are found remove interface changed
            removeModuleState(ModuleState.INTERFACE_CHANGED);
        }
    }
    
    @Override
    public boolean isReadOnly() {
        // A module is read-only when it is locked or has no valid environment.
        if (getLocked()){
            return true;
        }
        
        if ((getEnvironment() == null) || (false == getEnvironment().isValid())) {
            return true;
        }
        
        return false;
    }

    @Override
    public void environmentRemoved(){
        // The flag is set and persisted before the base class handles the removal.
        setModuleState(ModuleState.UNKNOWN_ENVIRONMENT);
        super.environmentRemoved();
    }
    
    @Override
    public void environmentChanged(){
        // The flag is set and persisted before the base class handles the change.
        setModuleState(ModuleState.ENVIRONMENT_CHANGED);
        super.environmentChanged();
    }

    @Override
    public CoverageSelection getCoverageSelection() {
        // Read straight from the provider.
        return fCoverageSelectionProvider.getCoverageSelection();
    }

    @Override
    public void setCoverageSelection(CoverageSelection selection) {
        // Stored through the provider, then doSetEvaluated runs.
        fCoverageSelectionProvider.setCoverageSelection(selection);
        doSetEvaluated();
    }

    @Override
    protected void calculateCoverage(Coverage coverage) {
        // Entry point coverage is added only for non-component tests. It is included when the
        // selection asks for ENTRY_POINT or any test object has INSTRUMENTATION_EPC.
        super.calculateCoverage(coverage);
        
        // no entry point coverage for component tests
        if (getTestType() == TestType.COMPONENT) {
            return;
        }
        
        // The count uses every test object as the total and the TEST_EVALUATED ones as reached.
        // For example, 4 test objects with 3 evaluated gives setData(4, 3).
        boolean includeEntryPointCoverage = false;
        int reachedEntryPointCoverage = 0;
        int totalEntryPointCoverage = 0;
        
        // entry point coverage calculation
        if (getCoverageSelection().getCoverageTypes().contains(CoverageType.ENTRY_POINT)) {
          includeEntryPointCoverage = true;
        }
            
        for (final TestObject testObject : getTestObjects()) {
            if (testObject.getTestExceutionState().contains(TestExecutionState.INSTRUMENTATION_EPC)) {
                includeEntryPointCoverage = true;
            }
            
            if (testObject.getTestExceutionState().contains(TestExecutionState.TEST_EVALUATED)) {
                reachedEntryPointCoverage++;
            }
            
            totalEntryPointCoverage++;
        }
        
        if (includeEntryPointCoverage) {
            final CoverageData coverageData = coverage.getCoverageData(CoverageType.ENTRY_POINT);
            // If the attributes are unset, coverage defaults to enabled with a minimum of 100.
            coverageData.setEnabled(getBoolean(CoverageType.ENTRY_POINT.getEnableCoverageAttributeName(), true));
            coverageData.setMinimumCoverage(getInteger(CoverageType.ENTRY_POINT.getMinimumCoverageAttributeName(), Long.valueOf(100)).intValue());
            coverageData.setData(totalEntryPointCoverage, reachedEntryPointCoverage);
            coverageData.calculateResult();
        }
    }
    
    @Override
    public List<? extends Note> getNotes() {
        // Notes, note creation and the two ids below come straight from the test definition.
        return getDelegate().getNotes();
    }

    @Override
    public List<? extends Note> getDeletedNotes() {
        return getDelegate().getDeletedNotes();
    }

    @Override
    public Note createNote() throws MissingRightException {
        return getDelegate().createNote();
    }

    @Override
    public Note generateNote() throws MissingRightException {
        return getDelegate().generateNote();
    }
    
    @Override
    public long getElementId() {
        return getDelegate().getElementId();
    }

    @Override
    public long getProjectId() {
        return getDelegate().getProjectId();
    }
}
