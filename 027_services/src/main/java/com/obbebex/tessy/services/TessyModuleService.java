/*
 * Analyzes a module's sources and then builds or updates its test objects, either from the
 * interface database or, when the freshly analyzed database is newer than the stored one, from a
 * comparison database. check and analyze share one lock, so they never overlap on the same service
 * instance. analyze validates paths, closes open databases, runs ModuleAnalyzer, records ANALYZED
 * or ANALYZE_FAILED, and hands off to setupModule. setupModule sets up a new module by copying
 * database files and calling createTestobjects, or updates an existing one. createTestobjects
 * turns each interface function into a test object with derived states and, on import, renumbers
 * test data folders using ids that MapBuilder reads from module.xml.
 */
package com.obbebex.tessy.services;

import com.obbebex.event.api.EventService;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.idb.api.IDBCmpDatabaseFactory;
import com.obbebex.tessy.idb.api.IDBDatabase;
import com.obbebex.tessy.idb.api.IDBDatabaseFactory;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IDBVersion15Exception;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.compare.IDBCmpDatabase;
import com.obbebex.tessy.idb.api.compare.IDBCmpFunction;
import com.obbebex.tessy.idb.api.compare.IDBCmpState;
import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.AttributeFactory;
import com.obbebex.tessy.model.common.api.CompilerInclude;
import com.obbebex.tessy.model.common.api.DefaultTestObject;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ModuleState;
import com.obbebex.tessy.model.common.api.SourceFile;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestExecutionState;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestObjectState;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.helper.XMLHelper;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.services.module.ModuleAnalyzer;
import com.obbebex.tessy.services.module.ModuleComparer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Tessy Module Services implementation
 */
public class TessyModuleService
{
    /**
     * Serializes check and analyze for callers sharing this instance; createTestobjects, reuse and
     * validate do not take it.
     */
    private final Lock          fMutexLock  = new ReentrantLock();
    /**
     * Read once at class load from a system property that defaults to false; when true, analyze
     * traces elapsed milliseconds for analysis, comparison and set-up.
     */
    private static final boolean TRACE      = Boolean.parseBoolean( System.getProperty( "com.obbebex.tessy.trace_compare", "false" ) );
    


    /**
     * Delegates with a null IProgressMonitor, which the other overload replaces with a
     * NullProgressMonitor, so no progress is reported.
     */
    public boolean analyze( IServletProgress monitor, Module module, boolean with_reset, boolean force_make )
    {
        return analyze( ( IProgressMonitor ) null, module, with_reset, force_make );
    }


    /**
     * Validates all source and include paths before locking and turns the first path error into a
     * RuntimeException, then runs the analyzer's check under the mutex so it cannot run during an
     * analyze.
     */
    public boolean check( Module module )
    {
        String error = validate( module );
        if ( error != null )
        {
            throw new RuntimeException( error );
        }
        try
        {
            fMutexLock.lock();
            return new ModuleAnalyzer( module ).check();
        }
        finally
        {
            fMutexLock.unlock();
        }
    }


    /**
     * Removes the execution-related test data and test execution states from each test object
     * inside one bulk persistence operation; the finally block ends the bulk operation even if a
     * removal throws.
     */
    private void clearExecutionStates( Module module )
    {
        try
        {
            PersistenceHelper.getInstance().startBulkOperation();
            for ( TestObject tobj : module.getTestObjects() )
            {
                tobj.removeTestDataState( TestDataState.getExecutionStates() );
                tobj.removeTestExecutionState( TestExecutionState.getExecutionStates() );
            }
        }
        finally
        {
            PersistenceHelper.getInstance().stopBulkOperation();
        }
    }


    /**
     * Returns true when analysis and setupModule both succeed, or when the module comparer reports
     * true; failed analysis returns false, and any throwable marks the module ANALYZE_FAILED and
     * is rethrown as a RuntimeException.
     */
    public boolean analyze( IProgressMonitor monitor, Module module, boolean with_reset, boolean force_make )
    {
        {
            // Path validation runs before the lock is taken, so a bad path fails at once without
            // changing module state.
            String error = validate( module );
            if ( error != null )
            {
                throw new RuntimeException( error );
            }
        }

        boolean result = false;

        File oldidbfile = null;
        try
        {
            fMutexLock.lock();
            // A null monitor is allowed; the substitute keeps beginTask and the final done call
            // from failing.
            if ( monitor == null )
            {
                monitor = new NullProgressMonitor();
            }
            monitor.beginTask( "Analyzing Module " + module.getName(), IProgressMonitor.UNKNOWN );
            
            ModuleAnalyzer analyzer = new ModuleAnalyzer( module );

            // fire event that the interface will be updated:
            Services.require( EventService.class ).fireEvent( module, TessyEvent.INTERFACE );

            // close databases
            IDBDatabaseFactory.getInstance().closeDatabase( module );
            // Closing both databases first means no open handle for this module is kept while the
            // analyzer runs.
            IDBCmpDatabaseFactory.getInstance().close( module );

            {
                long time = 0;
                
                if ( TRACE )
                {
                    time = System.currentTimeMillis();
                }

                // The analyzer gets false as its second argument, and its third and fourth
                // arguments are force_make and with_reset, an order different from this method's
                // parameters.
                if ( !analyzer.analyze( monitor, false, force_make, with_reset ) )
                {
                    // On failure the execution states are cleared, ANALYZE_FAILED is set and
                    // ANALYZED, FORCE_MAKE and ENVIRONMENT_CHANGED are removed; FILES_CHANGED is
                    // left as it was.
                    clearExecutionStates( module );
                    module.setModuleState( ModuleState.ANALYZE_FAILED );
                    module.removeModuleState( ModuleState.ANALYZED, ModuleState.FORCE_MAKE, ModuleState.ENVIRONMENT_CHANGED );

                    if ( TRACE )
                    {
                        FileUtilities.trace( "Analyze needed %dms\n", System.currentTimeMillis() - time );
                    }

                    result = false;
                }
                else
                {
                    // On success the change, failure and force-make flags are cleared before
                    // ANALYZED is set.
                    module.removeModuleState( ModuleState.FILES_CHANGED,
                                              ModuleState.ANALYZE_FAILED,
                                              ModuleState.FORCE_MAKE, 
                                              ModuleState.ENVIRONMENT_CHANGED );
                    module.setModuleState( ModuleState.ANALYZED );
                    
                    if ( TRACE )
                    {
                        FileUtilities.trace( "Analyze needed %dms\n", System.currentTimeMillis() - time );
                    }
                    
                    // The analyzer's fresh database file is under the working folder and the
                    // stored one is under the database folder, at the same relative path.
                    File newidbfile = new File( module.getWorkingFolder() + "/.database/.idb/module.midb.xml" );
                    
                    // Assigned here so the finally block can touch it after any run that reaches
                    // this point, including the early return on a successful compare.
                    oldidbfile = new File( module.getDatabaseFolder() + "/.database/.idb/module.midb.xml" );
                    
                    IDBCmpDatabase cmpDatabase = null;
                    
                    // Comparison runs only when both files exist and the new one is strictly
                    // newer; for example, new at time 1000 and old at 900 triggers it, equal times
                    // do not, and a first analysis with no stored file goes straight to
                    // setupModule with a null compare database.
                    if ( newidbfile.exists() && oldidbfile.exists() && newidbfile.lastModified() > oldidbfile.lastModified() )
                    {
                        if ( TRACE )
                        {
                            time = System.currentTimeMillis();
                        }                        
                        
                        // The interface database is closed again and execution states are cleared
                        // before the comparer runs.
                        IDBDatabaseFactory.getInstance().closeDatabase( module );
                        clearExecutionStates( module );

                        ModuleComparer comparer = new ModuleComparer( module );
                        // A true result returns at once without setupModule; the finally block
                        // still touches the old file, closes the database and releases the lock.
                        if ( comparer.compare() )
                        {
                            return true;
                        }
                        
                        // Otherwise the comparer's compare database goes to setupModule, so test
                        // objects are updated from the comparison instead of being recreated.
                        cmpDatabase = comparer.getCmpDatabase();
                        
                        if ( TRACE )
                        {
                            FileUtilities.trace( "Compare needed %dms\n", System.currentTimeMillis() - time );
                        }
                    }
                    
                    if ( TRACE )
                    {
                        time = System.currentTimeMillis();
                    }            
                    
                    result = setupModule( module, cmpDatabase );
                    
                    if ( TRACE )
                    {
                        FileUtilities.trace( "Module set up needed %dms\n", System.currentTimeMillis() - time );
                    }
                }
            }
        }
        catch ( Throwable t )
        {
            // Any failure, including an Error, marks the module ANALYZE_FAILED, drops ANALYZED and
            // FORCE_MAKE, and is rethrown carrying only the message from FileUtilities.getMessage.
            t.printStackTrace();
            module.setModuleState( ModuleState.ANALYZE_FAILED );
            module.removeModuleState( ModuleState.ANALYZED, ModuleState.FORCE_MAKE );
            throw new RuntimeException( FileUtilities.getMessage( t ) );
        }
        finally
        {
            // Touching the stored file makes it newer than the working file; in the example above
            // it moves from 900 to the current time, so the next analyze compares only if the
            // analyzer writes a newer working file.
            if ( oldidbfile != null && oldidbfile.exists() )
            {
                FileUtilities.touch( oldidbfile );
            }
            // The interface database is closed in every outcome, and the lock is released before
            // the monitor is finished.
            IDBDatabaseFactory.getInstance().closeDatabase( module );
            fMutexLock.unlock();
            monitor.done();
        }

        return result;
    }


    /**
     * Creates a new comparer for the test object's module and lets it apply the given compare
     * function; no lock is taken here, unlike analyze.
     */
    public void reuse( TestObject testobject, IDBCmpFunction cmpFunction ) throws Exception
    {
        ModuleComparer comparer = new ModuleComparer( testobject.getModule() );
        comparer.reuse( testobject, cmpFunction );
    }


    /**
     * Returns the first error message from FileUtilities.checkPath, or null when every path
     * passes; all source files are checked before any include.
     */
    public String validate( Module module )
    {
        // Includes are the union of module-level and per-source-file includes, and the set removes
        // duplicates.
        Set<CompilerInclude> includes = new HashSet<CompilerInclude>( module.getCompilerIncludes() );
        for ( SourceFile sourceFile : module.getSourceFiles() )
        {
            String path = module.expand( sourceFile.getFile() );
            String error = FileUtilities.checkPath( path );
            if ( error != null )
            {
                return error;
            }
            includes.addAll( sourceFile.getCompilerIncludes() );
        }
        // Include order follows HashSet iteration, so when several includes are bad, which error
        // is returned is not fixed.
        for ( CompilerInclude include : includes )
        {
            String path = module.expand( include.getPath() );
            String error = FileUtilities.checkPath( path );
            if ( error != null )
            {
                return error;
            }
        }
        return null;
    }


    /**
     * Setup a module.
     * 
     * @param module the module
     * @param cmpDatabase the compare database if the interface was compared. Otherwise null
     * @return true unless setting up a new module failed
     */
    private boolean setupModule( Module module, IDBCmpDatabase cmpDatabase )
    {
        // A module with no states at all, or with no children, is treated as never set up,
        // whatever its other states are.
        Set<ModuleState> moduleState = module.getModuleState();
        // check if the module is already set up (has some testobjects)
        if ( moduleState.isEmpty() || module.getChilds().isEmpty() )
        {
            // module setup never be done before...
            return setupNewModule( module );
        }
        // module was already set up
        if ( moduleState.contains( ModuleState.INTERFACE_CHANGED ) )
        {
            // interface has changed
            if ( cmpDatabase != null )
            {
                // Updates the test objects from the compare database without attributes or the
                // import flag; when INTERFACE_CHANGED is set but there is no compare database,
                // nothing is updated.
                createTestobjects( module, null, false, cmpDatabase );
            }
        }
        else
        {
            // interface has not changed
            module.setModuleState( ModuleState.ANALYZED );
        }

        // When the module's Enable ASAP attribute is true, the three ASAP data files are copied
        // from the working database folder to the stored one; missing source files are skipped and
        // copy failures are only traced, so set-up still returns true.
        if ( module.getBoolean( "Enable ASAP", false ) )
        {
            File source_folder = new File( module.getWorkingFolder(), ".database\\.idb" );
            File target_folder = new File( module.getDatabaseFolder(), ".database\\.idb" );
            String files_copy[] = { "asap.dat", "asap.properties.dat", "asap.tabverb.dat" };
            
            for ( String file_name: files_copy )
            {
                File from = new File( source_folder, file_name );
                File to = new File( target_folder, file_name );
                
                if ( from.exists() )
                {
                    try
                    {
                        FileUtilities.copyFile( from, to );
                    }
                    catch ( Throwable t )
                    {
                        FileUtilities.trace( "Failed to copy `%s` to `%s`; %s\n",
                                             from.getAbsolutePath(),
                                             to.getAbsolutePath(),
                                             t.getMessage() );
                    }
                }
            }
        }
        // An already set-up module always counts as set up successfully.
        return true;
    }


    /**
     * Setup new module
     */
    private boolean setupNewModule( Module module )
    {
        // The stored .database folder and its DERBY subfolder are created first so the copies
        // below have a target.
        File database_folder = new File( module.getDatabaseFolder(), ".database" );         
        File work_database_folder = new File( module.getWorkingFolder(), ".database" );
        // The DERBY template comes from the test system installation path.
        File source_derby_folder = new File( FileUtilities.getTestSysPath() + "/DERBY" );
        File target_derby_folder = new File( database_folder, "DERBY" );

        database_folder.mkdirs();
        target_derby_folder.mkdirs();

        // Any failure is printed and set-up returns false. The working .database folder is deleted only if
        // everything before the delete succeeded.
        try
        {
            // copy database files to database folder:
            FileUtilities.copyDirectory( work_database_folder, database_folder );
            // copy derby files to database folder:
            FileUtilities.copyDirectory( source_derby_folder, target_derby_folder );
            // Create the testobjects:
            createTestobjects( module, null, false, null );
            // Remove the temporary database folder:
            FileUtilities.delete( work_database_folder );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Returns true only when the IDB files had to be converted before opening; false is returned
     * both when no conversion was needed and when the database could not be opened.
     */
    public boolean createTestobjects( Module module, Map<String, List<Attribute<?>>> attributes, boolean is_import, IDBCmpDatabase cmpDatabase )
    {
        // In component test mode only the function named Scenarios becomes a test object, and it
        // gets the SCENARIO state.
        boolean component_test = module.getBoolean( "Component Test", Boolean.FALSE );
        Object database = null;
        List<?> testobjects;
        boolean convert = false;

        Map<String, Integer> map = null;    
        // For imports, the old name-to-id map is read from module.xml before this method rewrites
        // that file at the end.
        if ( is_import )
        {
            map = new MapBuilder( module ).getMap();
        }     
                
        if ( cmpDatabase == null )
        {
            // Read from IDB files:
            Exception exception = null;
            try
            {
                // IDBVersion15Exception means the files need conversion; cvtidb.exe is then run
                // with the TESSY root path, the project id and the module id, and the database is
                // opened once more.
                database = IDBDatabaseFactory.getInstance().openDatabase( module );
            }
            catch ( IDBVersion15Exception e )
            {
                convert = true;
                // Convert IDB files 
                String command = String.format( "cvtidb.exe \"%s\" %d %d",
                                                module.getProject().getTessyRoot().getAbsolutePath(),
                                                module.getProject().getId(), module.getId() );

                // A nonzero exit code from the converter throws a RuntimeException, unlike open
                // failures, which return false.
                if ( FileUtilities.execute( command ) != 0 )
                {
                    throw new RuntimeException( "IDB: Error executing cvtidb.exe" );
                }
                try
                {
                    database = IDBDatabaseFactory.getInstance().openDatabase( module );
                }
                catch ( Exception e1 )
                {
                    exception = e1;
                }
            }
            catch ( Exception e )
            {
                exception = e;
            }
            // An open failure, whether first or after conversion, is traced with its message if it
            // has one and returns false before any test object is touched.
            if ( exception != null )
            {
                FileUtilities.trace( "Error opening IDB for module %s.\n", module.getName() );
               String reason = exception.getMessage();
               if (reason != null )
               {
                   FileUtilities.trace( "%s\n", reason );
               }            
                return false;
            }
            testobjects = ( ( IDBDatabase ) database ).getTestobjects();
        }
        else
        {
            // Current and removed functions are merged into one list, so removed functions are
            // also passed to updateTestObjects.
            database = cmpDatabase;
            testobjects = new ArrayList<IDBFunction>();
            ((List<IDBFunction>)testobjects).addAll( cmpDatabase.getTestobjects() );
            ((List<IDBFunction>)testobjects).addAll( cmpDatabase.getRemovedFunctions() );
        }
        if ( database != null )
        {
            List<TestObject> testobjects1 = new ArrayList<TestObject>();
            // Each function yields at most one test object, whose states come from its interface
            // flags and, when comparing, from its compare state.
            for ( Object tmp : testobjects )
            {
                IDBFunction i = ( IDBFunction ) tmp;
                String name = i.getName();
                Set<TestObjectState> state = new HashSet<TestObjectState>();
                
                boolean add_testobject = true;

                if ( i.isInterfaceComplete() )
                {
                    state.add( TestObjectState.INTERFACE );
                }
                if ( i.isInterfaceEmpty() )
                {
                    state.add( TestObjectState.INTERFACE_IS_EMPTY );
                }
                
                if ( component_test )
                {
                    add_testobject = name.equals( "Scenarios" );
                    state.add( TestObjectState.SCENARIO );
                    // In component test mode the only state taken from the comparison is
                    // INTERFACE_CHANGED for out-of-sync functions; scope and hidden flags are not
                    // checked.
                    if ( cmpDatabase != null && i.getCmpState() == IDBCmpState.OUT_OF_SYNC )
                    {
                        state.add( TestObjectState.INTERFACE_CHANGED );
                    }
                }
                else if ( cmpDatabase != null )
                {
                    // When comparing, functions with EXTERN scope never become test objects.
                    if ( i.getScope() == IFScope.EXTERN )
                    {
                        add_testobject = false;
                    }
                    else
                    {
                        // The compare state maps to ADDED, REMOVED or INTERFACE_CHANGED; for
                        // example, a hidden NEW function is dropped, a visible NEW one is ADDED,
                        // and a HIDDEN_STATE_CHANGED function becomes REMOVED if it is now hidden
                        // or ADDED if it is now visible.
                        switch ( i.getCmpState() )
                        {
                            case CURRENT:
                                {
                                    break;
                                }
                            case NEW:
                                {
                                    if (i.isHidden() ) 
                                    {
                                        add_testobject = false;
                                    }
                                    else
                                    {
                                        state.add( TestObjectState.ADDED );
                                    }
                                    break;
                                }
                            case OBSOLETE:
                                {
                                    state.add( TestObjectState.REMOVED );
                                    break;
                                }
                            case OUT_OF_SYNC:
                                {
                                    state.add( TestObjectState.INTERFACE_CHANGED );
                                    break;
                                }
                            case HIDDEN_STATE_CHANGED:
                                {
                                    if (i.isHidden() ) 
                                    {
                                        state.add( TestObjectState.REMOVED );
                                    }
                                    else
                                    {
                                        state.add( TestObjectState.ADDED );
                                    }
                                    break;
                                }
                        }
                        // Other hidden functions are still added but also marked REMOVED, so a
                        // hidden OUT_OF_SYNC function carries both INTERFACE_CHANGED and REMOVED.
                        if ( i.isHidden() )
                        {
                            state.add( TestObjectState.REMOVED );
                        }
                    }
                }
                else
                {
                    // Hidden functions are not added to the module
                    add_testobject = !i.isHidden();
                }
                if ( add_testobject )
                {
                    testobjects1.add( new MyTestObject( module, name, state ) );
                }
            }
            // Without a compare database the module's test objects are created from the list; with
            // one, the existing set is updated from it.
            if ( cmpDatabase == null )
            {
                module.createTestObjects( testobjects1 );
            }
            else
            {
                module.updateTestObjects( testobjects1 );
            }
            // Imported attributes are applied by test object name; names with no matching test
            // object are skipped, existing attributes get their value set and new ones are added.
            if ( attributes != null )
            {
                for ( Map.Entry<String, List<Attribute<?>>> entry : attributes.entrySet() )
                {
                    TestObject testobject = module.getTestObject( entry.getKey() );
                    if ( testobject != null )
                    {
                        for ( Attribute<?> attribute : entry.getValue() )
                        {
                            try
                            {
                                if ( testobject.getAttribute( attribute.getName() ) != null )
                                {
                                    testobject.setValue( attribute.getName(), attribute.getValue() );
                                }
                                else
                                {
                                    testobject.addAttribute( attribute );
                                }
                            }
                            catch (  Throwable t )
                            {
                                // A failing attribute is traced and skipped, so the remaining
                                // attributes and test objects are still processed.
                                FileUtilities.trace(String.format( "Import: Attribute \'%s\' not set for testobject %s\n", attribute.getName(), testobject.getName() ));
                                t.printStackTrace();
                                // No error handling, just continue
                            }
                        }
                        // Check if testexecution state must be set:
                        if ( testobject.getBoolean( "Execute Testcases Separately", false ) )
                        {
                            // The imported Execute Testcases Separately flag becomes the matching
                            // execution state after all attributes are applied.
                            testobject.setTestExecutionState( TestExecutionState.TESTCASES_SEPARATLY );
                        }
                    }
                }
            }
        }
        // check if testdata ids must be changed:
        if ( map != null )
        {
            // On import, each test data folder named by XMLHelper.hexString of a test object's old
            // id is moved to a folder named by the hex form of its new id inside a temporary
            // folder.
            File tdb_folder = new File( module.getDatabaseFolder(), ".database\\.tdb" );
            File tdb_folder_tmp = new File( module.getDatabaseFolder(), ".database\\.tdb.tmp" );
            
            // Moving into a separate .tdb.tmp folder keeps a renamed folder from clashing with an
            // old folder whose name equals another object's new id.
            tdb_folder_tmp.mkdirs();
            
            for ( TestObject i: module.getTestObjects() )
            {
                Integer old_id = map.get( i.getName() );
                long new_id = i.getId();
                // Names absent from the map, including entries that MapBuilder dropped for id 0,
                // get no folder moved.
                if (old_id != null )
                {            
                    File old_folder = new File( tdb_folder, XMLHelper.hexString(old_id.intValue() ) );
                    File new_folder = new File( tdb_folder_tmp, XMLHelper.hexString( new_id ) );
                    old_folder.renameTo( new_folder );
                }
            }
            // Anything left in the old folder is carried over: plain files keep their names, and
            // remaining folders, which matched no current test object, get an .obsolete suffix.
            if ( tdb_folder.exists() )
            {
                for ( File old_file: tdb_folder.listFiles() )
                {
                    File new_file;
                    
                    if ( old_file.isFile() )
                    {
                        new_file = new File( tdb_folder_tmp, old_file.getName() );
                    }
                    else
                    {
                        new_file = new File( tdb_folder_tmp, old_file.getName() + ".obsolete" );
                    }
                    old_file.renameTo( new_file );
                }
                try
                {
                    // The emptied old folder must be removed before the temporary folder can take
                    // its name; a failure here throws a RuntimeException.
                    FileUtilities.delete( tdb_folder );
                }
                catch ( Throwable t )
                {
                    FileUtilities.trace( "Import: Failed to remove `%s`; %s\n", tdb_folder.getAbsolutePath(), FileUtilities.getMessage( t ) );
                    throw new RuntimeException( t );
                }            
            }
            tdb_folder_tmp.renameTo( tdb_folder );
        }
        
        // update module state
        module.removeModuleState( ModuleState.ANALYZE_FAILED );
        // ANALYZED is set only when at least one test object exists, while ANALYZE_FAILED is
        // cleared whenever this point is reached.
        if ( !module.getTestObjects().isEmpty() )
        {
            module.setModuleState( ModuleState.ANALYZED );
        }

        if ( !is_import )
        {
            // Outside imports, alias names are read from the opened database when the Use Alias
            // Names attribute is true.
            if ( module.getBoolean( "Use Alias Names", false ) )
            {
                (( IDBDatabase) database).readAliasnames();
            }
        }
        else 
        {
            // Check if alias file attribute exists:
            Attribute<?> attr = module.getAttribute( "Alias File" );
            // On import, an Alias File attribute is replaced by Use Alias Names set to true, and
            // that attribute is created if it is missing.
            if ( attr != null )
            {
                // attribute exists, remove it:
                module.removeAttribute( "Alias File" );
                // enable use alias names attribute:
                attr = module.getAttribute( "Use Alias Names" );
                if ( attr == null )
                {
                    attr = AttributeFactory.createAttribute( "Use Alias Names", Attribute.Type.BOOLEAN, "true", 4L );
                    module.addAttribute( attr );
                }
                else
                {
                    module.setBoolean( "Use Alias Names", true );
                }
            }
        }  
        // Only the factory matching where the test objects came from is closed here.
        if ( cmpDatabase != null )
        {
            IDBCmpDatabaseFactory.getInstance().close( module );
        }
        else
        {
            IDBDatabaseFactory.getInstance().closeDatabase( module );
        }
        
        if ( is_import )
        {
            // Update module.xml:
            File file = new File( module.getDatabaseFolder(), "module.xml" );
            
            try
            {
                FileWriter fw = new FileWriter( file );
                
                // On import, module.xml is rewritten with the module id and name and one entry per
                // current test object, so a later MapBuilder reads the new ids.
                fw.write( String.format("<module id=\"%d\" state_mask=\"0x00000000\" name=\"%s\" next_id=\"0\">\n", module.getId(), module.getName() ) );
                fw.write( "<testobjects>\n" );
                for ( TestObject i: module.getTestObjects() )
                {
                    fw.write( String.format("<testobject id=\"%d\" state_mask=\"0x00000000\" name=\"%s\"/>\n", i.getId(), i.getName() ) );
                }
                fw.write( "</testobjects>\n" );
                fw.write( "</module>" );
                
                fw.flush();
                fw.close();
           }
            catch ( Throwable t )
            {
               // A write failure is only traced, so the import still returns normally.
               FileUtilities.trace( "Failed write `%s`; %s\n", file.getAbsolutePath(), t.getMessage() );
            }
        }
        return convert;
    }


    /**
     * Minimal test object that holds only its module, name and states and is passed to
     * createTestObjects or updateTestObjects; its type is always NORMAL and its parent is its
     * module.
     */
    private class MyTestObject extends DefaultTestObject
    {
        private final Module fModule;
        private final String fName;
        private final Set<TestObjectState> fState;


        MyTestObject( Module module, String name, Set<TestObjectState> state )
        {
            fModule = module;
            fName = name;
            // The state set is copied, so later changes to the caller's set do not reach this
            // object.
            fState = new HashSet<TestObjectState>( state );
        }


        public Module getModule()
        {
            return fModule;
        }


        public Set<TestObjectState> getTestObjectState()
        {
            // Returns the internal set itself, not a copy.
            return fState;
        }


        public TestObject.Type getType()
        {
            return TestObject.Type.NORMAL;
        }


        public String getName()
        {
            return fName;
        }


        public TessyTreeItem getParent()
        {
            return fModule;
        }


        @Override
        public String toString()
        {
            return fName;
        }


    }
    
    
    /**
     * MapBuilder uses a SAX Parser to extract testobjectname and id from module.xml file. 
     */
    private static class MapBuilder extends DefaultHandler
    {
        /**
         * Maps each test object name to its id as read from module.xml; for a repeated name, the
         * id of the last occurrence is kept.
         */
        Map<String, Integer> fMap = new HashMap<String, Integer>();
        
        
        public MapBuilder( Module  module )
        {
            File file = new File ( module.getDatabaseFolder(), "module.xml" ); 
            
            if ( !file.exists() )
            {
                // Falls back to a module.xml inside the test data folder; if neither file exists
                // the parse fails and the map stays empty.
                file = new File ( module.getDatabaseFolder(), ".database\\.tdb\\module.xml" ); 
            }
            parse( file );
        }


        private void parse( File file )
        {
            InputStream is = null;
            
            try
            {
                is = new FileInputStream( file );
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // no external entities needed for module.xml
                factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
                factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
                // This handler receives the parse callbacks and fills fMap in startElement.
                factory.newSAXParser().parse( is , this );
            }
            catch ( Throwable e )
            {
                // ignore, the map keeps what was read so far
            }
            finally
            {
                if ( is != null )
                {
                    try
                    {
                        is.close();
                    }
                    catch ( IOException e1 )
                    {
                    }
                }
            }
          
        }
        
        
        @Override
        public void startElement(String uri, String localName,
                String qname, Attributes attributes) throws SAXException
        {
            // Only testobject elements are read, matched by qualified name.
            if ("testobject".equals(qname))
            {
                String name = XMLHelper.getAttribute("name", attributes);
                // The id falls back to 0 when absent, and entries with id 0 or with no name are
                // skipped.
                int id = XMLHelper.getInt("id", attributes, 0);
                
                if ( name != null && id != 0 )
                {
                    fMap.put( name, id );
                }
            }
        }


        Map<String, Integer> getMap()
        {
            return fMap;
        }

        
    }
}
