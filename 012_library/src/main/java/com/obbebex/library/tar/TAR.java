package com.obbebex.library.tar;

import com.obbebex.ite.common.util.CacheBundleContextServiceLookup;
import com.obbebex.library.Activator;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.preferences.api.PreferenceService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.osgi.framework.BundleContext;

/**
 * Writes a folder's contents to a tar archive and restores it, with optional gzip compression.
 * Restore must use the same compress setting as the save.
 */
public class TAR {
  private final boolean fCompress;
  private final File fTarfile;
  private static final boolean fVerbose = Boolean.parseBoolean(System.getProperty("com.obbebex.library.tar.verbose",
    "false"));
  /**
   * Matches top-level test result names such as testresult_42.xml; these are skipped on save
   * unless the preference enables them.
   */
  private static final Pattern fPattern = Pattern.compile("^testresult_[0-9]+\\.xml$"); //$NON-NLS-1$
  /**
   * Cached across instances once found; while lookup keeps failing it is retried on every save.
   */
  private static PreferenceService fService;

  private boolean fIncludeTestResults = false;

  /**
   * Constructor.
   * 
   * @param tarfile
   *        TAR file
   */
  public TAR(final File tarfile) {
    this(tarfile, false);
  }

  /**
   * Constructor.
   * 
   * @param tarfile
   *        TAR file
   * @param compress
   *        compression option
   */
  public TAR(final File tarfile, final boolean compress) {
    super();
    fTarfile = tarfile;
    fCompress = compress;
  }

  /**
   * Saves the contents of folder <code>folder</code> to the TAR file given during construction.
   * 
   * @param folder
   *        the folder to save
   * @throws IOException if any I/O failure occurs during the save operation
   */
  public void save(final File folder) throws IOException {
    FileOutputStream fos = null;
    GZIPOutputStream zos = null;
    TarArchiveOutputStream tos = null;

    // Read at the start of each save so a changed preference takes effect on the next backup.
    fIncludeTestResults = includeReportFiles();

    if (fVerbose) {
      FileUtilities.trace("Archiving folder `%s` to `%s`\n", folder.getAbsolutePath(), fTarfile.getAbsolutePath());
    }
    try {
      fos = new FileOutputStream(fTarfile);
      if (fCompress) {
        zos = new GZIPOutputStream(fos);
        tos = new TarArchiveOutputStream(zos);
      }
      else {
        tos = new TarArchiveOutputStream(fos);
      }
      // GNU long-file mode allows entry names beyond the 100-character limit of plain tar headers.
      tos.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
      // Children are stored without the folder's own name, so restore places them directly inside
      // the target folder. listFiles returns null if folder is not a directory, which causes a
      // NullPointerException here.
      for (File file : folder.listFiles()) {
        saveFile(tos, file.getAbsolutePath(), ""); //$NON-NLS-1$
      }
    }
    finally {
      // Closing tos first flushes the tar trailer and the gzip footer; all close errors are
      // swallowed, so a failed final flush can leave a truncated archive without any exception.
      try {
        if (tos != null) {
          tos.close();
        }
        if (zos != null) {
          zos.close();
        }
        if (fos != null) {
          fos.close();
        }
      }
      catch (Throwable ignore) { // NOPMD
        // NOP
      }
    }
  }

  /**
   * Restores the contents of the TAR file given during construction into folder <code>folder</code>.
   * 
   * @param folder
   *        the folder to restore to
   * @throws IOException if any I/O failure occurs during the restore operation
   */
  public void restore(final File folder) throws IOException {
    FileInputStream fis = null;
    GZIPInputStream zis = null;
    TarArchiveInputStream tis = null;
    try {
      if (fVerbose) {
        FileUtilities.trace("Restoring from archive `%s` into folder `%s`\n", fTarfile.getAbsolutePath(),
          folder.getAbsolutePath());
      }
      fis = new FileInputStream(fTarfile);
      if (fCompress) {
        zis = new GZIPInputStream(fis);
        tis = new TarArchiveInputStream(zis);
      }
      else {
        tis = new TarArchiveInputStream(fis);
      }
      // The trailing separator stops a sibling such as "dir2" from matching the prefix "dir".
      String folderPath = folder.getCanonicalPath() + File.separator;
      TarArchiveEntry tae;
      while ((tae = tis.getNextTarEntry()) != null) {
        File output = new File(folder, tae.getName());
        // reject entries that would be written outside of the target folder
        if (!output.getCanonicalPath().startsWith(folderPath)) {
          throw new IOException(String.format("Archive entry `%s` lies outside of folder `%s`", tae.getName(),
            folder.getAbsolutePath()));
        }
        if (fVerbose) {
          FileUtilities.trace("%s\n", output.getAbsolutePath());
        }
        if (tae.isDirectory()) {
          if (!output.isDirectory() && !output.mkdirs()) {
            throw new RuntimeException(String.format("Failed to create output folder `%s`", output.getAbsolutePath()));
          }
        }
        else {
          FileOutputStream fos = null;
          try {
            // Copies only the current entry's bytes. Parent folders are not created here, so a
            // file entry must come after its directory entry, which saveFile guarantees.
            IOUtils.copy(tis, fos = new FileOutputStream(output));
          }
          finally {
            if (fos != null) {
              fos.close();
            }
          }
        }
      }
    }
    finally {
      // All close errors are swallowed, so only errors raised during reading reach the caller.
      try {
        if (tis != null) {
          tis.close();
        }
        if (zis != null) {
          zis.close();
        }
        if (fis != null) {
          fis.close();
        }
      }
      catch (Throwable ignore) { // NOPMD
        // NOP
      }
    }
  }

  private void saveFile(final TarArchiveOutputStream tos, final String path, final String base) throws IOException {
    File file = new File(path);
    String name = base + file.getName();

    // The pattern is tested on the bare name at every depth, so matching files in subfolders are
    // skipped too.
    if (!fIncludeTestResults && fPattern.matcher(file.getName()).matches()) {
      if (fVerbose) {
        FileUtilities.trace("Skipped: %s\n", file.getAbsolutePath());
      }
      return;
    }

    if (fVerbose) {
      FileUtilities.trace("%s\n", file.getAbsolutePath());
    }
    TarArchiveEntry entry = new TarArchiveEntry(file, name);
    tos.putArchiveEntry(entry);
    if (file.isFile()) {
      FileInputStream fis = null;
      try {
        IOUtils.copy(fis = new FileInputStream(file), tos);
      }
      finally {
        if (fis != null) {
          fis.close();
        }
      }
      tos.closeArchiveEntry();
    }
    else {
      // A directory entry has no data, so it is closed before the recursion adds its children
      // under name + "/".
      tos.closeArchiveEntry();
      File[] children = file.listFiles();
      if (children != null) {
        for (File child : children) {
          saveFile(tos, child.getAbsolutePath(), name + "/"); //$NON-NLS-1$
        }
      }
    }
  }

  private boolean includeReportFiles() {
    if (fService == null) {
      try {
        BundleContext context = Activator.getDefault().getBundle().getBundleContext();
        fService = new CacheBundleContextServiceLookup(context)
          .getService(PreferenceService.class);
      }
      catch (Exception e) // NOPMD
      {
        // service unavailable; test results are not included
      }
    }
    if (fService != null) {
      // The preference default applies when the key is unset; a failure in the lookup itself falls
      // back to false.
      return fService.getBoolean("backup.includeTestResults");
    }
    return false;
  }
}
