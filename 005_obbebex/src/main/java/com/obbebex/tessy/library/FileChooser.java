/*
 * Shows native file and directory choosers while blocking the calling Swing code through an
 * invisible modal JDialog. Each public choose or save method queues a worker start on the event
 * thread, then makes the proxy visible; that call blocks until the worker hides the proxy again.
 * The worker waits for the proxy to appear, runs the native chooser, stores the outcome in fResult
 * (and in fFiles on success) and hides the proxy. The caller then disposes the dialog and returns
 * fResult, and getSelectedFile reads the stored files.
 */
package com.obbebex.tessy.library;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.File;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class FileChooser extends JDialog
{
   static
   {
      System.loadLibrary("jtessy");
   }

   private boolean fResult;
   private List fFiles;
   private String fExtension;

   public FileChooser(Frame owner)
   {
      super(owner, "Invisible Dialog Proxy", true);

      // Placing the proxy off-screen keeps the modal dialog out of sight while it blocks input to
      // the owner.
      setLocation(-100, -100);
   }

   public FileChooser(Dialog owner)
   {
      super(owner, "Invisible Dialog Proxy", true);

      setLocation(-100, -100);
   }

   public boolean chooseFile(String title, String currentDirectory)
   {
      // startDialog must be queued before setVisible(true), because the modal call does not return
      // until the worker hides the dialog.
      startDialog(false, true, title, currentDirectory, 0);
      setVisible(true);
      dispose();

      return fResult;
   }

   public boolean chooseFile(String title, String currentDirectory, int flags)
   {
      startDialog(false, true, title, currentDirectory, flags);
      setVisible(true);
      dispose();

      return fResult;
   }

   public boolean chooseFile(String title, String currentDirectory, int flags, String extension)
   {
      // fExtension stays on the instance, so it also applies to later calls on the same chooser
      // that pass no extension.
      fExtension = extension;
      startDialog(false, true, title, currentDirectory, flags);
      setVisible(true);
      dispose();

      return fResult;
   }

   public boolean saveFile(String title, String currentDirectory, int flags)
   {
      startDialog(false, false, title, currentDirectory, flags);
      setVisible(true);
      dispose();

      return fResult;
   }

   public boolean saveFile(String title, String currentDirectory, int flags, String extension)
   {
      fExtension = extension;
      startDialog(false, false, title, currentDirectory, flags);
      setVisible(true);
      dispose();

      return fResult;
   }

   public boolean chooseDirectory(String title, String currentDirectory)
   {
      startDialog(true, true, title, currentDirectory, 0);
      setVisible(true);
      dispose();

      return fResult;
   }

   public File getSelectedFile()
   {
      if (fFiles != null)
      {
         File selectedFile = new File(fFiles.get(0).toString());
         String name = selectedFile.getName();
         // Only the first selected entry is used. If an extension is set and the name has no dot,
         // the extension is appended in the same parent directory, so report with extension xml
         // becomes report.xml.
         if(null != fExtension && -1 == name.indexOf('.')) selectedFile = new File(selectedFile.getParentFile(), name + "." + fExtension);
         return selectedFile;
      }
      else
         return null;
   }

   private void startDialog(final boolean selectDirectory, final boolean forOpen, final String title, final String currentDirectory,
         final int flags)
   {
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            // The native chooser runs on its own thread so that the event thread stays free to
            // show and run the modal proxy. Waiting for visibility ensures the later
            // setVisible(false) actually ends the modal wait.
            Thread dialogThread = new Thread(new Runnable()
            {
               public void run()
               {
                  // poll until the modal proxy dialog is shown
                  while (!FileChooser.this.isVisible())
                  {
                     try
                     {
                        Thread.sleep(100);
                     }
                     catch (Exception e)
                     {
                     }
                  }

                  FileChooserResult result;
                  if (selectDirectory)
                     result = chooseDirectoryImpl(title, currentDirectory, flags);
                  else
                     result = chooseFileImpl(forOpen, title, currentDirectory, flags);

                  // fResult is overwritten on every call, while fFiles keeps its earlier value
                  // when the chooser returns a false option.
                  if (true == (fResult = result.fOption))
                     fFiles = result.fFiles;

                  setVisible(false);
               }
            }, "FileChooser Worker");
            dialogThread.start();
         }
      });
   }

   private native FileChooserResult chooseFileImpl(boolean forOpen, String title, String currentDirectory, int flags);

   private native FileChooserResult chooseDirectoryImpl(String title, String currentDirectory, int flags);

   /**
    * The fields in this class are assigned by the native code in <tt>chooseFileImpl</tt> and
    * <tt>chooseDirectoryImpl</tt> methods.
    */
   private static class FileChooserResult
   {
      boolean fOption;

      List fFiles;

      FileChooserResult(boolean option, List files)
      {
         fOption = option;
         fFiles = files;
      }
   }
}
