package com.obbebex.ee.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileSystemUtils {
   // -------------------------------------------------------------------------
   //
   // Static Members
   //
   // -------------------------------------------------------------------------
   private FileSystemUtils() {
   }

   // -------------------------------------------------------------------------
   //
   // Implementation
   //
   // -------------------------------------------------------------------------
   /**
    * Copy one file to another.
    *
    * @param in
    * @param out
    * @throws IOException
    */
   public static void copyFile(File in, File out) throws IOException {
      // FileOutputStream below truncates an existing target, so a longer old file is overwritten
      // rather than left with trailing bytes.
      if (!out.exists()) {
         out.createNewFile();
      }

      // Create input and output channels
      FileChannel fcin = null;
      FileChannel fcout = null;
      try {
         // Open the input channel
         fcin = new FileInputStream(in).getChannel();
         // Open the output channel
         fcout = new FileOutputStream(out).getChannel();

         // Copy the file; use a loop to make sure that the entire file
         // is actually copied.
         long size = fcin.size();
         // transferFrom may copy fewer bytes than asked, so the loop advances position until the
         // whole source size is written.
         for (long position = 0; position < size;) {
            long bytesCopied = fcout.transferFrom(fcin, position, size - position);
            position += bytesCopied;
         }
      } finally {
         // Close everything
         if (fcin != null) {
            fcin.close();
         }
         if (fcout != null) {
            fcout.close();
         }
      }
   }

   /**
    * Copy whole directory to the other place.
    *
    * @param sourceDirectory
    * @param targetDirectory
    */
   public static void copyDirectory(File sourceDirectory, File targetDirectory)
   throws IOException {

      // mkdir creates only the last level; the parent must already exist.
      if (!targetDirectory.exists()) {
         targetDirectory.mkdir();
      }

      // listFiles returns null when the source is not a readable directory, and the loop then
      // throws NullPointerException.
      File[] files = sourceDirectory.listFiles();
      for (File source : files) {
         String name = source.getName();
         File target = new File(targetDirectory, name);
         if (source.isDirectory()) {
            copyDirectory(source, target);
         } else {
            copyFile(source, target);
         }
      }
   }

   /**
    * Deletes the given file or directory. A directory that cannot be deleted
    * directly has its contents deleted recursively first. Returns true if the
    * given file or directory was deleted.
    *
    * @param directory
    * @return
    */
   public static boolean delete(File directory) throws IOException {
      if (directory.isDirectory()) {
         // An empty directory or plain file is deleted on the first try; otherwise contents are
         // removed first and deletion retried.
         if (directory.delete()) {
            return true;
         }
         for (File file : directory.listFiles()) {
            delete(file);
         }
      }
      return directory.delete();
   }

   /**
    * Move directory to the new place.
    *
    * @param from
    * @param to
    * @throws IOException
    */
   public static void moveDirectory(File from, File to) throws IOException {
      if (from.equals(to)) {
         return;
      }
      // renameTo needs the parent of the destination to exist; getParentFile is null for a path
      // with no parent.
      to.getParentFile().mkdirs();
      // renameTo can fail, for example across file systems, so the move falls back to copy then
      // delete.
      if (!from.renameTo(to)) {
         copyDirectory(from, to);
         delete(from);
      }
   }
}
