package com.obbebex.ee.environment;

import com.obbebex.ee.gui.EEApplication;
import com.obbebex.ee.property.Property;
import com.obbebex.ee.util.INIWriter;
import com.obbebex.tessy.library.Configurations;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Holds one configuration file per section and exposes a single shared instance. Declaration
 * lookups prefer the SYSTEM section, then NETWORK, then the declarations passed to
 * setDeclarations().
 */
public class Configuration
{
	
	public static final String GENERAL_SECTTION_NAME = "General";
	public static final String COMPILER_SECTION_NAME = "Compiler";
	public static final String TARGETS_SECTION_NAME = "Targets";
	public static final String ENVIRONMENTS_SECTION_NAME = "Environments";
	public static final String CONFIGURATIONS_SECTION_NAME = "Configurations";
	
	/**
	 * Filled by initSharedInstance() with SYSTEM, NETWORK, ALL_USERS, USER and FILE. ALL is never
	 * stored, so per-section getters given ALL dereference null.
	 */
	private Map<Section, ConfigurationFile> fConfigurations;
	/**
	 * Static, but assigned only while the shared instance is initialised. getFactoryValue() needs
	 * the shared instance to exist first.
	 */
	private static ConfigurationFile fFactorySettings;
	/**
	 * Stays null until setDeclarations() is called; lookups then skip this last fallback.
	 */
	private Declarations fAllDeclarations;
	private File fProjectRoot;
	
	private List<ConfigurationChangeListener> fListeners;
	private boolean fModified;
	/**
	 * True only when a file name was given at first creation. It never changes afterwards.
	 */
	private boolean fHaveInitialConfigurationFile;
	
	/**
	 ****************************************************************************
	 * This enum contains the names for the configuration sections
	 ****************************************************************************
	 */
	public enum Section
	{
		/**
		 * ALL names every section for display only. It has no stored file and getSection() cannot
		 * return it.
		 */
		SYSTEM, NETWORK, ALL_USERS, USER, FILE, ALL;
		
		private static final String SYSTEM_NAME = "System";
		private static final String NETWORK_NAME = "Network";
		private static final String ALL_USERS_NAME = "All Users";
		/**
		 * Built once at class load from the login name, so a saved "User (...)" string only maps
		 * back for the same user.
		 */
		private static final String USER_NAME = "User (" + System.getProperty("user.name") + ")";
		private static final String FILE_NAME = "File";
		private static final String ALL_NAME = "All Sections";
		
		/**
		 ************************************************************************
		 * Converts a user readable string into a Section instance.
		 * 
		 * @param name The name of the section.
		 * @return a Section instance.
		 ************************************************************************
		 */
		public static Section getSection(String name)
		{
			if(name.equals(SYSTEM_NAME))
			{
				return SYSTEM;
			}
			if(name.equals(NETWORK_NAME))
			{
				return NETWORK;
			}
			if(name.equals(ALL_USERS_NAME))
			{
				return ALL_USERS;
			}
			if(name.equals(USER_NAME))
			{
				return USER;
			}
			if(name.equals(FILE_NAME))
			{
				return FILE;
			}
			// ALL_NAME has no branch here, so "All Sections" also ends up at this exception.
			throw new IllegalArgumentException("Bad section name '" + name + "'");
		}
		
		/**
		 ************************************************************************
		 * Returns the name of the section as a user readable string
		 * 
		 * @return the name of the section.
		 ************************************************************************
		 */
		public String toString()
		{
			switch(this)
			{
				case SYSTEM:
					return SYSTEM_NAME;
				case NETWORK:
					return NETWORK_NAME;
				case ALL_USERS:
					return ALL_USERS_NAME;
				case USER:
					return USER_NAME;
				case FILE:
					return FILE_NAME;
				case ALL:
					return ALL_NAME;
			}
			// Should never get here
			return null;
		}
	}
	
	/**
	 ****************************************************************************
	 * The private constructor that only the shared instance creation calls.
	 * 
	 * @param fConfigurationFileName The path and filename of the configuration
	 *        file. Can be null.
	 * @param fProjectRoot The location of the project root directory.
	 ****************************************************************************
	 */
	private Configuration(String fConfigurationFileName, String fProjectRoot)
	{
		// Assigning the static field before init matters: initSharedInstance() writes through
		// fSharedInstance, which must already refer to this object. A second construction leaves
		// the existing instance untouched and the new object unusable.
		if(fSharedInstance == null)
		{
			fSharedInstance = this;
			fSharedInstance.initSharedInstance(fConfigurationFileName, fProjectRoot);
		}
	}
	
	/**
	 ****************************************************************************
	 * The private constructor that only the shared instance creation calls.
	 ****************************************************************************
	 */
	private Configuration()
	{
		if(fSharedInstance == null)
		{
			fSharedInstance = this;
			fSharedInstance.initSharedInstance(null, null);
		}
	}
	
	public void writeUserINIFile(){
		
		INIWriter.writes();
	}
	
	public void writeConfigurationINIFile(){
		
		// Relies on the FILE entry that initSharedInstance() always creates.
		fConfigurations.get(Section.FILE).writeINIFile();
	}
	
	/**
	 ****************************************************************************
	 * Tells if the plugin has a new configuration file name that must be saved
	 * before it can be used.
	 * 
	 * @return true - There is a new configuration file with data.
	 ****************************************************************************
	 */
	public boolean haveNewConfigurationFile()
	{
		// Once a file was given at startup this stays false, even after setConfigurationFile(null)
		// later creates an empty file.
		if(fHaveInitialConfigurationFile)
		{
			return false;
		}
		return fHaveNewConfigurationFile;
	}
	
	public boolean haveInitialConfigurationFile(){
		
		return fHaveInitialConfigurationFile;
	}
	
	/**
	 ****************************************************************************
	 * Set a configuration file.
	 * 
	 * @param configurationFileName The name of the file. If this is null then an
	 *        empty default configuration file is created.
	 * @return true - The file could be set and loaded properly.
	 ****************************************************************************
	 */
	public boolean setConfigurationFile(String configurationFileName)
	{
		try
		{
			// The name is stored before the file is built. If construction throws, the name has
			// already changed while the FILE entry still holds the previous file.
			fConfigurationFileName = configurationFileName;
			ConfigurationFile cf;
			if(configurationFileName == null)
			{
				cf = new ConfigurationFile(Section.FILE);
				fHaveNewConfigurationFile = true;
			}
			else
			{
				cf = new ConfigurationFile(configurationFileName, Section.FILE, false);
				fHaveNewConfigurationFile = false;
			}
			fConfigurations.put(Section.FILE, cf);
			// Always marks the configuration modified. Listeners are notified only if it was
			// unmodified before.
			setModified(true);
			return true;
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 ****************************************************************************
	 * Does the actual initialization of the shared instance
	 * 
	 * @param fConfigurationFileName The path and filename of configuration file.
	 * @param fProjectRoot The absolute location of the project root directory
	 ****************************************************************************
	 */
	private void initSharedInstance(String fConfigurationFileName, String fProjectRoot)
	{
		this.fConfigurationFileName = fConfigurationFileName;
		if(null != this.fConfigurationFileName)
		{
			fHaveInitialConfigurationFile = true;
		}
		else
		{
			fHaveInitialConfigurationFile = false;
		}
		fSharedInstance.fConfigurations = new HashMap<Section, ConfigurationFile>();
		fSharedInstance.fListeners = new ArrayList<ConfigurationChangeListener>();
		// An empty string, unlike null, means "use the remembered project root" from the
		// preferences node that setProjectRoot() writes.
		if(fProjectRoot != null && fProjectRoot.length() == 0)
		{
			fProjectRoot = EEApplication.getPreferences().node("Configuration").get("Project Root", null);
		}
		if(fProjectRoot != null)
		{
			final File f = new File(fProjectRoot);
			// A path that does not exist leaves the project root null instead of storing a
			// dangling File.
			if(f.exists())
			{
				fSharedInstance.fProjectRoot = f;
			}
		}
		
		fFactorySettings = new ConfigurationFile(Configurations
				.getDefaultConfigurationXMLFile(false).getAbsolutePath());
		
		final String userFilename = Configurations.getUserConfigurationXMLPath(false);
		String allUserFilename = Configurations.getAllUsersConfigurationXMLPath(false);
		String systemFilename =  Configurations.getSystemConfigurationXMLPath(false,false);
		final String networkFilename = Configurations.getNetworkConfigurationXMLPath();
		// Only the SYSTEM file gets this flag, and it is true exactly when a configuration file
		// name was supplied.
		final ConfigurationFile system = new ConfigurationFile(systemFilename, Section.SYSTEM, this.fConfigurationFileName!= null);
		fConfigurations.put(Section.SYSTEM, system);
		final ConfigurationFile network = new ConfigurationFile(networkFilename, Section.NETWORK, false);
		fConfigurations.put(Section.NETWORK, network);
		final ConfigurationFile allUsers = new ConfigurationFile(allUserFilename, Section.ALL_USERS, false);
		fConfigurations.put(Section.ALL_USERS, allUsers);
		final ConfigurationFile user = new ConfigurationFile(userFilename, Section.USER, false);
		fConfigurations.put(Section.USER, user);
		
		// FILE is always present after this, either loaded from the given name or created empty.
		// Code that does get(Section.FILE) depends on that.
		if(this.fConfigurationFileName != null)
		{
			final ConfigurationFile cf = new ConfigurationFile(this.fConfigurationFileName, Section.FILE, false);
			fConfigurations.put(Section.FILE, cf);
		}else{
			
			final ConfigurationFile cf = new ConfigurationFile(Section.FILE);
			fConfigurations.put(Section.FILE, cf);
		}
		// A re-run of initialisation drops any declarations set earlier through setDeclarations().
		fAllDeclarations = null;
	}
	
	/**
	 * Gets a factory default value.
	 * 
	 * @param key The name of the key.
	 * @return The value.
	 */
	public static String getFactoryValue(String key)
	{
		String value = null;
		final Element e = fFactorySettings.getElement(key);
		// Returns null when the key is missing or names an element other than "property". An empty
		// value attribute gives an empty string, not null.
		if(e != null && e.getNodeName().equals("property"))
		{
			value = e.getAttribute("value");
		}
		return value;
	}
	
	/**
	 * Stores the shared instance of this class.
	 */
	private static Configuration fSharedInstance;
	
	/**
	 ****************************************************************************
	 * Returns the shared instance of this class. If it is not already
	 * initialized, this method will create it.
	 * 
	 * @return The shared instance of this class.
	 ****************************************************************************
	 */
	public static Configuration getSharedInstance()
	{
		if(fSharedInstance == null)
		{
			new Configuration();
		}
		return fSharedInstance;
	}
	
	/**
	 ****************************************************************************
	 * Returns the shared instance of this class. If it is not already
	 * initialized, this method will create it using the passed
	 * configuration file.
	 * 
	 * @param configurationFileName The absolute name of the configuration file.
	 * @param fProjectRoot The absolute location of the project root directory
	 * @return The shared instance of this class.
	 ****************************************************************************
	 */
	public static Configuration getSharedInstance(String configurationFileName, String fProjectRoot)
	{
		// The arguments only matter on the first call. Once the instance exists they are ignored
		// and the existing configuration is returned.
		if(fSharedInstance == null)
		{
			new Configuration(configurationFileName, fProjectRoot);
		}
		return fSharedInstance;
	}
	
	/**
	 * Stores the file name of the configuration file that is currently loaded.
	 * If this file name is null then a new configuration file was created but
	 * has not been saved yet.
	 */
	private String fConfigurationFileName;
	private boolean fHaveNewConfigurationFile;
	
	/**
	 ****************************************************************************
	 * Get the path and name of the configuration file.
	 * 
	 * @return The absolute path and name of the configuration file.
	 ****************************************************************************
	 */
	public String getConfigurationFilename(){
		
		return fConfigurationFileName;
	}
	
	/**
	 ****************************************************************************
	 * Set the name of the configuration file to be used. This regards only
	 * the name of the configuration file but not it's content. If you need to
	 * load the content of the configuration file use setConfigurationFile().
	 * 
	 * @param configurationFileName The absolute path and name of the
	 *        configuration file.
	 ****************************************************************************
	 */
	public void setConfigurationFilename(final String configurationFileName)
	{
		fConfigurationFileName = configurationFileName;
		// Only renames the existing FILE entry; its loaded content stays as it is.
		ConfigurationFile cf = fConfigurations.get(Section.FILE);
		cf.setFilename(fConfigurationFileName);
		// Set new configuration file indicator.
		fHaveNewConfigurationFile = false;
	}
	
	/**
	 ****************************************************************************
	 * Returns the project root
	 * 
	 * @return The project root.
	 ****************************************************************************
	 */
	public File getProjectRoot()
	{
		if(fProjectRoot != null)
		{
			// Existence is checked again on every call, so a root deleted after it was set yields
			// null.
			if(fProjectRoot.exists())
			{
				return fProjectRoot;
			}
			else
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	}
	
	/**
	 ****************************************************************************
	 * Sets the project root
	 * 
	 * @param projectRoot The project root. Can be null.
	 ****************************************************************************
	 */
	public void setProjectRoot(final File projectRoot)
	{
		fProjectRoot = projectRoot;
		// Passing null clears the field but keeps the previously stored preference, so a later
		// empty-string start restores the old root.
		if(fProjectRoot != null)
		{
			EEApplication.getPreferences().node("Configuration")
					.put("Project Root", fProjectRoot.getAbsolutePath());
		}
	}
	
	/**
	 * *************************************************************************
	 * Get a compiler declaration from an object file.
	 * 
	 * @param name The name of the compiler declaration to get.
	 * @return CompilerDecl instance of the compiler declaration.
	 **************************************************************************
	 */
	CompilerDecl getCompilerDeclaration(String name)
	{
		return (CompilerDecl)getDeclaration(CompilerDecl.class, name);
	}
	
	/**
	 * *************************************************************************
	 * Get a target declaration from an object file.
	 * 
	 * @param name The name of the target declaration to get.
	 * @return TargetDecl instance of the target declaration.
	 **************************************************************************
	 */
	TargetDecl getTargetDeclaration(String name)
	{
		return (TargetDecl)getDeclaration(TargetDecl.class, name);
	}
	
	/**
	 * *************************************************************************
	 * Get a environment declaration from an object file.
	 * 
	 * @param name The name of the environment declaration to get.
	 * @return EnvironmentDecl instance of the target declaration.
	 **************************************************************************
	 */
	EnvironmentDecl getEnvironmentDeclaration(String name)
	{
		return (EnvironmentDecl)getDeclaration(EnvironmentDecl.class, name);
	}
	
	/**
	 ****************************************************************************
	 * Adds a configuration change listener if it is not already in the list.
	 * 
	 * @param listener The configuration change listener.
	 ****************************************************************************
	 */
	public void addChangeListener(ConfigurationChangeListener listener)
	{
		// Duplicates are ignored, so a listener is notified at most once per event.
		if(fListeners.contains(listener) == false)
		{
			fListeners.add(listener);
		}
	}
	
	/**
	 ****************************************************************************
	 * Removes a change listener from the list.
	 * 
	 * @param listener The configuration change listener.
	 ****************************************************************************
	 */
	public void removeChangeListener(ConfigurationChangeListener listener)
	{
		if(fListeners.contains(listener))
		{
			fListeners.remove(listener);
		}
	}
	
	/**
	 ****************************************************************************
	 * Sets the modification status. If the modification status changes a
	 * notification is sent to all registered change listeners.
	 * 
	 * @param modified The modification status.
	 ****************************************************************************
	 */
	public void setModified(boolean modified)
	{
		// Events fire only on an actual change, so repeated calls with the same value stay silent.
		if(fModified != modified)
		{
			fModified = modified;
			fireChangeEvent(fModified);
		}
	}
	
	/**
	 ****************************************************************************
	 * Returns modification status.
	 * 
	 * @return true - The configuration was modified.
	 ****************************************************************************
	 */
	public boolean getModified()
	{
		return fModified;
	}
	
	/**
	 ****************************************************************************
	 * Fires an event to all listeners.
	 * 
	 * @param modified The modification status.
	 ****************************************************************************
	 */
	private void fireChangeEvent(boolean modified)
	{
		ConfigurationChangeEvent event = new ConfigurationChangeEvent(this,
				modified ?
						ConfigurationChangeEvent.MODIFIED
						: ConfigurationChangeEvent.UNMODIFIED);
		// Listeners are called in registration order. Adding or removing a listener from inside a
		// callback changes the list during iteration and throws ConcurrentModificationException.
		for(ConfigurationChangeListener listener : fListeners)
		{
			listener.configurationChanged(event);
		}
	}
	
	/**
	 * *************************************************************************
	 * Get a declaration from an object file. If two or more declarations with
	 * the same name exist the first one is returned which is the one with the
	 * highest priority.
	 * 
	 * @param name The name of the target declaration to get.
	 * @return DeclObject instance of the target declaration.
	 **************************************************************************
	 */
	private DeclObject getDeclaration(Class declarationClass, String name)
	{
		// Order of lookup: SYSTEM, then NETWORK, then fAllDeclarations. NETWORK is consulted only
		// when SYSTEM has declarations loaded; ALL_USERS, USER and FILE are never consulted. The
		// same order repeats below for targets and environments.
		DeclObject declaration = null;
		if(declarationClass == CompilerDecl.class)
		{
			ConfigurationFile cf;
			Declarations thisDecl;
			if(null != (cf = fConfigurations.get(Section.SYSTEM)))
			{
				if(null != (thisDecl = cf.getDeclarations()))
				{
					if(null == (declaration = thisDecl.getCompiler(name)))
					{
						if(null != (cf = fConfigurations.get(Section.NETWORK)))
						{
							if(null != (thisDecl = cf.getDeclarations()))
							{
								declaration = thisDecl.getCompiler(name);
							}
						}
					}
				}
			}
			if(declaration == null)
			{
				if(fAllDeclarations != null)
				{
					declaration = fAllDeclarations.getCompiler(name);
				}
			}
		}
		else if(declarationClass == TargetDecl.class)
		{
			ConfigurationFile cf;
			Declarations thisDecl;
			if(null != (cf = fConfigurations.get(Section.SYSTEM)))
			{
				if(null != (thisDecl = cf.getDeclarations()))
				{
					if(null == (declaration = thisDecl.getTarget(name)))
					{
						if(null != (cf = fConfigurations.get(Section.NETWORK)))
						{
							if(null != (thisDecl = cf.getDeclarations()))
							{
								declaration = thisDecl.getTarget(name);
							}
						}
					}
				}
			}
			if(declaration == null)
			{
				if(fAllDeclarations != null)
				{
					declaration = fAllDeclarations.getTarget(name);
				}
			}
		}
		else if(declarationClass == EnvironmentDecl.class)
		{
			ConfigurationFile cf;
			Declarations thisDecl;
			if(null != (cf = fConfigurations.get(Section.SYSTEM)))
			{
				if(null != (thisDecl = cf.getDeclarations()))
				{
					if(null == (declaration = thisDecl.getEnvironment(name)))
					{
						if(null != (cf = fConfigurations.get(Section.NETWORK)))
						{
							if(null != (thisDecl = cf.getDeclarations()))
							{
								declaration = thisDecl.getEnvironment(name);
							}
						}
					}
				}
			}
			if(declaration == null)
			{
				if(fAllDeclarations != null)
				{
					declaration = fAllDeclarations.getEnvironment(name);
				}
			}
		}
		else
		{
			// Only the three declaration classes above are accepted.
			throw new RuntimeException("Bad parameter for declaration class!");
		}
		return declaration;
	}
	
	/**
	 * *************************************************************************
	 * Initializes the compiler, targets and environments with the
	 * paths that are defined in the environment variables.
	 **************************************************************************
	 */
	public void initialize()
	{
		// Initialize the environment.
		initializeCompiler();
		// Order matters: the install paths from the environment are set first, then
		// enableObjects() enables entries listed in the INI file.
		initializeTargets();
		enableObjects();
	}
	
	/**
	 * *************************************************************************
	 * Initializes the compiler objects.
	 **************************************************************************
	 */
	private void initializeCompiler()
	{
		// Get the target compiler declarations.
		Map<CompilerDecl, String> compilerMap = new HashMap<CompilerDecl, String>();
		// Declarations that cannot be found come back null. With a HashMap they all collapse into
		// one null key, which the loop skips. Several compilers share one variable, so one
		// variable may fill several declarations. Iteration order is unspecified.
		compilerMap.put(getCompilerDeclaration("Cosmic HCS08"), "TESSY_COSMICHC08_HOME");
		compilerMap.put(getCompilerDeclaration("Cosmic HCS12"), "TESSY_COSMICHC12_HOME");
		compilerMap.put(getCompilerDeclaration("Cosmic ST7"), "TESSY_COSMICST7_HOME");
		compilerMap.put(getCompilerDeclaration("Fujitsu FFMC16"), "TESSY_FFMC16_HOME");
		compilerMap.put(getCompilerDeclaration("GNU Arm"), "TESSY_GNUARM_HOME");
		compilerMap.put(getCompilerDeclaration("Green Hills V850"), "TESSY_GHSV850_HOME");
		compilerMap.put(getCompilerDeclaration("HighTec Tricore"), "TESSY_HIGHTECTRICORE_HOME");
		compilerMap.put(getCompilerDeclaration("IAR 78K0S (3.33A)"), "TESSY_IAREWCSPY_HOME");
		compilerMap.put(getCompilerDeclaration("IAR 78K0 (4.20A)"), "TESSY_IAREWCSPY_HOME");
		compilerMap.put(getCompilerDeclaration("IAR AVR"), "TESSY_IAREWCSPY_HOME");
		compilerMap.put(getCompilerDeclaration("IAR HC12"), "TESSY_IAREWCSPY_HOME");
		compilerMap.put(getCompilerDeclaration("IAR M16C (1.36A)"), "TESSY_IAREWCSPY_HOME");
		compilerMap.put(getCompilerDeclaration("IAR M16C (3.10A)"), "TESSY_IAREWCSPY_HOME");
		compilerMap.put(getCompilerDeclaration("IAR M32C"), "TESSY_IAREWCSPY_HOME");
		compilerMap.put(getCompilerDeclaration("IAR V850"), "TESSY_IAREWCSPY_HOME");
		compilerMap.put(getCompilerDeclaration("Keil C166"), "TESSY_KEILC166_HOME");
		compilerMap.put(getCompilerDeclaration("Keil C51"), "TESSY_KEILC51_HOME");
		compilerMap.put(getCompilerDeclaration("Keil XC166"), "TESSY_KEILC166_HOME");
		compilerMap.put(getCompilerDeclaration("Metrowerks HCS08 Hi"), "TESSY_METROWERKS_HOME");
		compilerMap.put(getCompilerDeclaration("Metrowerks HCS08"), "TESSY_METROWERKS_HOME");
		compilerMap.put(getCompilerDeclaration("Metrowerks HCS12"), "TESSY_METROWERKS_HOME");
		compilerMap.put(getCompilerDeclaration("Microtek 68K"), "TESSY_MICROTEC68K_HOME");
		compilerMap.put(getCompilerDeclaration("NEC V850"), "TESSY_NECV850_HOME");
		compilerMap.put(getCompilerDeclaration("National CR16"), "CRDIR");
		compilerMap.put(getCompilerDeclaration("TASKING C166"), "TESSY_TASKINGC166_HOME");
		compilerMap.put(getCompilerDeclaration("TASKING Tricore"), "TESSY_TASKINGTRICORE_HOME");
		compilerMap.put(getCompilerDeclaration("TASKING XC166"), "TESSY_TASKINGC166_HOME");
		compilerMap.put(getCompilerDeclaration("TASKING Tricore VX"), "TESSY_TASKINGTRICORE_HOME");
		compilerMap.put(getCompilerDeclaration("TI TMS 320"), "TESSY_TITMS320_HOME");
		compilerMap.put(getCompilerDeclaration("TI TMS 470"), "TESSY_TITMS470_HOME");
		// Check if the environment variables are found.
		for(Map.Entry<CompilerDecl, String> entryData : compilerMap.entrySet())
		{
			CompilerDecl compilerDeclaration;
			if(null == (compilerDeclaration = entryData.getKey()))
			{
				continue;
			}
			// Read the environment setting.
			String value = System.getenv(entryData.getValue());
			// An unset variable leaves the declaration unchanged; a set but empty variable is
			// still written.
			if(value != null)
			{
				// Save the path from the environment setting.
				Property property = compilerDeclaration.getProperties().get("Compiler Install Path");
				property = property.overwrite(value);
				// ORs bit 32 into the existing flags.
				compilerDeclaration.putProperty("Compiler Install Path", property, property.getFlags() | Property.PROPERTY_FLAG_NO_EXPAND);
			}
		}
	}
	
	/**
	 * *************************************************************************
	 * Initializes the target objects.
	 **************************************************************************
	 */
	private void initializeTargets()
	{
		// Get the target declarations.
		Map<TargetDecl, String> targetMap = new HashMap<TargetDecl, String>();
		targetMap.put(getTargetDeclaration("PLS Fastview66"), "TESSY_FASTVIEW_HOME");
		targetMap.put(getTargetDeclaration("WIND RIVER SingleStep"), "TESSY_SSTEP_HOME");
		targetMap.put(getTargetDeclaration("iSYSTEMS winIDEA"), "TESSY_WINIDEA_HOME");
		targetMap.put(getTargetDeclaration("ST Microelectronics STVD7 Emulator"), "TESSY_STVD7_HOME");
		targetMap.put(getTargetDeclaration("ST Microelectronics STVD7 Simulator"), "TESSY_STVD7_HOME");
		targetMap.put(getTargetDeclaration("Renesas PD30"), "TESSY_MTOOL_HOME");
		targetMap.put(getTargetDeclaration("Renesas PD308"), "TESSY_MTOOL_HOME");
		// Check if the environment variables are found.
		for(Map.Entry<TargetDecl, String> entryData : targetMap.entrySet())
		{
			TargetDecl targetDeclaration;
			if(null == (targetDeclaration = entryData.getKey()))
			{
				continue;
			}
			// Read the environment setting.
			String value = System.getenv(entryData.getValue());
			if(value != null)
			{
				Property p = targetDeclaration.getProperties().get("Target Install Path");
				p = p.overwrite(value);
				targetDeclaration.putProperty("Target Install Path", p, p.getFlags() | Property.PROPERTY_FLAG_NO_EXPAND);
			}
		}
		// Initialize some more targets.
		initializeHiTOP();
		initializeOther();
	}
	
	/**
	 * *************************************************************************
	 * Initializes the HiTOP objects.
	 **************************************************************************
	 */
	private void initializeHiTOP()
	{
		// Check for HiTOP environment variables and set them automatically.
		Map<Target, String> hitopMap = new HashMap<Target, String>();
		// Targets come from the SYSTEM environments only, looked up by compiler name and
		// environment name.
		Environments environments = getEnvironments(Section.SYSTEM);
		hitopMap.put(environments.getTarget("Keil C166", "Hitex HiTOP"), "TESSY_HITOP_C166_HOME");
		hitopMap.put(environments.getTarget("Keil XC166", "Hitex HiTOP"), "TESSY_HITOP_C166_HOME");
		hitopMap.put(environments.getTarget("Tasking C166", "Hitex HiTOP"), "TESSY_HITOP_C166_HOME");
		hitopMap.put(environments.getTarget("Tasking XC166", "Hitex HiTOP"), "TESSY_HITOP_C166_HOME");
		hitopMap.put(environments.getTarget("Keil C51", "Hitex HiTOP"), "TESSY_HITOP_C51_HOME");
		hitopMap.put(environments.getTarget("Cosmic HCS12", "Hitex HiTOP"), "TESSY_HITOP_HC12_HOME");
		hitopMap.put(environments.getTarget("Metrowerks HCS12", "Hitex HiTOP"), "TESSY_HITOP_HC12_HOME");
		hitopMap.put(environments.getTarget("Cosmic HCS08", "Hitex HiTOP"), "TESSY_HITOP_HC08_HOME");
		hitopMap.put(environments.getTarget("Metrowerks HCS08", "Hitex HiTOP"), "TESSY_HITOP_HC08_HOME");
		hitopMap.put(environments.getTarget("Metrowerks HCS08 Hi", "Hitex HiTOP"), "TESSY_HITOP_HC08_HOME");
		hitopMap.put(environments.getTarget("ADS Arm", "Hitex HiTOP"), "TESSY_HITOP_ARM_HOME");
		hitopMap.put(environments.getTarget("GNU Arm", "Hitex HiTOP"), "TESSY_HITOP_ARM_HOME");
		hitopMap.put(environments.getTarget("Cosmic ST7", "Hitex HiTOP"), "TESSY_HITOP_ST7_HOME");
		hitopMap.put(environments.getTarget("DiabData PPC5xx", "Hitex HiTOP"), "TESSY_HITOP_PPC_HOME");
		hitopMap.put(environments.getTarget("HighTec Tricore", "Hitex HiTOP"), "TESSY_HITOP_TRICORE_HOME");
		hitopMap.put(environments.getTarget("Tasking Tricore", "Hitex HiTOP"), "TESSY_HITOP_TRICORE_HOME");
		hitopMap.put(environments.getTarget("Tasking Tricore VX", "Hitex HiTOP"), "TESSY_HITOP_TRICORE_HOME");
		// Check if the environment variables are found.
		for(Map.Entry<Target, String> entryData : hitopMap.entrySet())
		{
			Target target;
			if(null == (target = entryData.getKey()))
			{
				continue;
			}
			// Read the environment setting.
			String value = System.getenv(entryData.getValue());
			// Same rule as for compilers: only set variables overwrite the path, and bit 32 is
			// added to the flags.
			if(value != null)
			{
				Property p = target.getProperties().get("Target Install Path");
				p = p.overwrite(value);
				target.putProperty("Target Install Path", p, p.getFlags() | Property.PROPERTY_FLAG_NO_EXPAND);
			}
		}
	}
	
	/**
	 * *************************************************************************
	 * Initializes other objects.
	 **************************************************************************
	 */
	private void initializeOther()
	{
		// Check for UDE specific settings.
		Environments environments = getEnvironments(Section.SYSTEM);
		// One variable supplies the value for every listed target; targets missing from the SYSTEM
		// environments are skipped.
		String key = System.getenv("TESSY_UDE_CONFIG");
		if(key != null)
		{
			String environmentName = "PLS UDE";
			String udeConfigProperty = "UDE Config File";
			String[] targetName = new String[] {"TASKING Tricore VX",
					"TASKING Tricore",
					"TASKING XC166",
					"TASKING C166",
					"Keil XC166",
					"Keil C166"};
			for(int i = 0; i < targetName.length; i++)
			{
				Target target = environments.getTarget(targetName[i], environmentName);
				if(target != null)
				{
					// Save the path from the environment setting.
					Property p = target.getProperties().get(udeConfigProperty);
					p = p.overwrite(key);
					target.putProperty(udeConfigProperty, p, p.getFlags() | Property.PROPERTY_FLAG_NO_EXPAND);
				}
			}
		}
	}
	
	/**
	 * *********************************************************************
	 * Enables the compiler and target objects.
	 * 
	 **********************************************************************
	 */
	private void enableObjects()
	{
		// Enable compiler and target entries in the ini-file
		try
		{
			// Get the value
			String tessyIniFilename;
			// Without this variable no INI file is read and nothing is enabled. The path is joined
			// with a slash separator.
			String sysDirectory = System.getenv("TESSY_SYS");
			if(sysDirectory != null)
			{
				tessyIniFilename = sysDirectory + "/tessy.ini";
				BufferedReader in = new BufferedReader(new FileReader(tessyIniFilename));
				String line;
				boolean generalSection = false;
				while(null != (line = in.readLine()))
				{
					// Only lines inside the [General] section count. Reading stops at the next
					// section header after it.
					if(line.startsWith("[General]"))
					{
						generalSection = true;
					}
					else
					{
						if(generalSection)
						{
							// "Compiler" must be followed directly by '=', while any line starting
							// with "DevelopmentEnvironment" matches. Only the text after the first
							// '=' is used.
							if(line.startsWith("Compiler="))
							{
								int pos = line.indexOf('=');
								String val = line.substring(pos + 1);
								enableCompiler(val);
							}
							else if(line.startsWith("DevelopmentEnvironment"))
							{
								int pos = line.indexOf('=');
								String val = line.substring(pos + 1);
								enableTargets(val);
							}
							else if(line.startsWith("["))
							{
								break;
							}
						}
					}
				}
			}
			else
			{
				System.out.println("tessy.ini not found.");
			}
		}
		catch(Exception exc)
		{
			// A missing or unreadable INI file is only reported; initialisation continues with
			// nothing enabled.
			exc.printStackTrace();
		}
	}
	
	/**
	 * *********************************************************************
	 * Enables the compilers from a comma seperated string of names in the
	 * passed string.
	 * 
	 * @param val a comma seperated list of names
	 **********************************************************************
	 */
	private void enableCompiler(String val)
	{
		// Example: " a , b ," splits into " a " and " b ", which are trimmed before mapping. The
		// trailing empty piece is dropped by split(). Unknown names map to "" and are skipped.
		String[] compilers = val.split(",");
		for(int i = 0; i < compilers.length; i++)
		{
			String key = compilers[i].trim();
			key = mapCompiler(key);
			// Names that map to a declaration not present in any source are ignored as well.
			if(key.length() != 0)
			{
				DeclObject declaration = getCompilerDeclaration(key);
				if(declaration != null){
					declaration.setEnabled(true);
				}
			}
		}
	}
	
	/**
	 * *********************************************************************
	 * Enables the targets from a comma seperated string of names in the
	 * passed string.
	 * 
	 * @param val a comma seperated list of names
	 **********************************************************************
	 */
	private void enableTargets(String val)
	{
		String[] targets = val.split(",");
		for(int i = 0; i < targets.length; i++)
		{
			String key = targets[i].trim();
			key = mapTarget(key);
			if(key.length() != 0)
			{
				DeclObject declaration = getTargetDeclaration(key);
				if(declaration != null){
					declaration.setEnabled(true);
				}
			}
		}
	}
	
	/**
	 * *********************************************************************
	 * Maps an ini-file name to the global compiler name.
	 * 
	 * @param key the name from the ini-file.
	 * @return the global name for this compiler.
	 **********************************************************************
	 */
	private String mapCompiler(String key)
	{
		// Matching ignores case. Several INI spellings can map to the same global name. Anything
		// not listed returns an empty string.
		if(key.equalsIgnoreCase("ADS/Arm"))
		{
			return "ADS Arm";
		}
		else if(key.equalsIgnoreCase("Cosmic/HC08"))
		{
			return "Cosmic HCS08";
		}
		else if(key.equalsIgnoreCase("Cosmic/HC12"))
		{
			return "Cosmic HCS12";
		}
		else if(key.equalsIgnoreCase("Cosmic/ST7"))
		{
			return "Cosmic ST7";
		}
		else if(key.equalsIgnoreCase("Diab/PPC555"))
		{
			return "DiabData PPC5xx";
		}
		else if(key.equalsIgnoreCase("Fujitsu/FFMC16"))
		{
			return "Fujitsu FFMC16";
		}
		else if(key.equalsIgnoreCase("GNU/Arm"))
		{
			return "GNU Arm";
		}
		else if(key.equalsIgnoreCase("GreenHills/V850"))
		{
			return "Green Hills V850";
		}
		else if(key.equalsIgnoreCase("HighTec/Tricore"))
		{
			return "HighTec Tricore";
		}
		else if(key.equalsIgnoreCase("IAR/78000"))
		{
			return "IAR 78K0S (3.33A)";
		}
		else if(key.equalsIgnoreCase("IAR/78k"))
		{
			return "IAR 78K0 (4.20A)";
		}
		else if(key.equalsIgnoreCase("IAR/AVR"))
		{
			return "IAR AVR";
		}
		else if(key.equalsIgnoreCase("IAR/HC12"))
		{
			return "IAR HC12";
		}
		else if(key.equalsIgnoreCase("IAR/M16C"))
		{
			return "IAR M16C (1.36A)";
		}
		else if(key.equalsIgnoreCase("IAR/M16C V3.10.A"))
		{
			return "IAR M16C (3.10A)";
		}
		else if(key.equalsIgnoreCase("IAR/M32C"))
		{
			return "IAR M32C";
		}
		else if(key.equalsIgnoreCase("IAR/V850"))
		{
			return "IAR V850";
		}
		else if(key.equalsIgnoreCase("Keil/C166"))
		{
			return "Keil C166";
		}
		else if(key.equalsIgnoreCase("Keil/C51"))
		{
			return "Keil C51";
		}
		else if(key.equalsIgnoreCase("Keil/XC166"))
		{
			return "Keil XC166";
		}
		else if(key.equalsIgnoreCase("Metrowerks/HC08Hi"))
		{
			return "Metrowerks HCS08 Hi";
		}
		else if(key.equalsIgnoreCase("Metrowerks/HC08"))
		{
			return "Metrowerks HCS08";
		}
		else if(key.equalsIgnoreCase("Metrowerks/HC12"))
		{
			return "Metrowerks HCS12";
		}
		else if(key.equalsIgnoreCase("Microtec/68k"))
		{
			return "Microtek 68K";
		}
		else if(key.equalsIgnoreCase("NEC/V850"))
		{
			return "NEC V850";
		}
		else if(key.equalsIgnoreCase("National/CR16"))
		{
			return "National CR16";
		}
		else if(key.equalsIgnoreCase("Tasking/C166"))
		{
			return "TASKING C166";
		}
		else if(key.equalsIgnoreCase("Tasking/Tricore"))
		{
			return "TASKING Tricore";
		}
		else if(key.equalsIgnoreCase("Tasking/XC166"))
		{
			return "TASKING XC166";
		}
		else if(key.equalsIgnoreCase("TaskingVX/Tricore"))
		{
			return "TASKING Tricore VX";
		}
		else if(key.equalsIgnoreCase("TI/TMS320"))
		{
			return "TI TMS 320";
		}
		else if(key.equalsIgnoreCase("TI/TMS470"))
		{
			return "TI TMS 470";
		}
		else
		{
			return "";
		}
	}
	
	/**
	 * *********************************************************************
	 * Maps an ini-file name to the global target name.
	 * 
	 * @param key the name from the ini-file.
	 * @return the global name for this target.
	 **********************************************************************
	 */
	private String mapTarget(String key)
	{
		// Same rules as mapCompiler(): case is ignored, two INI names may share a target, and
		// unknown names give "".
		if(key.equalsIgnoreCase("CodeComposerStudio"))
		{
			return "TI Code Composer Studio";
		}
		else if(key.equalsIgnoreCase("CrossView"))
		{
			return "TASKING Crossview";
		}
		else if(key.equalsIgnoreCase("Fastview66"))
		{
			return "PLS Fastview66";
		}
		else if(key.equalsIgnoreCase("HiTOP"))
		{
			return "Hitex HiTOP";
		}
		else if(key.equalsIgnoreCase("HiTOP5"))
		{
			return "Hitex HiTOP5";
		}
		else if(key.equalsIgnoreCase("HighTec GNU Debugger"))
		{
			return "HighTec GNU Debugger";
		}
		else if(key.equalsIgnoreCase("IAR Embedded Workbench/C-SPY Emulator"))
		{
			return "IAR C-SPY Emulator";
		}
		else if(key.equalsIgnoreCase("IAR Embedded Workbench/C-SPY Simulator"))
		{
			return "IAR C-SPY Simulator";
		}
		else if(key.equalsIgnoreCase("MULTI2000"))
		{
			return "Green Hills MULTI 2000";
		}
		else if(key.equalsIgnoreCase("NEC-SM78K0"))
		{
			return "NEC SM78K";
		}
		else if(key.equalsIgnoreCase("NEC-SM78K0S"))
		{
			return "NEC SM78K";
		}
		else if(key.equalsIgnoreCase("NEC-SMV850"))
		{
			return "NEC SMV850";
		}
		else if(key.equalsIgnoreCase("PD30"))
		{
			return "Renesas PD30";
		}
		else if(key.equalsIgnoreCase("PD308"))
		{
			return "Renesas PD308";
		}
		else if(key.equalsIgnoreCase("Softune"))
		{
			return "Fujitsu Softune Workbench";
		}
		else if(key.equalsIgnoreCase("STVD7/Emu3"))
		{
			return "ST Microelectronics STVD7 Emulator";
		}
		else if(key.equalsIgnoreCase("STVD7/Sim"))
		{
			return "ST Microelectronics STVD7 Simulator";
		}
		else if(key.equalsIgnoreCase("SingleStep"))
		{
			return "WIND RIVER SingleStep";
		}
		else if(key.equalsIgnoreCase("TRACE32"))
		{
			return "LAUTERBACH TRACE32";
		}
		else if(key.equalsIgnoreCase("UDE"))
		{
			return "PLS UDE";
		}
		else if(key.equalsIgnoreCase("WinIDEA"))
		{
			return "iSYSTEMS winIDEA";
		}
		else if(key.equalsIgnoreCase("\u00b5Vision"))
		{
			return "Keil \u00b5Vision";
		}
		else
		{
			return "";
		}
	}
	
	/**
	 * Checks if a target is valid for a specific compiler.
	 * 
	 * @param compiler The compiler to check.
	 * @param target The target to check.
	 * @return true - if found an entry of a valid target for the compiler.
	 */
	public boolean isValidTarget(Compiler compiler, Target target)
	{
		return compiler.isValidTarget(target);
	}
	
	/**
	 * Tells if the configuration has a compiler/target configuration loaded.
	 * 
	 * @param sections is a Section.
	 * @return true - The configuration has compiler/target configuration loaded.
	 */
	public boolean hasDeclarations(Section sections)
	{
		// Sections without a stored file, such as ALL, give false here instead of throwing.
		if(fConfigurations.containsKey(sections))
		{
			return fConfigurations.get(sections).getDeclarations() != null;
		}
		return false;
	}
	
	/**
	 * Tells if the configuration has an environment configuration loaded.
	 * 
	 * @param sections is a Section.
	 * @return true - The configuration has environment configuration loaded.
	 */
	public boolean hasEnvironments(Section sections)
	{
		if(fConfigurations.containsKey(sections))
		{
			return fConfigurations.get(sections).getEnvironments() != null;
		}
		return false;
	}
	
	/**
	 * Returns the compiler/target configuration loaded.
	 * 
	 * @param sections is a Section.
	 * @return the compiler/target configuration loaded.
	 */
	public Declarations getDeclarations(Section sections)
	{
		// Unlike hasDeclarations(), this throws NullPointerException for a section with no stored
		// file, such as ALL. The same holds for the getters below.
		return fConfigurations.get(sections).getDeclarations();
	}
	
	/**
	 * Returns the environment configuration loaded.
	 * 
	 * @param sections is a Section.
	 * @return the environment configuration loaded.
	 */
	public Environments getEnvironments(Section sections)
	{
		return fConfigurations.get(sections).getEnvironments();
	}
	
	/**
	 * Returns the xml file name.
	 * 
	 * @param sections is a Section.
	 * @return the complet file path and name.
	 */
	public String getFilename(Section sections)
	{
		return fConfigurations.get(sections).getFilename();
	}
	
	/**
	 * Checks if the xml file be write .
	 * 
	 * @param sections is a Section.
	 * @return true if file can write.
	 */
	public boolean canWrite(Section sections)
	{
		return fConfigurations.get(sections).canWrite();
	}
	
	/**
	 * Set compiler/target configuration.
	 * 
	 * @param allDecls a Declarations configuration.
	 */
	void setDeclarations(Declarations allDecls)
	{
		// Becomes the last fallback of getDeclaration(); null turns that fallback off.
		fAllDeclarations = allDecls;
	}
	
	/**
	 * Save all configuration files.
	 */
	public void save()
	{
		// Writes in enum order; ALL has no entry and is skipped by the null check.
		for(final Section section : Section.values())
		{
			ConfigurationFile cf;
			if(null != (cf = fConfigurations.get(section)))
			{
				cf.write();
			}
		}
	}
}
