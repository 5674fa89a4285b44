package com.obbebex.ee.environment;

import com.obbebex.ee.gui.EEApplication;
import com.obbebex.ee.gui.EESplashScreen;
import com.obbebex.ee.property.NumberProperty;
import com.obbebex.ee.util.FileSystemUtils;
import com.obbebex.ee.util.INIWriter;
import com.obbebex.ee.util.Parser;
import com.obbebex.ee.util.Trace;
import com.obbebex.ee.util.XMLWriter;
import com.obbebex.tessy.library.Configurations;
import com.obbebex.tessy.library.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.Collator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

///
/// \brief Reads the configuration-XML file.
///
public class ConfigurationFile {
	/// The filename.
	private String fFilename;
	
	/// The section: FILE or SYSTEM
	private Configuration.Section fSection;
	
	/// The declarations.
	private Declarations fDeclarations;
	
	/// The environments.
	private Environments fEnvironments;
 
	/// True when file can be written.
	private boolean fCanWrite;

	/// True when file can be read.
	private boolean fCanRead;
	
	/// True when file exists.
	private boolean fExists;
	
	/// Constructor for a configuration without file.
	/// \param section Section of the configuration.
	ConfigurationFile(Configuration.Section section) {
		fFilename = null;
		fSection = section;
		fExists = false;
		fEnvironments = new Environments();
	}
	
	/// Constructor.
	/// \param filename File name.
	/// \param section Section of the file.
	ConfigurationFile(String filename, Configuration.Section section, boolean overwriteBuiltins) {
		EESplashScreen splash = EEApplication.getSplashScreen();
		
		if (splash != null) {
			splash.setCurrentTask("Loading " + filename + " ...");
		}

		File xmlFile = new File(filename); 
		
		fFilename = filename;
		fSection = section;
		fExists = xmlFile.exists();
		
		if (fExists) {
			// Canonical, upper-cased paths of followed links; a repeat means a link cycle, so the
			// loop fails instead of running forever.
			Set<String> parsed = new HashSet<String>();

			// Access rights are taken from the first file only and are not re-checked for link
			// targets.
			fCanWrite = FileUtilities.canWrite(fFilename);
			fCanRead = FileUtilities.canRead(fFilename);

			while (true) {
				if (!xmlFile.exists()) {
					throw new RuntimeException("File '" + xmlFile.getAbsolutePath() + "' doesn't exist!");
				}

				if (!fCanRead) {
					throw new RuntimeException("File '" + xmlFile.getAbsolutePath() + "' is not readable!");
				}

				// A root named link redirects to another file given by its target attribute; any
				// other root is the configuration itself.
				Node configurationNode = Parser.parseFile(fFilename);

				if (configurationNode.getNodeName().equals("link")) {
					String target = Parser.getStringValue(configurationNode, "target");

					xmlFile = new File(target);

					String canonicalPath;

					try {
						canonicalPath = new File(target).getCanonicalPath().toUpperCase();
					} catch (Exception e) {
						throw new RuntimeException(e);
					}

					if (parsed.contains(canonicalPath)) {
						throw new RuntimeException("Infinite loop in links started at '" + filename + "'!");
					}

					parsed.add(canonicalPath);

					// Later writes go to the resolved file, not to the link that was opened.
					fFilename = xmlFile.getAbsolutePath();
				} else {
					// Only the system section owns declarations; they must be registered before
					// environments are parsed so compilers can resolve their target declarations.
					if (fSection == Configuration.Section.SYSTEM) {
						fDeclarations = new Declarations(Parser.getChild(configurationNode, "declarations"), overwriteBuiltins);
						Configuration.getSharedInstance().setDeclarations(fDeclarations);
					}
					fEnvironments = new Environments(Parser.getChild(configurationNode, "environments"));
					fEnvironments.setEnabled(true);
					break;
				}
			}

			if (fSection == Configuration.Section.FILE) {
				// Based on the compiler selections, the required tree nodes are updated.
				enableDeclarations(fEnvironments.getCompiler());
			}
		} else {
			// File not exists.
			if (fSection == Configuration.Section.SYSTEM) {
				// A missing system file is fatal, while a missing file-section configuration
				// starts empty and gets its directory prepared for a later write.
				throw new RuntimeException("System Configuration File '" + xmlFile.getAbsolutePath() + "' not found.");
			} else {
				if (xmlFile.getParentFile() != null) {
					xmlFile.getParentFile().mkdirs();
				}
				fEnvironments = new Environments();
			}
		}
	}

	/// Sets the enabled flag of the linked properties (recursively).
	private void enableDeclarations(List<? extends EnvironmentObject> environments) {
		for(EnvironmentObject environment : environments) {
			// Enabling a newly used environment also enables its whole declaration chain and marks
			// the configuration modified so it gets saved.
			if (!environment.getEnabled()) {
				environment.setEnabled(true);
				DeclObject declObject = environment.getDeclaration();
				while(declObject != null) {
					declObject.setEnabled(true);
					if (declObject.getParent() instanceof DeclObject) {
						declObject = (DeclObject) declObject.getParent();
					} else {
						declObject = null;
					}
				}
				Configuration.getSharedInstance().setModified(true);
			}
			// Recurses compiler to targets to environments so every nested object gets the same
			// treatment.
			if (environment instanceof Compiler) {
				enableDeclarations(((Compiler) environment).getTargets());
			} else if (environment instanceof Target) {
				enableDeclarations(((Target) environment).getEnvironments());
			}
		}
	}
	
	/// Returns filename.
	String getFilename() {
		return fFilename;
	}

	/// Sets filename.
	void setFilename(String filename) {
		fFilename = filename;
	}

	/// Returns declarations.
	Declarations getDeclarations() {
		return fDeclarations;
	}

	/// Returns environments.
	Environments getEnvironments() {
		return fEnvironments;
	}
	
	/// True if File can be written.
	boolean canWrite() {
		return fCanWrite;
	}
	
	/// Writes the configuration to file.
	void write() {
		String filename = fFilename;
		boolean userFile = false;
		
		if (filename == null) {
			return;
		}

		// System changes go to the user copy when one already exists or the system file is
		// read-only.
		if (fSection == Configuration.Section.SYSTEM) {
			// Write into the user system configuration file if it exists or the system file isn't writable.
			if (Configurations.haveUserSystemConfiguration(false) || !fCanWrite) {
				userFile = true;
				filename = Configurations.getUserSystemConfigurationXMLPath(false);
			}
		} else { // fSection == FILE
			// create the configuration file if it doesn't exist yet
			
			File f = new File(filename);
			// An empty file is created first so the writability check below only applies to
			// existing files.
			if (!f.exists()) {
			    try {
					f.createNewFile();
			    } catch (Exception e) {
			    	System.out.println("EE: Failed to create configuration file '" + filename + "'; " + e.getMessage());
			    	return;
				}
			} else if (!FileUtilities.canWrite(filename)) {
				System.out.println("EE: Configuration file '" + filename + "' isn't writeable.");
				return;
			}
			
		}
		
		// create nodes for all top-levels
		
		XMLWriter.Node node = new XMLWriter.Node("configuration");

		if (fDeclarations != null) {
			node.addChild(fDeclarations.toXML());
		}

		if (fEnvironments != null) {
			node.addChild(fEnvironments.toXML());
		}

		// write to dom
		XMLWriter writer;
		
		try {
			writer = new XMLWriter(node);
			writer.write(filename);
		} catch (Exception e) {
			System.out.println("EE: Failed to write configuration file '" + filename + "'; " + e.getMessage());
		}

		// The user default copy is the baseline a later merge compares against, so it is made
		// once, next to the first user system write.
		if (userFile) {
			File defaultFile = Configurations.getDefaultConfigurationXMLFile(false);
			File userDefaultFile = Configurations.getUserDefaultConfigurationXMLFile(false);
			if (!userDefaultFile.exists()) {
				try {
					FileSystemUtils.copyFile(defaultFile, userDefaultFile);
				} catch (Exception e) {
					System.out.println("EE: Failed to copy configuration file '" + userDefaultFile.getAbsolutePath() + "'; " + e.getMessage());
				}		
			}
		}
		
		if (fSection == Configuration.Section.FILE) {
			writeINIFile();
		}
	}

	/// Writes the INI file.
	void writeINIFile() {
		if (fSection == Configuration.Section.FILE) {
			String linkFile = fFilename;
			
			if (linkFile == null) {
				return;
			}

			String iniName = Configurations.getIniFile(linkFile);
			File iniFile = new File(iniName == null ? "" : iniName);

			// If the registered INI file cannot be written, a new uniquely named one, using the
			// current time in hex, is registered for this configuration.
			if (!iniFile.canWrite()) {
				// Fall back to a new ini file next to the user configuration ini file.
				iniName = new File(Configurations.getUserConfigurationINIFile().getParent() +
						           "/configuration_" +
						           NumberProperty.toHexString(System.currentTimeMillis()) + ".ini").getAbsolutePath();
				Configurations.setIniFile(linkFile, iniName);
			}
			
			INIWriter.writes(iniName);
		}
	}

	/**
	 * Maps each element's node path to the element; used only by the merge constructor below.
	 */
	private Map<String, Element> fNodeMap = new HashMap<String, Element>();
	private Element fRoot;
	
	/// Constructor for merging user and system configuration file
	/// 
	/// \param filename File name of the configuration file to read.
	ConfigurationFile(String filename) {
		fFilename = filename;
		
		try {
			// Parse failures are printed and leave the map empty, so later merges and saves work
			// on nothing.
			fRoot = (Element) Parser.parseFile(filename);
			traverseTree(fRoot);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/// Returns node element
	///
	/// \param nodePath Path of the node whose element is returned.
	Element getElement(String nodePath) {
		return fNodeMap.get(nodePath);
	}
	
	/// \brief Merges the user system configuration file into the system configuration file.
	///
	/// Only valuable entries from the user system configuration file are read into the system configuration.
	/// This is determined by comparing the repective entries in the user system and user default configuration file.
	/// If a property value in the user system configuration file differs from that in the user default
	/// configuration file its value is copied to the system configuration file.
	/// If a node in the user system configuration file is enabled, it is copied to the system configuration file.
	///
	/// \param targetSystemConfigFile system configuration file to write to.
	/// \param systemConfigFile system configuration file.
	/// \param userSystemConfigFile user system configuration file.
	/// \param userDefaultConfigFile user default configuration file.
	
	public static boolean systemMerge(
			final File targetSystemConfigFile,
			final File systemConfigFile,
			final File userSystemConfigFile, final File userDefaultConfigFile) {
		
		boolean systemConfigUpdated = false;
		
		if (userSystemConfigFile.exists() && userDefaultConfigFile.exists()) {
			
			ConfigurationFile cfUserSystem = new ConfigurationFile(userSystemConfigFile.getAbsolutePath());
			ConfigurationFile cfUserDefault = new ConfigurationFile(userDefaultConfigFile.getAbsolutePath());
			ConfigurationFile cfTargetSystem = new ConfigurationFile(systemConfigFile.getAbsolutePath());
		
			// Compare first removes unchanged entries from the user system map so merge copies
			// only the user's real edits.
			cfUserSystem.compare(cfUserDefault);
			cfTargetSystem.merge(cfUserSystem);
			cfTargetSystem.save(targetSystemConfigFile.getAbsolutePath());			
		
			systemConfigUpdated = true;
		}
		return systemConfigUpdated;
	}
	
	/// \brief Merges the user system configuration file into the system target configuration file.
	///
	/// Only valuable entries from the user system configuration file are read into the system configuration.
	/// This is determined by comparing the repective entries in the user system and user default configuration file.
	/// If a property value in the user system configuration file differs from that in the user default
	/// configuration file its value is copied to the system configuration file.
	/// If a node in the user system configuration file is enabled, it is copied to the system configuration file.
	///
	public static boolean systemMerge() { 
		boolean systemConfigUpdated = false;

		if (Configurations.versionChanged()) {
			File targetSystemConfigFile = Configurations.getSystemConfigurationXMLFile(false, true);
			File systemConfigFile = Configurations.getDefaultConfigurationXMLFile(false);
			File userSystemConfigFile = Configurations.getSystemConfigurationXMLFile(true, true);
			File userDefaultConfigFile = Configurations.getDefaultConfigurationXMLFile(true);
		
			systemConfigUpdated = systemMerge(targetSystemConfigFile, systemConfigFile, userSystemConfigFile, userDefaultConfigFile);
		
			// delete the old default configuration file
			try {
				// The old baseline is removed so the merge does not run again against it.
				userDefaultConfigFile.delete();
			} catch (SecurityException e) {
				// ignored
			}
		}
		return systemConfigUpdated;
	}
	
	/// \brief Initializes the system configuration file.
	///
	/// If the target system configuration file does not yet exist it is created by copying the
	/// default configuration file.
	/// 
	/// If an update or upgrade from an existing older version has occurred these changes are merged
	/// into the target system configuration file.
	///
	public static boolean systemInitialize(boolean suppressAutoMerge) {
		boolean systemConfigUpdated = suppressAutoMerge;

		File systemConfigFile = Configurations.getSystemConfigurationXMLFile(false, true);
		File targetConfigFile = Configurations.getDefaultConfigurationXMLFile(false);
		
		// Versions starting with 2.3. skip the automatic merge.
		if (!suppressAutoMerge && !Configurations.getVersion(true).startsWith("2.3.")) {
			if (systemMerge()) {
				return true;
			}
		}

		if (!systemConfigFile.exists()) {
			try {
				FileSystemUtils.copyFile(targetConfigFile, systemConfigFile);
			} catch (IOException e) {
				System.out.println("ee: Failed to copy System Configuration File; " + e.getMessage());
				return systemConfigUpdated;
			}
			// A freshly copied system file is given a second chance to take over the user's
			// changes.
			if (!suppressAutoMerge) {
				if (systemMerge()) {
					systemConfigUpdated = true;
				}
			}
		}

		return systemConfigUpdated;
	}
	
	/// \brief Merges the modified entries of the user system configuration file into the system configuration
	/// and saves the result as user system configuration file.
	public static boolean userMerge(boolean readonly) {
		boolean userFileUpdated = false;
		
		if (Configurations.versionChanged()) {	
			File systemDefaultFile = Configurations.getDefaultConfigurationXMLFile(false);
			File userSystemFile = Configurations.getUserSystemConfigurationXMLFile(readonly);
			File userDefaultFile = Configurations.getUserDefaultConfigurationXMLFile(false);
			File systemFile = Configurations.getSystemConfigurationXMLFile(false, true);
			File userDefaultSourceFile = Configurations.getUserDefaultConfigurationXMLFile(readonly);
					
			// merge modified user system entries into the system configuration
			if (userSystemFile.exists() && userDefaultSourceFile.exists()) {
				ConfigurationFile cfUserSystem = new ConfigurationFile(userSystemFile.getAbsolutePath());
				ConfigurationFile cfUserDefault = new ConfigurationFile(userDefaultSourceFile.getAbsolutePath());
				ConfigurationFile cfSystem = new ConfigurationFile(systemFile.getAbsolutePath());
			
				cfUserSystem.compare(cfUserDefault);
				cfSystem.merge(cfUserSystem);
				cfSystem.save(Configurations.getUserSystemConfigurationXMLPath(false));
				
				// The user default copy is created only after the merge, from the current system
				// default.
				if (!userDefaultFile.exists()) {
					try {
						FileSystemUtils.copyFile(systemDefaultFile, userDefaultFile);
					} catch (IOException e) {
						System.out.println("ee: Failed to copy '" + systemDefaultFile.getAbsolutePath() + "'; " + e.getMessage());
						return userFileUpdated;
					}
				}
				userFileUpdated = true;
			}
		}
		return userFileUpdated;
	}
	
	/// \brief Initializes the user configuration file.
	///
	/// If the user configuration file does not yet exist it is copied from the alternate
	/// user configuration file or created empty; afterwards the user system configuration is merged.
	///
	public static boolean userInitialize() {	
		boolean userFileUpdated = false;
		
		File userConfigFile = Configurations.getUserConfigurationXMLFile(false);

		// A first run takes the alternate user file as template, otherwise writes a minimal
		// configuration with an empty environments list.
		if (!userConfigFile.exists()) {
			// Use the alternate user configuration file as template if present.

			File allUsersConfigFile = Configurations.getUserConfigurationXMLFile(true);
			
			if (allUsersConfigFile.exists()) {
				try {
					FileSystemUtils.copyFile(allUsersConfigFile, userConfigFile);
				} catch (IOException e) {
					System.out.println("ee: Failed to copy '" + allUsersConfigFile.getAbsolutePath () + "'; " + e.getMessage());
					return userFileUpdated;
				}
			} else {
				try {
					userConfigFile.createNewFile();
				} catch (Exception e) {
					System.out.println("ee: Failed to create '" + userConfigFile.getAbsolutePath() + "'; " + e.getMessage());
					return userFileUpdated;				
				}

				PrintStream sout;
				try {
					sout = new PrintStream(userConfigFile);
				} catch (Exception e) {
					System.out.println("ee: Failed to open '" + userConfigFile.getAbsolutePath() + "'; " + e.getMessage());
					return userFileUpdated;
				}

				sout.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
				sout.println("<configuration>");
				sout.println("<environments/>");
				sout.println("</configuration>");
				sout.close();
				
			}
			// update user system configuration
			userFileUpdated = userMerge(true);
		}

		return userFileUpdated;
	}
	
	/// \brief Dumps nodemap
	///
	public void dump() {
		TreeSet<String> keys = new TreeSet<String>(Collator.getInstance());
		keys.addAll(fNodeMap.keySet());
		
		for(String key : keys) {
			Element element = fNodeMap.get(key);
			String modified = Parser.getStringValue(element, "modified");

			System.out.println(key + (modified == null ? "" : " *modified*"));
		}
	}
	
	/// \brief Merges modified elements into target configuration file
	///
	public void merge(ConfigurationFile cfg) {
		// Keys are sorted so parents are handled before their children.
		TreeSet<String> keys = new TreeSet<String>(Collator.getInstance());
		keys.addAll(cfg.fNodeMap.keySet());
		
		for(String key : keys) {
			Element modElement = cfg.fNodeMap.get(key);
			Element targetElement = fNodeMap.get(key);
			
			Trace.println(64, "\nKey <" + key + ">");
			
			if (targetElement != null) {
				String isNew = targetElement.getAttribute("new");
				
				// Elements added earlier in this merge carry a new flag and are left as copied.
				if ((isNew != null) && (isNew.length() != 0)) {
					Trace.println(64, "Skipped new element <" + Parser.getNodePath(targetElement) + ">");
					
					continue;
				}
				
				if (targetElement.getNodeName().equals("property")) {
					Trace.println(64, "Updated <" + Parser.getNodePath(targetElement) + ">");

					targetElement.setAttribute("value", modElement.getAttribute("value"));
				} else {
					Trace.println(64, "Enabled <" + Parser.getNodePath(targetElement) + ">");
				
					// For non-property elements, removing the enabled attribute is what enables
					// them.
					targetElement.removeAttribute("enabled");
				}
			} else {
				// Walks up the source tree until an ancestor path exists here, then copies the
				// subtree from the child below it; stops when the path becomes empty.
				while(true) {
					Element parentElem = getParent(modElement);
					String parentKey = Parser.getNodePath(parentElem);
					Element ancestorElem;

					if (null != (ancestorElem = fNodeMap.get(parentKey))) {
						Trace.println(64, "Add subtree to <" + Parser.getNodePath(ancestorElem) + ">");

						Element copiedNode = copyNode(modElement);
						ancestorElem.appendChild(copiedNode);
						// The copy is mapped so later keys in the same merge find it and skip it
						// as new.
						traverseTree(copiedNode);
						
						break;
					}
					
					modElement = parentElem;

					if (parentKey.length() <= 0) {
						break;
					}
				}
			}
		}
	}
	
	/// Compares this file with other one
	public void compare(String filename) {
		ConfigurationFile cf = new ConfigurationFile(filename);
		compare(cf);	
	}
		
	/// \brief Compares configuration file with other one
	///
	/// If an element in the other configuration file differs
	/// its modified attribute in this file is set, otherwise
	/// the element is removed from the node map.
	///
	/// \param cf Other configuration file 
	public void compare(ConfigurationFile cf) {
		// Elements missing from this file stay in the map, so merge later treats them as
		// additions.
		Set<Map.Entry<String, Element>> entries = cf.fNodeMap.entrySet();
	
		for(Map.Entry<String, Element> entry : entries) {
			String key = entry.getKey();
			Element otherElement = entry.getValue(); 	
			Element element;
			
			if ((element = fNodeMap.get(key)) != null) {
				if (element.getNodeName().equals("property")) {
					compareProperty(otherElement, element);
				} else {
					compareAttribute("enabled", otherElement, element);
				}
			}
		}
	}
	
	/// \brief Save configuration file.
	public void save() {
		saveImpl(fFilename);
	}

	/// \brief Save configuration file.
	///
	/// This function is used to create the user default configuration file
	public void save(String filename) {
		saveImpl(filename);
	}

	private void saveImpl(String filename) {
		try {
			XMLWriter.Node node = new XMLWriter.Node(fRoot);
			XMLWriter writer = new XMLWriter(node);
		
			writer.write(filename);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void compareAttribute(String attribute, Element otherElement, Element element) {
		String otherAttrVal = Parser.getStringValue(otherElement, attribute);
		String attrVal = Parser.getStringValue(element, attribute);
		boolean modified = false;
	
		// A value absent from the other file counts as unchanged; one present only there, or
		// different, counts as modified.
		if (otherAttrVal != null) {
			if (attrVal != null) {
				if (!attrVal.equals(otherAttrVal)) {
					modified = true;
				}
			} else {
				modified = true;
			}
		}
		
		if (modified) {
			element.setAttribute("modified", "true");
		} else {
			String path = Parser.getNodePath(element);
			fNodeMap.remove(path);
		}
		
	}
	
	//
	// Marks the property modified if its value differs from the other one's.
	//
	private void compareProperty(Element otherElement, Element element) {
		String otherDefaultVal = Parser.getStringValue(otherElement, "value");
		String defaultVal = Parser.getStringValue(element, "value");
		
		// A property here without a value attribute fails on this call.
		if (!defaultVal.equals(otherDefaultVal)) {
			element.setAttribute("modified", "true");
		} else {
			String path = Parser.getNodePath(element);
			fNodeMap.remove(path);
		}
	}
	
	/// \brief Fills the map with nodes.
	private void traverseTree(Element root) {
		String key = Parser.getNodePath(root);
		List<Element> nodeList = Parser.getElements(root);

		fNodeMap.put(key, root);
		if (nodeList != null) {
			for(Element node : nodeList) {
				traverseTree(node);
			}
		}
	}

	private Element getParent(Node node) {
		Node parent = node.getParentNode();
		if (parent instanceof Element) {
			return (Element) parent;
		} else {
			return null;
		}
	}
	
	private Element copyNode(Node otherNode) {
		Element element = fRoot.getOwnerDocument().createElement(otherNode.getNodeName());
		List<Element> childs = Parser.getElements(otherNode);
		List<Attr> attributes = Parser.getAttributes(otherNode);
		
		// Marks copies so merge skips them; the original attributes are applied afterwards and
		// could override this flag.
		element.setAttribute("new", "true");
		for(Attr attr : attributes) {
			element.setAttribute(attr.getName(), attr.getValue());
		}
		for(Element e : childs) {
			element.appendChild(copyNode(e));
		}
		
		return element;
	}
}
