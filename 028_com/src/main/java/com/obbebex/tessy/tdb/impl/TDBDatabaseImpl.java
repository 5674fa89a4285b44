/*
 * Keeps one shared database connection for each module, opened by the first registration and
 * counted by the set of objects that registered it. registerModule opens the database in the
 * module's .database folder; unregisterModule commits, and when the count reaches zero it starts a
 * DisconnecterThread that waits ten seconds and then closes the database unless it is back in use.
 * A new registration during that wait interrupts the thread and keeps the connection. Every access
 * to the module map, the disconnecter's included, is synchronized on fDatabases. Tracing to a file
 * is switched on by a system property and goes through one shared FileWriter.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.tdb.api.TDBDatabase;
import com.obbebex.tessy.tdb.database.TestDatabase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TDBDatabaseImpl implements TDBDatabase
{
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile TDBDatabaseImpl fInstance;
    private static final Object fLock = new Object();
    /**
     * Keyed by Module, so lookups rely on Module's equals and hashCode.
     */
    private Map<Module, ModuleDatabase> fDatabases;
    
    /**
     * Read once when the class loads; the property TDBDatabase.trace turns tracing on and
     * TDBDatabase.trace_file picks the log file.
     */
    private static final boolean fTrace = Boolean.parseBoolean(System.getProperty("TDBDatabase.trace", "false"));
    private static FileWriter fWriter;
    static
    {
        if (fTrace)
        {
            try
            {
                // If the writer can't be opened fWriter stays null and every trace call does
                // nothing.
                fWriter = new FileWriter(System.getProperty("TDBDatabase.trace_file", "T:\\database.log"));
            }
            catch (IOException e)
            {
                // do nothing
            }
        }
    }
    
    private TDBDatabaseImpl()
    {
        fDatabases = new HashMap<Module, ModuleDatabase>();
    }
    
    @Override
    public boolean registerModule(Module module, Object object) throws Exception
    {
        synchronized (fDatabases)
        {
            if (module == null)
                throw new RuntimeException("invalid parameter `null`");
            boolean created = false;
            ModuleDatabase database = fDatabases.get(module);
            String _module = getModuleName(module);
            String _object = getClassName(object);
            if (database == null)
            {
                try
                {
                    // Missing folders are created before the database is opened inside them.
                    File folder = new File(module.getDatabaseFolder() + "/.database");
                    if (!folder.isDirectory())
                        folder.mkdirs();
                    // A new ModuleDatabase starts with reference count 1, which matches the first
                    // object added to its set.
                    database = new ModuleDatabase(new TestDatabase(folder.getAbsolutePath() + "/DERBY"));
                    database.fDatabase.connect();
                    database.fObjects.add(object);
                    fDatabases.put(module, database);
                    doTrace("Register(%s,%s) new connection\n", _module, _object);
                    created = true;
                }
                catch (Exception e)
                {
                    doStackTrace(e, "Register(%s,%s) failed to connect\n", _module, _object);
                    // Rethrown after tracing; nothing was put in the map, so a later call tries to
                    // connect again.
                    throw e;
                }
            }
            else 
            {
                if (database.fObjects.contains(object))
                    doTrace("Register(%s,%s) object already registered for module\n", _module, _object);
                // The count rises only when the object is new to the set, so registering the same
                // object twice counts it once.
                if (database.fObjects.add(object))
                    database.fReferenceCount++;
                doTrace("Register(%s,%s) %d\n", _module, _object, database.fReferenceCount);
                // Cancels a pending disconnect: the interrupt ends the thread's sleep without
                // closing, and the module keeps its open connection.
                if (database.fThread != null)
                {
                    doTrace("Register(%s,%s) stopping running disconnecter\n", _module, _object);
                    database.fThread.interrupt();
                    database.fThread = null;
                }
            }
            // true only when this call opened the connection.
            return created;
        }
    }
    
    @Override
    public void unregisterModule(Module module, Object object)
    {
        synchronized (fDatabases)
        {
            if (module == null)
                throw new RuntimeException("invalid parameter `null`");
            ModuleDatabase database = fDatabases.get(module);
            String _module = getModuleName(module);
            String _object = getClassName(object);
            if (database == null)
            {
                doStackTrace(Thread.currentThread().getStackTrace(), "Unregister - Module `%s` not registered\n", _module);
                throw new RuntimeException(String.format("module `%s` not registered", _module));
            }
            
            // Only an object that registered may unregister; any other object throws before the
            // count changes.
            if (!database.fObjects.contains(object))
            {
                doStackTrace(Thread.currentThread().getStackTrace(), "Unregister - Module `%s` not registered by the given object `%s`\n", _module, _object);
                throw new RuntimeException(String.format("module `%s` not registered by the given object `%s`", _module, _object));
            }
            
            // Example: objects A and B register, count 2; A unregisters, count 1 and the database
            // stays; B unregisters, count 0 and the delayed disconnect starts.
            database.fReferenceCount --;
            database.fObjects.remove(object);
            try
            {
                // artificially commit
                database.fDatabase.commit();
            }
            catch (Exception e)
            {
                // A failed commit is only traced, and unregistering goes on.
                doTrace("Failed to commit(%s, %s) %d\n", _module, _object, database.fReferenceCount);
            }
            doTrace("Unregister(%s, %s) %d\n", _module, _object, database.fReferenceCount);
            if (database.fReferenceCount == 0)
            {
                try
                {
                    database.disconnect(module);
                }
                catch (Exception e)
                {
                    doTrace("Failed to disonnect(%s, %s) 0\n", _module, _object);
                }
            }
            else if (database.fReferenceCount < 0)
            {
                // A negative count still schedules the disconnect, then throws to report the
                // count.
                try
                {
                    database.disconnect(module);
                }
                catch (Exception e)
                {
                    doTrace("Failed to disonnect(%s, %s) 0\n", _module, _object);
                }
                doStackTrace(Thread.currentThread().getStackTrace(), "Unregister - Invalid reference count %d\n", database.fReferenceCount);
                throw new RuntimeException(String.format("invalid reference count %d", database.fReferenceCount));
            }
        }
    }

    @Override
    public boolean isModuleRegistered(Module module, Object object)
    {
        synchronized (fDatabases)
        {
            boolean result = false;
            // An unregistered module, or an object not in its set, yields false.
            ModuleDatabase database = fDatabases.get(module);
            String _module = getModuleName(module);
            String _object = getClassName(object);
            if (database != null && database.fObjects.contains(object))
                result = true;
            doTrace("IsRegistered(%s,%s) %s\n", _module, _object, result ? "true" : "false");
            return result;
        }
    }
    
    @Override
    public TestDatabase getDatabase(Module module)
    {
        synchronized (fDatabases)
        {
            if (module == null)
                throw new RuntimeException("invalid parameter `null`");
            ModuleDatabase database = fDatabases.get(module);
            String _module = getModuleName(module);
            if (database == null)
            {
                doStackTrace(Thread.currentThread().getStackTrace(), "module `%s` not registered", _module);
                throw new RuntimeException(String.format("module `%s` not registered", module.getName()));
            }
            
            return database.fDatabase;
        }
    }
    
    @Override
    public void shutdown(Module module)
    {
        // Closes the connection at once, with no delay and no reference check, and drops the entry
        // together with its registered objects.
        synchronized (fDatabases)
        {
            if (module == null)
                throw new RuntimeException("invalid parameter `null`");
            ModuleDatabase database = fDatabases.get(module);
            String _module = getModuleName(module);
            if (database != null)
            {
                try
                {
                    // Any Throwable from closing is swallowed, and the finally block still removes
                    // the entry.
                    database.fDatabase.disconnect();
                }
                catch (Throwable e)
                {
                }
                finally
                {
                    fDatabases.remove(module);
                }
                doTrace("Database (%s) shutdown\n", _module);
            }
        }
    }

    
    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner one stops two threads from both creating it.
     */
    public static TDBDatabase getInstance()
    {
        if (fInstance == null)
        {
            synchronized (fLock)
            {
                if (fInstance == null)
                {
                    fInstance = new TDBDatabaseImpl();
                }
            }
        }
        
        return fInstance;
    }
    
    
    // private ------------------------------------------------------------------------------------------------------------------------
    private class ModuleDatabase
    {
        TestDatabase fDatabase;
        int fReferenceCount;
        /**
         * Objects that registered; because additions and removals move fReferenceCount in step,
         * its size equals the count.
         */
        Set<Object> fObjects;
        /**
         * Set while a delayed disconnect is pending; registerModule interrupts and clears it.
         */
        DisconnecterThread fThread;
        
        ModuleDatabase(TestDatabase database)
        {
            this.fDatabase = database;
            this.fObjects = new HashSet<Object>();
            this.fReferenceCount = 1;
        }
        
        /**
         * Closes nothing itself; the started thread closes the database later if it is still
         * unused.
         */
        void disconnect(Module module)
        {
            fThread = new DisconnecterThread(module);
            fThread.start();
        }
    }
    
    private class DisconnecterThread extends Thread
    {
        DisconnecterThread(Module module)
        {
            super(new DisconnecterRunnable(module));
            doTrace("Disconnecter(%s) created\n", module.getName());
        }
    }
    
    private class DisconnecterRunnable implements Runnable
    {
        Module fModule;
        
        DisconnecterRunnable(Module module)
        {
            this.fModule = module;
        }
        
        public void run()
        {
            doTrace("Disconnecter(%s) started\n", fModule.getName());
            
            // The wait keeps the connection open so a quick re-registration reuses it; an
            // interrupt from registerModule jumps to the catch and skips the close.
            try
            {
                // sleep for 10 secs
                Thread.sleep(10000);
                // and disconnect the module when nobody grabbed it
                doTrace("Disconnecter(%s) wait time reached\n", fModule.getName());
                // The count is checked again under the lock, since registerModule may have run
                // between the wake-up and here.
                synchronized (fDatabases)
                {
                    ModuleDatabase database = fDatabases.get(fModule);
                    if (database != null)
                    {
                        if (database.fReferenceCount > 0)
                            doTrace("Disconnecter(%s) database still in use\n", fModule.getName());
                        else
                        {
                            try
                            {
                                database.fDatabase.disconnect();
                            }
                            catch (Throwable e)
                            {
                            }
                            finally
                            {
                                // Removed even if closing throws, so the next registerModule opens
                                // a fresh connection.
                                fDatabases.remove(fModule);
                            }
                            doTrace("Disconnecter(%s) database disconnected\n", fModule.getName());
                        }
                    }
                    else
                    {
                        doTrace("Disconnecter(%s) module not found\n", fModule.getName());
                    }
                }
            }
            catch (InterruptedException e)
            {
                // ignore
            }
            
            doTrace("Disconnecter(%s) ended\n", fModule.getName());
        }
    }
    
    private String getModuleName(Module module)
    {
        // Builds a dotted path from the module up to, but not including, the Project; example:
        // module M in folder F in project P gives "F.M".
        StringBuilder sb = new StringBuilder(module.getName());
        TessyTreeItem parent = module.getParent();
        while (parent != null && !(parent instanceof Project))
        {
            sb.insert(0, '.');
            sb.insert(0, parent.getName());
            parent = parent.getParent();
        }
        return sb.toString();
    }
    
    private String getClassName(Object object)
    {
        if (object == null)
            return "unknown";
        // Keeps the text after the last dot of the class name, so a.b.C gives C and a nested class
        // gives Outer$Inner.
        String[] string = object.getClass().getName().split("\\.");
        return string[string.length - 1];
    }
    
    private void doStackTrace(Throwable throwable, String format, Object... args)
    {
        doStackTrace(throwable.getStackTrace(), format, args);
    }
    
    private void doStackTrace(StackTraceElement[] stack, String format, Object... args)
    {
        // Does nothing unless tracing is on and the writer was opened.
        if (fTrace && fWriter != null)
        {
            // Locking the writer keeps messages from different threads apart, since the
            // disconnecter thread traces too.
            synchronized (fWriter)
            {
                try
                {
                    fWriter.write(String.format(format, args));
                    for(StackTraceElement e : stack)
                    {
                        String s = e.toString();
                        // Only the leading frames whose text contains "obbebex" are written; the
                        // first other frame ends the output.
                        if (!s.contains("obbebex"))
                            break;
                        fWriter.write(s);
                        fWriter.write("\n");
                    }
                    fWriter.flush();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    private void doTrace(String format, Object... args)
    {
        if (fTrace && fWriter != null)
        {
            synchronized (fWriter)
            {
                try
                {
                    // Flushed after each message so the log stays complete even if the process
                    // stops.
                    fWriter.write(String.format(format, args));
                    fWriter.flush();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
