/*
 * Resolves where configuration files live and which version strings apply, for both the current
 * and the prior data, using directories supplied by the native jtessy library. Each file, path and
 * version accessor first calls setup. On its first call, setup asks the native side for the
 * per-user, all-users and configuration directories, builds every File object from them and caches
 * both version strings. Later calls return the cached objects, so paths reflect the native values
 * at first use. Path getters return the absolute form of their File counterparts, and the INI
 * accessors forward directly to native code.
 */
package com.obbebex.tessy.library;

import java.io.File;

public class Configurations 
{
   /**
    * Loading the native library in the static initializer makes the native methods below available
    * before any of them can be called.
    */
   static
   {
      System.loadLibrary("jtessy");
   }

   /**
    * Both versions are cached by setup, and versionChanged tolerates null in either.
    */
   private static String fVersion;
   private static String fPriorVersion;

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

   /**
    * The prior fields mirror the current ones but are built from the directories the native side
    * reports for the prior data.
    */
   private static File fPriorUserConfigurationXML;
   private static File fPriorUserSystemConfigurationXML;
   private static File fPriorUserSystemDefaultConfigurationXML;
   private static File fPriorAllUsersConfigurationXML;
   private static File fPriorSystemConfigurationXML;
   private static File fPriorSystemDefaultConfigurationXML;

   // -------------------------------------------------------------------------

   private static void setup()
   {
      // fUserConfigurationXML serves as the initialized flag; it is assigned first inside this
      // block, and the rest of the block fills in every remaining field.
      if(null == fUserConfigurationXML)
      {
         // Per-user and all-users files sit in a config subfolder of the native application data
         // directories, while CONFIGPATH files sit directly in the returned directory. All parts
         // are joined with backslashes.
         String APPDATA = getAPPDATA(false) + "\\config";
         String ALLUSERSAPPDATA = getALLUSERAPPDATA(false) + "\\config";
         String CONFIGPATH = getConfigPath(false);
         String PRIORAPPDATA = getAPPDATA(true) + "\\config";
         String PRIORALLUSERSAPPDATA = getALLUSERAPPDATA(true) + "\\config";
         String PRIORCONFIGPATH = getConfigPath(true);

         fUserConfigurationXML = new File(APPDATA + "\\configuration.xml");
         fUserConfigurationINI = new File(APPDATA + "\\configuration.ini");
         fUserSystemConfigurationXML = new File(APPDATA + "\\configuration.system.xml");
         fUserSystemDefaultConfigurationXML = new File(APPDATA + "\\configuration.default.xml");
         fPriorUserConfigurationXML = new File( PRIORAPPDATA + "\\configuration.xml");
         fPriorUserSystemConfigurationXML = new File( PRIORAPPDATA + "\\configuration.system.xml");
         fPriorUserSystemDefaultConfigurationXML = new File( PRIORAPPDATA + "\\configuration.default.xml");

         fAllUsersConfigurationXML = new File(ALLUSERSAPPDATA + "\\configuration.xml");
         fAllUsersConfigurationINI = new File(ALLUSERSAPPDATA + "\\configuration.ini");
         fPriorAllUsersConfigurationXML = new File(PRIORALLUSERSAPPDATA + "\\configuration.xml");

         fNetworkConfigurationXML = new File(CONFIGPATH + "\\network_configuration.xml");
         fSystemConfigurationXML = new File(CONFIGPATH + "\\configuration.xml");
         fSystemDefaultConfigurationXML = new File(CONFIGPATH + "\\configuration.default.xml");
         fSystemConfigurationINI = new File(CONFIGPATH + "\\configuration.ini");
         fPriorSystemConfigurationXML = new File(PRIORCONFIGPATH + "\\configuration.xml");
         fPriorSystemDefaultConfigurationXML = new File(PRIORCONFIGPATH + "\\configuration.default.old.xml");
         // Versions are read only here, so getVersion and versionChanged always see these cached
         // values.
         fPriorVersion = getVersionImpl(true);
         fVersion = getVersionImpl(false);
      }
   }

   /**
    * Returns the absolute form of the File chosen by getUserConfigurationXMLFile.
    */
   public static String getUserConfigurationXMLPath(boolean useOldData)
   {
      return getUserConfigurationXMLFile(useOldData).getAbsolutePath();
   }

   /**
    * useOldData true selects the file under the prior application data directory.
    */
   public static File getUserConfigurationXMLFile(boolean useOldData)
   {
      setup();
      if(useOldData == true )
         return fPriorUserConfigurationXML;
      return fUserConfigurationXML;
   }

   public static String getUserConfigurationINIPath()
   {
      return getUserConfigurationINIFile().getAbsolutePath();
   }

   public static File getUserConfigurationINIFile()
   {
      setup();
      return fUserConfigurationINI;
   }

   public static String getAllUsersConfigurationXMLPath(boolean useOldData)
   {
      return getAllUsersConfigurationXMLFile(useOldData).getAbsolutePath();
   }

   public static File getAllUsersConfigurationXMLFile(boolean useOldData)
   {
      setup();
      if(useOldData == true )
         return fPriorAllUsersConfigurationXML;
      return fAllUsersConfigurationXML;
   }

   public static String getAllUsersConfigurationINIPath()
   {
      return getAllUsersConfigurationINIFile().getAbsolutePath();
   }

   public static File getAllUsersConfigurationINIFile()
   {
      setup();
      return fAllUsersConfigurationINI;
   }

   public static String getNetworkConfigurationXMLPath()
   {
      return getNetworkConfigurationXMLFile().getAbsolutePath();
   }

   public static File getNetworkConfigurationXMLFile()
   {
      setup();
      return fNetworkConfigurationXML;
   }

   public static String getSystemConfigurationXMLPath(boolean useOldData, boolean ignoreUserSystem)
   {
      return getSystemConfigurationXMLFile(useOldData, ignoreUserSystem).getAbsolutePath();
   }

   public static File getDefaultConfigurationXMLFile(boolean prior)
   {
      setup();
      if(prior == true)
         return fPriorSystemDefaultConfigurationXML;
      return fSystemDefaultConfigurationXML;
   }

   public static String getDefaultConfigurationXMLPath(boolean prior)
   {
      return getDefaultConfigurationXMLFile(prior).getAbsolutePath();
   }

   /**
    * Chooses between the per-user system file and the shared one for the same data generation. For
    * example, with both flags false, the per-user configuration.system.xml is returned only if it
    * currently exists on disk. Otherwise, or whenever ignoreUserSystem is true, CONFIGPATH's
    * configuration.xml is returned. The same rule picks between the prior files when useOldData is
    * true.
    */
   public static File getSystemConfigurationXMLFile(boolean useOldData, boolean ignoreUserSystem)
   {
      setup();
      if( useOldData == true )
      {
         // only use prior user configuration if we prefer it, and if user configuration .xml is available
         if( ignoreUserSystem == false && haveUserSystemConfiguration(useOldData) == true)
            return fPriorUserSystemConfigurationXML;
         return fPriorSystemConfigurationXML;
      }
      // only use user configuration if we prefer it, and if user configuration .xml is available
      if( ignoreUserSystem == false &&  haveUserSystemConfiguration(useOldData) == true)
         return fUserSystemConfigurationXML;
      return fSystemConfigurationXML;
   }

   public static String getUserSystemConfigurationXMLPath(boolean useOldData)
   {
      return getUserSystemConfigurationXMLFile(useOldData).getAbsolutePath();
   }

   public static File getUserSystemConfigurationXMLFile(boolean prior)
   {
      setup();
      if(prior == true )
         return fPriorUserSystemConfigurationXML;
      return fUserSystemConfigurationXML;
   }

   public static String getUserDefaultConfigurationXMLPath(boolean prior)
   {
      return getUserDefaultConfigurationXMLFile(prior).getAbsolutePath();
   }

   public static File getUserDefaultConfigurationXMLFile(boolean prior)
   {
      setup();
      if(prior == true )
         return fPriorUserSystemDefaultConfigurationXML;
      return fUserSystemDefaultConfigurationXML;
   }

   /**
    * Checks the disk on every call instead of caching, so the answer follows files created or
    * deleted after setup.
    */
   public static boolean haveUserSystemConfiguration(boolean useOldData)
   {
      setup();
      if(useOldData == true )
         return fPriorUserSystemConfigurationXML.exists();
      return fUserSystemConfigurationXML.exists();
   }

   public static String getSystemConfigurationINIPath(boolean prior)
   {
      return getSystemConfigurationINIFile(prior).getAbsolutePath();
   }

   public static File getSystemConfigurationINIFile(boolean prior)
   {
      setup();
        return fSystemConfigurationINI;
   }

   public static String getVersion(boolean prior)
   {
      setup();
      if( prior == true )
         return fPriorVersion;
      return fVersion;
   }

   public static boolean versionChanged()
   {
      String version = getVersion(false);
      String priorVersion = getVersion(true);
      // The comparison is null-safe. Two nulls count as unchanged and a single null counts as
      // changed; otherwise equals decides, so current 5.1 against prior 5.0 returns true.
      if(version == null ? priorVersion != null : !version.equals(priorVersion))
         return true;
      return false;
   }

   /**
    * Passes straight to native code without calling setup, so it does not depend on the cached
    * paths.
    */
   public static String getIniFile(String suffix)
   {
      return getIniFileImpl(suffix);
   }

   public static void setIniFile(String suffix, String iniFile)
   {
      setIniFileImpl(suffix, iniFile);
   }
	
   // -------------------------------------------------------------------------
   // p r i v a t e   m e t h o d s
   // -------------------------------------------------------------------------
	
   private static native String getIniFileImpl(String suffix);

   private static native void setIniFileImpl(String suffix, String iniFile);

   /**
    * The boolean on this lookup and on the three directory lookups below selects prior data
    * instead of current data.
    */
   private static native String getVersionImpl(boolean oldVersion);

   private static native String getAPPDATA(boolean prior);

   private static native String getALLUSERAPPDATA(boolean prior);

   private static native String getConfigPath(boolean prior);
}
