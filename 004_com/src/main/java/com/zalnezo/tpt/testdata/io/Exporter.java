package com.zalnezo.tpt.testdata.io;

import com.zalnezo.tpt.testdata.TimedVariable;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Defines file exporters that convert and save timed variables 
 * to external file formats.<BR>
 * Each data exporter must implement this abstract class.<BR>
 * After defining a new format by extending this class you have to
 * register an object of the new class via the static register method
 * contained in this class.<BR>
 * This single instance of the new exporter will then be used for all
 * future export processes.
 * <DL>
 * <DT><B>Example:</B></DT>
 * <DD><PRE>
 * Exporter.register(new CSVExporter());
 * ...
 * Exporter exporter = Exporter.getExporterForFileName(file);
 * exporter.exportData(data, file);
 * </PRE></DD>
 * </DL>
 *
 */
public abstract class Exporter
{
  /**
   * The set of registerd exporters
   */
  private static List<Exporter> exporters = new LinkedList<Exporter>();

  /**
   * static constructor.  Registeres the Exporters from Base.
   */
  static
  {
    // Registration order is lookup order, so these two built-in formats win over any exporter
    // registered later for the same extension or name.
    register(new CSVExporter());
    register(new TptBinExporter());
  }

  /**
   * Registers a new Exporter by appending it to the list of registered exporters.
   * @param exporter the new exporter
   */
  public static void register(Exporter exporter)
  {
    // Duplicates are not rejected; a second instance of the same class is added but never found by
    // the lookups below, which return the first match.
    exporters.add(exporter);
  }
  
  /**
   * Returns a list of all registered exporters.
   * @return expoters as unmodifiable List
   */
  public static List<Exporter> getExporters()
  {
    return Collections.unmodifiableList(exporters);
  }

  /**
   * Get a registered exporter by class.
   * @param clazz class
   * @return exporter of class clazz, null if none found.
   */
  public static Exporter getExporterForClass(Class clazz)
  {
    for (Exporter exporter : exporters)
    {
      if (exporter.getClass().equals(clazz))
        return exporter;
    }
    return null;
  }

  /**
   * Get a registered exporter by name.
   * @param name format name
   * @return exporter that handles format with name name, null if none found.
   */
  public static Exporter getExporterForName(String name)
  {
    for (Exporter exporter : exporters)
    {
      // The name argument is trimmed and compared case-insensitively; a null name throws
      // NullPointerException, even when no exporters are registered the loop is simply skipped and
      // null is returned.
      if (exporter.getName().equalsIgnoreCase(name.trim()))
        return exporter;
    }
    return null;
  }

  /**
   * Get a registered exporter by extension.
   * @param file filename
   * @return exporter that handles filename with the given extension,
   * null if none found.
   */
  public static Exporter getExporterForFileName(File file)
  {
    for (Exporter exporter : exporters)
    {
      // The first registered exporter whose extension matches wins, so overlapping extensions
      // resolve by registration order.
      if (exporter.isSupported(file))
        return exporter;
    }
    return null;
  }

  /**
   * Calculate the ggt.
   * @param a number a
   * @param b number b
   * @returns the ggt
   */
  public static long getGGT(final long a, final long b)
  {
    // Euclid's algorithm on copies of the arguments. Example: getGGT(12, 18) steps through
    // (12,18), (18,12), (12,6), (6,0) and returns 6. With b equal to 0 it returns a unchanged;
    // negative inputs can yield a negative result because Java's remainder keeps the sign of the
    // dividend.
    long x = a;
    long y = b;
    long t = 0;
    while (y != 0)
    {
      t = x % y;
      x = y; 
      y = t;  
    }
    return x;
  }

  /**
   * Get the name of the exported format.<BR>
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
   * Save data to file.
   * @param data  the data to write
   * @param file  the file to write into
   * @exception IOException if something goes wrong writing the file
   */
  public abstract void exportData(List<TimedVariable> data, File file)
    throws IOException;

  /**
   * Returns true if this exporter can save data into a file with this name.
   * @param file
   */
  public boolean isSupported(File file)
  {
    for (String extension : getSupportedExtensions())
    {
      // Only the file name is lowercased, not the extension, so an extension declared with
      // uppercase letters never matches here, unlike in the importer.
      if (file.getName().toLowerCase().endsWith(extension))
      {
        return true;
      }
    }
    return false;
  }
}
