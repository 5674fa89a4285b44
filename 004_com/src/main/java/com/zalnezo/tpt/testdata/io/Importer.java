package com.zalnezo.tpt.testdata.io;

import com.zalnezo.tpt.base.typesandconsts.BaseType;
import com.zalnezo.tpt.testdata.TimedVariable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
  * Defines file importers that load timed variables from external file formats.<BR>
  * Each data importer must implement this abstract class.<BR>
  * After defining a new format by extending this class you have to
  * register an object of the new class via the static register method
  * contained in this class.<BR>
  * This single instance of the new importer will then be used for all
  * future import processes.
  * <DL>
  * <DT><B>Example:</B></DT>
  * <DD><PRE>
  * Importer.register(new CSVImporter());
  * ...
  * Importer importer = Importer.getImporterForFileName(file);
  * Importer.Session session = importer.openImporterSession(file, p);
  * List&lt;TimedVariable&gt; data = session.getSignals();
  * </PRE></DD>
  * </DL>
  *
  */
public abstract class Importer
{
  /**
   * container for the set of registered importers
   */
  private static List<Importer> importers = new LinkedList<Importer>();

  /**
   * static constructor. Registeres the Importers from Base.
   */
  static
  {
    // Registration order decides which importer getImporterForFileName returns when extensions
    // overlap.
    register(new CSVImporter());
    register(new TptBinImporter());
  }

  /**
   * Registers a new Importer by appending it to the list of registered importers.
   * @param importer the new importer
   */
  public static void register(Importer importer)
  {
    importers.add(importer);
  }

  /**
   * Returns a list of all registered importers.
   * @return importers as unmodifiable List
   */
  public static List<Importer> getImporters()
  {
    return Collections.unmodifiableList(importers);
  }

  /**
   * Get a registered importer by class.
   * @param clazz class
   * @return importer of class clazz, null if none found.
   */
  public static Importer getImporterForClass(Class clazz)
  {
    for (Importer importer : importers)
    {
      if (importer.getClass().equals(clazz))
        return importer;
    }
    return null;
  }

  /**
   * Get a registered importer by name.
   * @param name format name
   * @return importer that handles format with name name, null if none found.
   */
  public static Importer getImporterForName(String name)
  {
    for (Importer importer : importers)
    {
      // Trimming applies to the argument only; a null name throws NullPointerException once at
      // least one importer is registered.
      if (importer.getName().equalsIgnoreCase(name.trim()))
        return importer;
    }
    return null;
  }

  /**
   * Get a registered importer by extension.
   * @param file filename
   * @return imporer that handles filename with the given extension,
   * null if none found.
   */
  public static Importer getImporterForFileName(File file)
  {
    for (Importer importer : importers)
    {
      if (importer.isSupported(file))
        return importer;
    }
    return null;
  }

  /**
   * Lightweight description of one signal, letting a caller choose signals by name before
   * requesting their data.
   */
  public static class SignalHeader {
    protected String signalName;
    protected BaseType type;
    
    public SignalHeader(String signalName, BaseType type) {
      this.signalName = signalName;
      this.type = type;
    }
    
    public String getSignalName() {
      return signalName;
    }
    
    public BaseType getType() {
      return type;
    }
  }
  
  /**
   * A Session represents a unit of work for an import operation.
   * @see Importer
   * @see DefaultEagerSession
   */
  public interface Session {
    
    File getFile();
    
    List<SignalHeader> getSignalHeaders() throws IOException;
    
    TimedVariable getSignal(String header) throws IOException;
    
    List<TimedVariable> getSignals(List<String> headers) throws IOException;
    
    /**
     * @return the Signals.
     */
    List<TimedVariable> getSignals();
    
    /**
     * Close the session and free all resources. 
     */
    void close();
  }  

  /**
   * Importer session that loads all signals on construction and keeps them in memory.
   */
  public abstract static class DefaultEagerSession implements Session {

    private File file;
    private Properties params;
    private boolean interactive;
    private List<TimedVariable> timedVariables;
    
    /**
     * load() runs inside the constructor, so subclass fields initialised in field declarations or
     * in the subclass constructor are not yet set while it runs; load must rely only on the values
     * stored here.
     */
    public DefaultEagerSession(File file, Properties params, boolean interactive) throws IOException {
      this.file = file;
      this.params = params;
      this.interactive = interactive;
      this.timedVariables = new ArrayList<TimedVariable>();
      load();
    }
    
    public abstract void load() throws IOException;
    
    @Override
    public File getFile() {
      return file;
    }
    
    public Properties getParams() {
      return params;
    }
    
    public boolean isInteractive() {
      return interactive;
    }
    
    public List<TimedVariable> getTimedVariables() {
      return timedVariables;
    }  
    
    /**
     * Subclasses may replace the list during load; the getters then serve that list instead of the
     * empty one made in the constructor.
     */
    protected void setTimedVariables(List<TimedVariable> timedVariables) {
      this.timedVariables = timedVariables;
    }
   
    
    @Override
    public TimedVariable getSignal(String header) {
      // Names are compared exactly and case-sensitively; with duplicate names the first variable
      // in list order is returned.
      for (TimedVariable v : timedVariables) {
        if (v.getName().equals(header)) {
          return v;
        }
      }
      return null;
    }
    
    @Override
    public List<SignalHeader> getSignalHeaders() {
      List<SignalHeader> res = new LinkedList<SignalHeader>();
      for (TimedVariable v : timedVariables) {
        res.add(new SignalHeader(v.getName(), v.getDataType()));
      }
      return res;
    }
    
    @Override
    public List<TimedVariable> getSignals() {
      return Collections.unmodifiableList(timedVariables);
    }
    
    /**
     * Names without a matching signal are dropped silently, so the result can be shorter than the
     * request and its positions need not line up with it.
     */
    @Override
    public List<TimedVariable> getSignals(List<String> names) {
      List<TimedVariable> res = new LinkedList<TimedVariable>();
      for (String name : names) {
        TimedVariable v = getSignal(name);
        if (v != null) {
          res.add(v);
        }
      }
      return res;
    }

    @Override
    public void close() {
      // After close the signal list is null, so every accessor except getFile, getParams and
      // isInteractive throws NullPointerException.
      timedVariables = null;
    }

  }
  
  /**
   * Get the name of the imported format.<BR>
   * Each subclass has to implement an individual name.
   * @returns the name of this format
   * @see #getSupportedExtensions
   * @see #getDescription
   */
  public abstract String getName();
  
  /**
   * Get a textual description of the format.<BR>
   * Each subclass has to implement an individual description.
   * @returns the description for this format
   * @see #getName
   * @see #getSupportedExtensions
   */
  public abstract String getDescription();

  /**
   * Get a list of supported extensions for file filter.<BR>
   * Each subclass has to generate an individual list of extensions because this
   * substring is used for the supported extension filtering.<BR>
   * Please pay attintion to add an initial dot.<BR>
   * E.g. {".csv", ".txt"}
   * @returns an array of supported extensions
   * @see #getName
   * @see #getDescription
   */
  public abstract String[] getSupportedExtensions();

  /**
   * Open a import session.
   * @param file file to import the data from.
   * @param params importer specific import parameters.
   * @param accompanied indicates whether an interactive importer can show dialog 
   *        to the user to obtain necessary informations. 
   * @return new created importer session.
   * @throws IOException
   */
  public abstract Session openImporterSession(File file, Properties params, boolean accompanied) throws IOException;

  /**
   * @see Importer#openImporterSession(File, Properties, boolean)
   * @param file
   * @param params
   * @throws IOException
   */
  public Session openImporterSession(File file, Properties params) throws IOException {
    // Non-interactive by default, so callers of these shortcuts never get a dialog.
    return openImporterSession(file, params, false);
  }
  
  /**
   * @see Importer#openImporterSession(File, Properties, boolean)
   * @param file
   * @throws IOException
   */
  public Session openImporterSession(File file) throws IOException {
    // Passes null parameters; importers reached through this overload must cope with params being
    // null.
    return openImporterSession(file, null, false);
  }
  
  /**
   * Just a wrapper to import all Signals. Uses internaly the openImporterSession and close the session afterwards.
   * @param file
   * @return all variables of a file
   * @throws IOException 
   */
  public List<TimedVariable> loadAllSignals(File file) throws IOException {
    Importer.Session s = null;
    try {
      s = openImporterSession(file);
      // The returned list is the session's own list behind an unmodifiable view, taken before
      // close; DefaultEagerSession.close only drops its own reference, so the view keeps the data
      // reachable.
      return s.getSignals();
    }
    finally {
      if (s != null) {
        s.close();
      }
    }
  }
  
  /**
   * Returns true if this importer can read a file with this name.
   * @param file
   */
  public boolean isSupported(File file)
  {
    final String fileName = file.getName().toLowerCase();
    for (String extension : getSupportedExtensions())
    {
      // Both sides are lowercased here, so extension matching is fully case-insensitive, unlike
      // Exporter.isSupported.
      if (fileName.endsWith(extension.toLowerCase()))
        return true;
    }
    return false;
  }
  
  /**
   * Returns a String array containing all exentions supported by
   * all currently registered Importers
   * 
   **/
  public static String[] getAllSupportedExtensions() {
    // Extensions shared by several importers appear once per importer; duplicates are not removed.
    List<String> extensionList = new LinkedList<String>();
    for (Importer i : getImporters()) {
      for (String ext : i.getSupportedExtensions()) {
        extensionList.add(ext);
      }
    }
    String[] dummy = new String[extensionList.size()];
    dummy = extensionList.toArray(dummy);
    return dummy;
  }
}
