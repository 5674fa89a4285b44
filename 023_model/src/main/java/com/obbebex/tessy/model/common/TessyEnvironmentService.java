/*
 * Keeps the named environments listed in the [Environments] section of a configuration ini file
 * and loads each one lazily on its first lookup. It notifies two kinds of observers. Registered
 * environment providers are held weakly by object id and told when the exact environment instance
 * they use changes or disappears. Service listeners get only the environment name. All
 * notifications run on one background thread, in the order they were queued. Starting the
 * environment editor launches it as an external command and polls its ini file while it runs. New,
 * removed and changed environments are merged into the live map, and changed ones are updated in
 * place.
 */
package com.obbebex.tessy.model.common;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.AttributeFactory;
import com.obbebex.tessy.model.attributes.AttributeSet;
import com.obbebex.tessy.model.attributes.DefaultAttributeSet;
import com.obbebex.tessy.model.common.api.CompilerDefine;
import com.obbebex.tessy.model.common.api.CompilerInclude;
import com.obbebex.tessy.model.common.api.Environment;
import com.obbebex.tessy.model.common.api.EnvironmentProvider;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.impl.EnvironmentAdapter;
import com.obbebex.tessy.model.project.api.TessyProject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.prefs.Preferences;

public class TessyEnvironmentService {
  
    /**
     * Preference key under which the default environment's name is stored. The next constant is
     * the name used when no preference is set.
     */
    private static final String DEFAULT_ENVIRONMENT = "Default Environment";
    private static final String DEFAULT_ENVIRONMENT_NAME = "GNU GCC Eclipse CDT (Default)";
    
    /**
     * A single worker thread, so listener callbacks run one after another, never on the firing
     * thread, and without this service's lock.
     */
    private final ExecutorService fExecutor = Executors.newSingleThreadExecutor(); 
    /**
     * Environment providers keyed by their object id. Weak references let a provider be garbage
     * collected while still registered, and such entries are pruned whenever an Environment-based
     * fire method runs.
     */
    private final Map<Long, WeakReference<EnvironmentProvider>> fListeners;
    /**
     * A HashSet, so adding the same listener twice registers it once.
     */
    private final Set<EnvironmentServiceListener> fServiceListeners = new HashSet<EnvironmentServiceListener>();
         
    /**
     * Maps environment name to Environment. A null value means the name is known but not yet
     * loaded. The map is not synchronized itself; lookups, listing and the polling thread's
     * mergeEnvironment hold this service's lock.
     */
    private Map<String, Environment> fEnvironments;
    /**
     * Absolute path of the ini file last read successfully by _readEnvironments. Environments
     * built lazily read their attributes from this file.
     */
    private String fFilename;

    /**
     * Thread that runs the external environment editor. Whether it is alive decides both whether a
     * restart is refused and how long the ini polling loop lasts.
     */
    private Thread fTEEThread;
    
    /**
     * Reads the default configuration here, so a missing config folder or file makes the
     * constructor throw a RuntimeException.
     */
    public TessyEnvironmentService() {
        fListeners = new HashMap<Long, WeakReference<EnvironmentProvider>>();
        FileUtilities.checkConfiguration();
        readDefaultEnvironments();
    }
    
    public synchronized void addEnvironmentServiceListener(EnvironmentServiceListener listener) {
        fServiceListeners.add(listener);
    }
    
    public synchronized void removeEnvironmentServiceListener(EnvironmentServiceListener listener) {
        fServiceListeners.remove(listener);
    }
    
    /**
     * Only providers that are also TessyObjects are registered, keyed by id. A second provider
     * with an id already registered is ignored, even if it is a different object, until
     * removeListener frees that id.
     */
    public synchronized void addListener(EnvironmentProvider provider) {
        if(provider instanceof TessyObject) {
            long id = ((TessyObject)provider).getId();
            if(!fListeners.containsKey(id)) {
                fListeners.put(id, new WeakReference<EnvironmentProvider>(provider));                
            }
        }
    }

    public synchronized void removeListener(EnvironmentProvider provider) {
        if(provider instanceof TessyObject) {
            fListeners.remove(((TessyObject)provider).getId());
        }
    }
    
    /**
     * Each name-based fire method queues one task per service listener. The loop runs under the
     * lock, so the set cannot change while it is iterated.
     */
    private synchronized void fireEnvironmentAdded(String environment) {
        for(final EnvironmentServiceListener listener : fServiceListeners) {
            fExecutor.execute(new Runnable() {
                
                @Override
                public void run() {
                    listener.environmentAdded(environment);

                }
            });
        }
    }

    private synchronized void fireEnvironmentChanged(String environment) {
        for(final EnvironmentServiceListener listener : fServiceListeners) {
            fExecutor.execute(new Runnable() {
                
                @Override
                public void run() {
                    listener.environmentChanged(environment);

                }
            });
        }
    }
    
    private synchronized void fireEnvironmentRemoved(String environment) {
        for(final EnvironmentServiceListener listener : fServiceListeners) {
            fExecutor.execute(new Runnable() {
                
                @Override
                public void run() {
                    listener.environmentRemoved(environment);

                }
            });
        }
    }

    /**
     * Notifies only providers whose current environment is this very instance, compared by
     * identity and not equals. It then drops entries whose provider has been collected. Those keys
     * are gathered first and removed after the loop, because removing from a HashMap during
     * entry-set iteration throws ConcurrentModificationException.
     */
    private synchronized void fireEnvironmentChanged(Environment environment) {

        Set<Long> removed = new HashSet<Long>();
        
        for(Entry<Long, WeakReference<EnvironmentProvider>> i : fListeners.entrySet()) {

            Long key = i.getKey();
            WeakReference<EnvironmentProvider> reference = i.getValue();

            final EnvironmentProvider provider = reference.get();

            if(provider == null) {
                removed.add(key);
            }
            else if(provider.getEnvironment()==environment){
                fExecutor.execute(new Runnable() {
                    
                    @Override
                    public void run() {
                        provider.environmentChanged();

                    }
                });
            }
        }
        
        for(Long i : removed) {
            fListeners.remove(i);
        }
    }

    /**
     * Same walk as the Environment-based changed variant, but matching providers get
     * environmentRemoved.
     */
    private synchronized void fireEnvironmentRemoved(Environment environment) {
        
        Set<Long> removed = new HashSet<Long>();
        
        for(Entry<Long, WeakReference<EnvironmentProvider>> i : fListeners.entrySet()) {

            Long key = i.getKey();
            WeakReference<EnvironmentProvider> reference = i.getValue();

            final EnvironmentProvider provider = reference.get();

            if(provider == null) {
                removed.add(key);
            }
            else if(provider.getEnvironment()==environment){
                fExecutor.execute(new Runnable() {
                    
                    @Override
                    public void run() {
                        provider.environmentRemoved();

                    }
                });
            }
        }
        
        for(Long i : removed) {
            fListeners.remove(i);
        }
    }
    
    /**
     * Does nothing while an editor started earlier is still running. A finished editor thread is
     * discarded so that a new one can start.
     */
    public synchronized void startEnvironmentEditor() {
               
        if(fTEEThread != null) {
            if(fTEEThread.isAlive()) {
                return;
            }
            fTEEThread = null;
        }
        
        // The editor gets the current project's root folder and configuration XML file, and is run
        // with the java executable of the JVM running this code.
        Project project = TessyProject.getCurrent();

        File project_root = project.getProjectRoot();
        String java_path = new File(System.getProperty("java.home"), "bin/java").getPath();
        String ee_folder = String.format("%s/bin/legacy", FileUtilities.getInstallPath());
        File configuration_file = project.getConfigurationXmlFile();
        
        final String project_root_path;
        {
            // A trailing backslash is doubled so that it does not escape the closing quote that
            // follows it in the command. For example, a root of C:\ is passed as C:\\.
            String path = project_root.getAbsolutePath();
            if(path.endsWith("\\")) {
                path += "\\";
            }
            project_root_path = path;
        }
         
        final String configuration_path = configuration_file.getAbsolutePath();
        // Command string handed to FileUtilities.execute. It holds the editor folder, then after
        // the separator the java executable running ee.jar with the configuration file, the
        // project root and -force-visible.
        final String command = String.format("%s:@:%s -jar \"%s/ee.jar\" -file \"%s\" -project-root \"%s\" -force-visible", ee_folder, java_path, ee_folder, configuration_path, project_root_path);

        // The polling thread below stops as soon as this thread finishes. It therefore watches the
        // ini file only for as long as FileUtilities.execute takes to return.
        fTEEThread = new Thread(new Runnable() {
            @Override
            public void run() {
                FileUtilities.execute(command);
            }
        });
        fTEEThread.start();

        /*
         * Thread to check whether an update occurred.
         * Polls the ini file for changes while the environment editor is running.
         */
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                // The polled ini file is the one FileUtilities derives from the project
                // configuration path.
                File ini_file = new File(FileUtilities.getConfigurationFile(configuration_path));

                long last_time = ini_file.lastModified(); 

                boolean first = true;
                
                while(fTEEThread.isAlive()) {
                    
                    long current_time = ini_file.lastModified(); 
                    
                    // A change counts only when the file time is more than one second past the
                    // last recorded time. For example, with last_time 10000, a time of 10800 is
                    // ignored and 11500 is taken. last_time is then read again from the file.
                    if((current_time-last_time) > 1000) {

                        last_time = ini_file.lastModified();

                        if(first) {
                            /* The first detected modification is ignored. */
                            first = false;
                        }
                        else {
                            System.err.printf("%s has been changed", ini_file.getAbsolutePath());
                            // Merging runs on this polling thread and takes the service lock, so
                            // it cannot interleave with lookups, listing or listener registration.
                            mergeEnvironment(ini_file);
                        }
                    }                        
                    // Sleeps one second between checks. An interrupt lands in the catch below,
                    // which prints the stack trace and ends polling.
                    Thread.sleep(1000);                
                }           
                
                }
                catch(Throwable t) {
                    t.printStackTrace();
                }
            }
        }).start();
    }
    
    /**
     * Returns a sorted, unmodifiable copy of the names, including names whose environments are not
     * loaded yet.
     */
    public synchronized List<String> getEnvironmentList() {
        List<String> result = new ArrayList<String>();
        result.addAll(fEnvironments.keySet());
        Collections.sort(result);
        return Collections.unmodifiableList(result);
    }

    /**
     * Switches to another ini file; a file that does not exist is ignored. The old map is copied
     * first because readEnvironments replaces fEnvironments. The copy is then used to tell the
     * providers of each old environment whether its name survived (changed) or vanished (removed).
     */
    public void setEnvironment(File file) {
        if(file.exists()) {
            HashMap<String, Environment> old_environments = null;
            if(fEnvironments != null) {
                old_environments = new HashMap<String, Environment>(fEnvironments);
            }
            
            // Also replaces fFilename, so environments loaded from now on read their attributes
            // from the new file.
            readEnvironments(file);
            
            if(old_environments != null) {
                for(Entry<String, Environment> i : old_environments.entrySet()) {
                    String key = i.getKey();
                    Environment value = i.getValue();
                    if(fEnvironments.containsKey(key)) {
                        fireEnvironmentChanged(value);
                    }
                    else {
                        fireEnvironmentRemoved(value);
                    }
                }
            }
            
            // Passes the chosen file's absolute path to FileUtilities as
            // TESSY_CONFIGURATION_INIFILE.
            FileUtilities.setEnvironmentVariable(String.format("TESSY_CONFIGURATION_INIFILE=%s", file.getAbsoluteFile()));
        }
    }
    
    /**
     * With no environments known, returns a placeholder named "Empty Environment (Environment not
     * available)". Otherwise it returns the preferred environment. When that is missing or not
     * valid, it falls back to the alphabetically first name, which is returned even if it is not
     * valid either.
     */
    public Environment getDefaultEnvironment() {
        if((fEnvironments == null) || fEnvironments.isEmpty()) {
            return createEnvironment("Empty Environment"); 
        }
        // The name comes from the user preference tree, or the built-in default name when no
        // preference is stored.
        String name = Preferences.userRoot().node("Obbebex/Tessy-31/Environment").get(DEFAULT_ENVIRONMENT, DEFAULT_ENVIRONMENT_NAME);
        Environment result = getEnvironment(name);
        if((result == null) || !result.isValid()) {
            name = getEnvironmentList().get(0);
            result = getEnvironment(name);
        }
        return result;
    }
    
    public Environment createUnknownEnvironment(String name) {
        return createEnvironment(name);
    }

    /**
     * Every call makes a new UnknownEnvironment. Two placeholders for the same name are therefore
     * distinct instances and never match a provider's environment by identity in the fire methods.
     */
    private Environment createEnvironment(String name) {
        return new UnknownEnvironment(name);
    }

    /**
     * Returns null for a null name. A known name yields the cached instance, which is built and
     * cached from the current ini file on its first request. An unknown name yields a fresh
     * placeholder that is not cached.
     */
    public synchronized Environment getEnvironment(String name) {
        if((name != null) && (fEnvironments !=null)) {
        	 Environment result = fEnvironments.get(name);
        	 if(result == null) {
        		 // containsKey tells a known name whose environment is not loaded yet (null value)
        		 // from a name that is not in the map at all.
        		 if(fEnvironments.containsKey(name)) {
        			 AttributeSet attributes = new DefaultAttributeSet(name, fFilename);        			 
        			 if(attributes != null) {
        				 fEnvironments.put(name, result = new EnvironmentAdapter(attributes));
        			 }
        		 }
        		 else {
        			 result = new UnknownEnvironment(name);
        		 }
        	 }
        	 return result;
        }
        return null;
	}
    
    public Environment getUnknownEnvironment() {
        return new UnknownEnvironment(null);
    }

    /**
     * Reconciles the live map with a fresh read of the ini file. A loaded environment whose name
     * is in both is updated in place and announced only if it differs. Names no longer present are
     * removed and announced. New names are added unloaded and announced to service listeners.
     * Updating in place keeps the instances that providers hold, so their identity checks still
     * match.
     */
    private synchronized void mergeEnvironment(File ini_file) {
        
        Set<String> keys = new HashSet<String>();
        // Reading first also sets fFilename to this ini file, and the DefaultAttributeSet built
        // below depends on that.
        HashMap<String, Environment> environments = _readEnvironments(ini_file);
        
        for(Entry<String, Environment> i : fEnvironments.entrySet()) {
            String name = i.getKey();
            Environment environment = i.getValue();
            if(environments.containsKey(name)) {
                // An entry that was never loaded has nothing to merge and stays a null
                // placeholder.
                if(environment != null) {
                    // Merge updates
                    EnvironmentAdapter new_environment = new EnvironmentAdapter(new DefaultAttributeSet(name, fFilename));
                    // Providers are notified with the old, now merged instance, since that is the
                    // one they hold; service listeners get the name.
                    if(!environment.equals(new_environment)) {
                        environment.merge(new_environment);
                        fireEnvironmentChanged(environment);
                        fireEnvironmentChanged(new_environment.getName());
                    }
                }
            }
            else {
                // Names to drop are collected and removed after the loop, because removing from
                // the map while iterating its entry set would fail.
                keys.add(name);
                fireEnvironmentRemoved(environment);
                fireEnvironmentRemoved(name);
            }
        }
        
        fEnvironments.keySet().removeAll(keys);

        // New names enter with a null value, so they load lazily on the next getEnvironment call.
        for(Entry<String, Environment> i : environments.entrySet()) {
            String name = i.getKey();
            Environment environment = i.getValue();
            if(! fEnvironments.containsKey(name)) {
                fEnvironments.put(name,environment);
                fireEnvironmentAdded(name);
            }
        }
    }

    /**
     * Resolves a file inside the config folder under the FileUtilities config path. The file name
     * comes from the user.config.configuration system property and defaults to configuration.ini.
     * Each missing piece throws a RuntimeException naming the path.
     */
    private void readDefaultEnvironments() {
        String config_home = FileUtilities.getConfigPath();
        if(config_home == null) {
            throw new RuntimeException("failed to get config path");
        }
        File config_folder = new File(config_home,"config");
        if(config_folder.exists() == false) {
            throw new RuntimeException(new StringBuilder("config home `").append(config_folder.getAbsolutePath()).append("` does not exist").toString());
        }
        if(config_folder.isDirectory() == false) {
            throw new RuntimeException(new StringBuilder("config home `").append(config_folder.getAbsolutePath()).append("` is not a directory").toString());
        }
        
        File config_ini = new File(config_folder,System.getProperty("user.config.configuration","configuration.ini"));
        if(config_ini.exists() == false) {
            throw new RuntimeException(new StringBuilder("configuration file `").append(config_ini.getAbsolutePath()).append("` does not exist").toString());
        }
        
        readEnvironments(config_ini);
    }
    
    private void readEnvironments(File config_file) {
        fEnvironments = _readEnvironments(config_file);
    }
    
    /**
     * Reads UTF-8 lines. Once a line equals [Environments], each later line up to end of file that
     * starts with Environment adds the text between its first and second '=' as a name with a null
     * value. For example, Environment1=GCC ARM adds "GCC ARM". Duplicate names collapse into one
     * key.
     */
    private HashMap<String, Environment> _readEnvironments(File config_file) {
        BufferedReader reader = null;
        
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(config_file),"UTF-8"));
            HashMap<String, Environment> environments = new HashMap<String, Environment>();
            
            String line;
            
            while((line = reader.readLine()) != null) {
                if("[Environments]".equals(line)) {
                    while((line = reader.readLine()) != null) {
                        if(line.startsWith("Environment")) {
                            try {
                                // A matching line with nothing after its first '=' has no second
                                // element. The resulting exception is rethrown as an IOException
                                // and surfaces as a RuntimeException naming the file.
                                environments.put(line.split("=")[1], null);
                            }
                            catch(Throwable t) {
                                throw new IOException(t.getMessage());
                            }
                        }
                    }
                }
            }
            // Set only after a successful read, so a failed read leaves the previous file name in
            // place.
            this.fFilename = config_file.getAbsolutePath();
            
            return environments;
        }
        catch(IOException ioe) {
            throw new RuntimeException(new StringBuilder("failed to read attributes from `").append(config_file).append("`; ").append(ioe.getMessage()).toString());
        } finally {
            if(reader!= null) {
                try { reader.close(); } catch (IOException e) {}
            }
        }
    }
    
    /**
     * Read-only placeholder for an environment that is missing. isValid is false, and every
     * mutator as well as expand and collapse throws UnsupportedOperationException. List getters
     * return empty lists, and string getters return empty strings.
     */
    public static class UnknownEnvironment implements Environment {

        private final long fTimeStamp;
        private final String fName;
        private final Set<Attribute<?>> fAttributeSet;
        private final Map<String, Attribute<?>> fAttributeMap;
        
        /**
         * A null name gives n/a. Otherwise the suffix is appended, so Foo becomes "Foo
         * (Environment not available)".
         */
        UnknownEnvironment(String name) {
            if(name == null) {
                fName = "n/a";                
            }
            else {
                fName = String.format("%s %s", name, "(Environment not available)");
            }
            // Taken at construction, so each placeholder carries its own timestamp.
            fTimeStamp = System.nanoTime();
            fAttributeSet = new HashSet<Attribute<?>>();
            fAttributeMap = new HashMap<String, Attribute<?>>();
            
            // The only attribute is a boolean named Unknown Environment set to true. It is stored
            // in both the set and the map so that getAttributeSet, contains and getAttribute
            // agree.
            Attribute<?> attribute = AttributeFactory.createAttribute("Unknown Environment", Attribute.Type.BOOLEAN, "true", 1744830465L);
            fAttributeMap.put("Unknown Environment", attribute);
            fAttributeSet.add(attribute);
        }
        
        @Override
        public long getTimeStamp() {
            return fTimeStamp;
        }

        @Override
        public void setDefines(List<String> defines) {
            throw new UnsupportedOperationException("operation not supported");
        }
        
        @Override
        public void setDefines(String defines) {
            throw new UnsupportedOperationException("operation not supported");
        }

        @Override
        public void setIncludes(List<String> includes) {
            throw new UnsupportedOperationException("operation not supported");
        }

        @Override
        public void setIncludes(String includes) {
            throw new UnsupportedOperationException("operation not supported");            
        }

        @Override
        public void setCommandLineOptions(String options) {
            throw new UnsupportedOperationException("operation not supported");            
        }

        @Override
        public void removeIncludePath(String file) {
            throw new UnsupportedOperationException("operation not supported");           
        }

        @Override
        public void removeExcludePath(String file) {
            throw new UnsupportedOperationException("operation not supported");            
        }
        
        @Override
        public void removeExcludeDefine(String define) {
            throw new UnsupportedOperationException("operation not supported");            
        }

        @Override
        public List<CompilerInclude> getCompilerIncludes() {
            return Collections.emptyList();
        }

        @Override
        public List<String> getIncludePathList() {
            return Collections.emptyList();
        }
        
        @Override
        public List<String> getExcludePathList() {
            return Collections.emptyList();
        }
        
        @Override
        public List<String> getExcludeDefinesList() {
            return Collections.emptyList();
        }

        @Override
        public List<CompilerDefine> getCompilerDefines() {
            return Collections.emptyList();
        }

        @Override
        public List<String> getDefines() {
            return Collections.emptyList();
        }

        @Override
        public String getCommandLineOptions() {
            return "";
        }

        @Override
        public void addIncludePath(String file) {
            throw new UnsupportedOperationException("operation not supported");            
        }

        @Override
        public void addIncludePath(List<String> file) {
            throw new UnsupportedOperationException("operation not supported");            
        }

        @Override
        public void addExcludePath(String file) {
            throw new UnsupportedOperationException("operation not supported");            
        }
        
        @Override
        public void addExcludeDefine(String define) {
            throw new UnsupportedOperationException("operation not supported");            
        }

        @Override
        public String getName() {
            return fName;
        }

        @Override
        public Set<Attribute<?>> getAttributeSet() {
            return Collections.unmodifiableSet(fAttributeSet);
        }

        @Override
        public boolean isValid() {
            return false;
        }

        @Override
        public String getEnvironmentName() {
            return getName();
        }

        @Override
        public void addDefines(List<String> defines) {
            throw new UnsupportedOperationException("operation not supported");            
        }
        
        @Override
        public void removeDefine(String define) {
            throw new UnsupportedOperationException("operation not supported");            
        }
        
        @Override
        public void merge(AttributeSet other) {
            throw new UnsupportedOperationException("operation not supported");            
        }

        @Override
        public boolean contains(String key) {
            return fAttributeMap.containsKey(key);
        }

        @Override
        public Attribute<?> getAttribute(String name) {
            return fAttributeMap.get(name);
        }

        @Override
        public String getCompilerOptions() {
            return "";
        }

		@Override
		public String expand(String value) {
			throw new UnsupportedOperationException("operation not supported");
		}

		@Override
		public String collapse(String filename) {
			throw new UnsupportedOperationException("operation not supported");
		}
    }
}
