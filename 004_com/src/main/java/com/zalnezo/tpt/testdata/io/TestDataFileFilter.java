package com.zalnezo.tpt.testdata.io;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * The file filter for selecting files with supported extensions.<BR>
 * 
 */
public class TestDataFileFilter extends FileFilter
{
  /**
   * The registered exporters for this filefilter
   */
  private Exporter[] exporters;
  
  /**
   * The registered importers for this filefilter
   */
  private Importer[] importers;
  
  /**
   * contains the filefilter textual description.
   */
  String description;

  /**
   * Uses a global exporter object from the Class Exporter for selecting files using
   * the file filter.
   * @param exporter that is currently selected
   */
  public TestDataFileFilter(final Exporter exporter)
  {
    // Exactly one of importers and exporters is non-null; accept decides its mode from whether
    // importers is null.
    importers = null;
    exporters = new Exporter[]{exporter};
    description = buildDescriptionString(exporter.getDescription(), exporter.getSupportedExtensions());
  }

  /**
   * Uses the global exporter objects from the Class Exporter for selecting files using
   * the file filter.
   * @param exporters that are currently selected
   */
  public TestDataFileFilter(final Exporter[] exporters)
  {
    importers = null;
    this.exporters = exporters;
    description = buildDescriptionString(exporters);
  }

  /**
   * Uses a global importer object from the Class Importer for selecting files  using
   * the file filter.
   * @param importer that is currently selected
   */
  public TestDataFileFilter(final Importer importer)
  {
    importers = new Importer[]{importer};
    exporters = null;
    description = buildDescriptionString(importer.getDescription(), importer.getSupportedExtensions());
  }

  /**
   * Uses the global importer objects from the Class Importer for selecting files  using
   * the file filter.
   * @param importers that are currently selected
   */
  public TestDataFileFilter(final Importer[] importers)
  {
    this.importers = importers;
    exporters = null;
    description = buildDescriptionString(importers);
  }

  /**
   * Implements the {@link javax.swing.filechooser.FileFilter} {@link FileFilter#accept}
   *
   * @param f the current Fiel to check
   * @return true if the file is accepted
   */
  public boolean accept(final File f)
  {
    // Directories are always accepted so the chooser can navigate, but only when the array holds
    // at least one entry; with an empty array even directories are rejected.
    if (importers != null)
    {
      for (Importer importer : importers)
      {
        if (f.isDirectory() || importer.isSupported(f))
        {
          return true;
        }
      }
      return false;
    }
    for (Exporter exporter : exporters)
    {
    // Exporter mode uses Exporter.isSupported, which matches extensions case-sensitively on their
    // declared spelling.
    if (f.isDirectory() || exporter.isSupported(f))
    {
      return true;
    }
  }
    return false;
  }

  /**
   * Implements the {@link javax.swing.filechooser.FileFilter} {@link javax.swing.filechooser.FileFilter#getDescription}
   * @see FileFilter#getDescription
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * Generates the filefilter textual description
   * from the description and the supported extensions.
   * @returns the extended textual description for this filefilter
   * @see #description
   */
  private static String buildDescriptionString(final String description,
  final String[] extensions)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(description);
    buffer.append(" (");
    // Example: description "CSV" with {".csv", ".txt"} gives "CSV (*.csv, *.txt)".
    buffer.append(buildExtensionsList(extensions));
    buffer.append(')');
    return buffer.toString();
  }

  /**
   * Generates the filefilter textual description
   * from the description and the supported extensions.
   * @returns the extended textual description for this filefilter
   * @see #description
   */
  private static String buildDescriptionString(
    final Importer[] importers)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Supported File Types");
    buffer.append(" (");
    boolean insertCommata = false;
    for (Importer importer : importers)
    { 
      // The separator comes before every entry except the first; an importer with no extensions
      // still adds a separator, producing ", , " in the list.
      if (insertCommata) buffer.append(", ");
      final String extensionsList = buildExtensionsList(importer.getSupportedExtensions());
      buffer.append(extensionsList);
      insertCommata = true;
    }
    buffer.append(')');
    return buffer.toString();
  }

  /**
   * Generates the filefilter textual description
   * from the description and the supported extensions.
   * @returns the extended textual description for this filefilter
   * @see #description
   */
  private static String buildDescriptionString(
    final Exporter[] exporters)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Supported File Types");
    buffer.append(" (");
    boolean insertCommata = false;
    for (Exporter exporter : exporters)
    {
      if (insertCommata) buffer.append(", ");
      final String extensionsList = buildExtensionsList(exporter.getSupportedExtensions());
      buffer.append(extensionsList);
      insertCommata = true;
    }
    buffer.append(')');
    return buffer.toString();
  }

  /**
   * Generates a list of the supported extensions for printing.
   * Add for every extension a predeeded '*' charater.
   * @param extensions the string list of extensions
   * @returns the extensions as string with all supported extensions.
   */
  private static String buildExtensionsList(final String[] extensions)
  {
    StringBuffer listedExtensions = new StringBuffer();
    boolean insertCommata = false;
    for (String extension : extensions)
    {
      if (insertCommata) listedExtensions.append(", ");
      // Each extension is expected to start with a dot, so ".csv" is shown as "*.csv".
      listedExtensions.append('*');
      listedExtensions.append(extension);
      insertCommata = true;
    }
    return listedExtensions.toString();
  }
}
