/*
 * Resolves where configuration XML and INI files live for the current and the prior version, and
 * reads version strings and INI values through native calls into jtessy. setup fills every path
 * and version field lazily on first use from native lookups of the per-user, all-users and system
 * directories; each path and version getter calls it, directly or through the File getter its Path
 * variant wraps. File objects are built whether or not the files exist, and only
 * haveUserSystemConfiguration, also used when choosing the system configuration, checks the disk.
 */
package com.obbebex.tessy.library;

import java.io.File;

public class Configurations {

	/**
	 * Version strings from getVersionImpl for the current installation and, in the next field, the
	 * prior one; both are set by setup together with the paths.
	 */
	private static String fVersion;

	private static String fPriorVersion;

	/**
	 * Per-user files live under the user application-data config directory; each Prior field
	 * points to the same file name in the prior version's directory.
	 */
	private static File fUserConfigurationXML;

	private static File fUserSystemConfigurationXML;

	private static File fUserSystemDefaultConfigurationXML;

	private static File fUserConfigurationINI;

	private static File fAllUsersConfigurationXML;

	private static File fAllUsersConfigurationINI;

	private static File fNetworkConfigurationXML;

	private static File fSystemConfigurationXML;

	private static File fSystemDefaultConfigurationXML;

	private static File fSystemConfigurationINI;

	private static File fPriorUserConfigurationXML;

	private static File fPriorUserSystemConfigurationXML;

	private static File fPriorUserSystemDefaultConfigurationXML;

	private static File fPriorAllUsersConfigurationXML;

	private static File fPriorSystemConfigurationXML;

	private static File fPriorSystemDefaultConfigurationXML;

	static {
		System.loadLibrary("jtessy");
	}

	/**
	 * fUserConfigurationXML serves as the done marker: once it is non-null, later calls return at
	 * once and all paths stay fixed for the life of the class.
	 */
	private static void setup() {
		if (fUserConfigurationXML == null) {
			// Paths are joined with forward slashes, which Java accepts on every platform.
			String userDirectory = getAPPDATA(false) + "/config";
			String allUsersrDirectory = getALLUSERAPPDATA(false) + "/config";
			// The system directory is used as returned by getConfigPath, without the /config
			// suffix that the user and all-users directories get.
			String systemDirectory = getConfigPath(false);
			String priorUserDirectory = getAPPDATA(true) + "/config";
			String priorAllUsersrDirectory = getALLUSERAPPDATA(true) + "/config";
			String priorSystemDirectory = getConfigPath(true);

			// Example: if getAPPDATA(false) returns D, this file is D/config/configuration.xml.
			fUserConfigurationXML = new File(userDirectory + "/configuration.xml");
			fUserConfigurationINI = new File(userDirectory + "/configuration.ini");
			fUserSystemConfigurationXML = new File(userDirectory + "/configuration.system.xml");
			fUserSystemDefaultConfigurationXML = new File(userDirectory + "/configuration.default.xml");
			
			fPriorUserConfigurationXML = new File(priorUserDirectory + "/configuration.xml");
			fPriorUserSystemConfigurationXML = new File(priorUserDirectory + "/configuration.system.xml");
			fPriorUserSystemDefaultConfigurationXML = new File(priorUserDirectory + "/configuration.default.xml");

			fAllUsersConfigurationXML = new File(allUsersrDirectory+ "/configuration.xml");
			fAllUsersConfigurationINI = new File(allUsersrDirectory + "/configuration.ini");
			fPriorAllUsersConfigurationXML = new File(priorAllUsersrDirectory + "/configuration.xml");
			
			fNetworkConfigurationXML = new File(systemDirectory + "/network_configuration.xml");
			fSystemConfigurationXML = new File(systemDirectory + "/configuration.xml");
			fSystemDefaultConfigurationXML = new File(systemDirectory + "/configuration.default.xml");
			fSystemConfigurationINI = new File(systemDirectory + "/configuration.ini");

			fPriorSystemConfigurationXML = new File(priorSystemDirectory + "/configuration.xml");
			// The prior default file is named configuration.default.old.xml, while the current
			// default is configuration.default.xml.
			fPriorSystemDefaultConfigurationXML = new File(priorSystemDirectory + "/configuration.default.old.xml");

			// Versions are read in the same one-time setup, so getVersion and versionChanged keep
			// returning these values even if the installation changes later.
			fPriorVersion = getVersionImpl(true);
			fVersion = getVersionImpl(false);
		}
	}


	/**
	 * Each Path method returns the absolute path of the File from the matching getter, so a
	 * relative directory from the native lookup is resolved against the working directory.
	 */
	public static String getUserConfigurationXMLPath(boolean aUsePriorVersion) {
		return getUserConfigurationXMLFile(aUsePriorVersion).getAbsolutePath();
	}

	public static File getUserConfigurationXMLFile(boolean aUsePriorVersion) {
		setup();
		if (aUsePriorVersion) {
			return fPriorUserConfigurationXML;
		} else {
			return fUserConfigurationXML;
		}
	}
	
	public static String getUserConfigurationINIPath() {
		return getUserConfigurationINIFile().getAbsolutePath();
	}

	public static File getUserConfigurationINIFile() {
		setup();
		return fUserConfigurationINI;
	}

	public static String getAllUsersConfigurationXMLPath(boolean aUsePriorVersion) {
		return getAllUsersConfigurationXMLFile(aUsePriorVersion).getAbsolutePath();
	}

	public static File getAllUsersConfigurationXMLFile(boolean aUsePriorVersion) {
		setup();
		if (aUsePriorVersion) {
			return fPriorAllUsersConfigurationXML;
		} else {
			return fAllUsersConfigurationXML;
		}
	}
	
	public static String getAllUsersConfigurationINIPath() {
		return getAllUsersConfigurationINIFile().getAbsolutePath();
	}

	public static File getAllUsersConfigurationINIFile() {
		setup();
		return fAllUsersConfigurationINI;
	}

	public static String getNetworkConfigurationXMLPath() {
		return getNetworkConfigurationXMLFile().getAbsolutePath();
	}

	public static File getNetworkConfigurationXMLFile() {
		setup();
		return fNetworkConfigurationXML;
	}

	public static String getSystemConfigurationXMLPath(boolean aUsePriorVersion, boolean aIgnoreUserSystem) {
		return getSystemConfigurationXMLFile(aUsePriorVersion, aIgnoreUserSystem).getAbsolutePath();
	}

	public static File getDefaultConfigurationXMLFile(boolean aUsePriorVersion) {
		setup();
		if (aUsePriorVersion) {
			return fPriorSystemDefaultConfigurationXML;
		} else {
			return fSystemDefaultConfigurationXML;
		}
	}

	public static String getDefaultConfigurationXMLPath(boolean aUsePriorVersion) {
		return getDefaultConfigurationXMLFile(aUsePriorVersion).getAbsolutePath();
	}

	/**
	 * Returns the user's configuration.system.xml when it exists and aIgnoreUserSystem is false,
	 * otherwise configuration.xml in the system directory; aUsePriorVersion makes the same choice
	 * among the prior-version files. Example: current version, user file present and ignore false
	 * gives the user system file; ignore true gives the system file.
	 */
	public static File getSystemConfigurationXMLFile(boolean aUsePriorVersion, boolean aIgnoreUserSystem) {
		setup();
		if (aUsePriorVersion) {
			if (aIgnoreUserSystem || !haveUserSystemConfiguration(aUsePriorVersion)) {
				return fPriorSystemConfigurationXML;
			} else {
				return fPriorUserSystemConfigurationXML;
			}
		} else {
			if (aIgnoreUserSystem || !haveUserSystemConfiguration(aUsePriorVersion)) {
				return fSystemConfigurationXML;
			} else {
				return fUserSystemConfigurationXML;
			}
		}
	}

	public static String getUserSystemConfigurationXMLPath(boolean aUsePriorVersion) {
		return getUserSystemConfigurationXMLFile(aUsePriorVersion).getAbsolutePath();
	}

	public static File getUserSystemConfigurationXMLFile(boolean aUsePriorVersion) {
		setup();
		if (aUsePriorVersion) {
			return fPriorUserSystemConfigurationXML;
		} else {
			return fUserSystemConfigurationXML;
		}
	}

	public static String getUserDefaultConfigurationXMLPath(boolean aUsePriorVersion) {
		return getUserDefaultConfigurationXMLFile(aUsePriorVersion).getAbsolutePath();
	}

	public static File getUserDefaultConfigurationXMLFile(boolean aUsePriorVersion) {
		setup();
		if (aUsePriorVersion) {
			return fPriorUserSystemDefaultConfigurationXML;
		} else {
			return fUserSystemDefaultConfigurationXML;
		}
	}

	/**
	 * Checks the disk on every call, so the answer can change while the stored paths stay fixed.
	 */
	public static boolean haveUserSystemConfiguration(boolean aUsePriorVersion) {
		setup();
		if (aUsePriorVersion) {
			return fPriorUserSystemConfigurationXML.exists();
		} else {
			return fUserSystemConfigurationXML.exists();
		}
	}


	public static String getSystemConfigurationINIPath(boolean aUsePriorVersion) {
		return getSystemConfigurationINIFile(aUsePriorVersion).getAbsolutePath();
	}

	public static File getSystemConfigurationINIFile(boolean aUsePriorVersion) {
		setup();
		return fSystemConfigurationINI;
	}


	public static String getVersion(boolean aUsePriorVersion) {
		setup();
		if (aUsePriorVersion) {
			return fPriorVersion;
		} else {
			return fVersion;
		}
	}
	
	/**
	 * Compares current and prior versions null-safely: two nulls count as unchanged, a null
	 * against a non-null counts as changed. Example: "2" against "1" gives true, "2" against "2"
	 * gives false.
	 */
	public static boolean versionChanged() {
		String version = getVersion(false);
		String priorVersion = getVersion(true);
		if (version == null ? priorVersion != null : !version.equals(priorVersion)) {
			return true;
		}
		return false;
	}

	/**
	 * INI access goes straight to native code and does not call setup, so it triggers no path or
	 * version lookups.
	 */
	public static String getIniFile(String section) {
		return getIniFileImpl(section);
	}

	public static void setIniFile(String section, String value) {
		setIniFileImpl(section, value);
	}

	private native static String getIniFileImpl(String section);

	private native static void setIniFileImpl(String section, String value);

	private native static String getVersionImpl(boolean usePrior);

	private native static String getAPPDATA(boolean usePrior);

	private native static String getALLUSERAPPDATA(boolean usePrior);

	private native static String getConfigPath(boolean usePrior);
}
