/*
 * Restores a backup into the document tree. execute takes the selected tree element, lets the user
 * pick a backup through a dialog, and schedules two user jobs: one imports requirement files, the
 * other restores settings and modules from the backup folder. Each job gets its own
 * MySchedulingRule, and every instance conflicts with every other, so the two jobs never run at
 * once. The restore job walks the RestoreObject tree, matches entries to existing folders and
 * modules by name, creates missing folders and imports each module from its TMB file. Settings are
 * read from XML property files in the backup's "preferences" subfolder.
 */
package com.obbebex.tessy.views.documenttree.handler;

import com.obbebex.ite.importer.api.ImportJob;
import com.obbebex.ite.importer.api.ImportService;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.common.TessyService;
import com.obbebex.tessy.model.common.api.CoverageConfiguration;
import com.obbebex.tessy.model.common.api.Document;
import com.obbebex.tessy.model.common.api.Folder;
import com.obbebex.tessy.model.common.api.FolderContainer;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.proxy.api.ProjectProxy;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.services.importer.TMBImporter;
import com.obbebex.tessy.ui.execution.preferences.ExecutionPreferences;
import com.obbebex.tessy.ui.execution.preferences.PropertyPreferencesAdapter;
import com.obbebex.tessy.ui.preferences.TessyPreferences;
import com.obbebex.tessy.views.documenttree.dialog.RestoreDatabaseDialog;
import com.obbebex.tessy.views.documenttree.dialog.RestoreDatabaseDialog.RestoreModule;
import com.obbebex.tessy.views.documenttree.dialog.RestoreDatabaseDialog.RestoreObject;
import com.obbebex.ui.commons.UI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.handlers.HandlerUtil;

public class RestoreDatabaseHandler extends AbstractDocumentTreeViewHandler
{
   /**
    * Does nothing when the selection is not accepted by isValidRoot or when the dialog is
    * cancelled. The handler result is always null.
    */
   public Object execute(ExecutionEvent event) throws ExecutionException
   {
      TessyObject<?> root = UI.getSelectedElement("com.obbebex.tessy.views.DocumentTreeView",TessyObject.class);
      if (isValidRoot(root))
      {
         // Boolean.valueOf(String) yields true only for "true" in any case, so a missing parameter
         // (null) means a non-initial restore.
         boolean isInitialRestore = Boolean.valueOf(event.getParameter("com.obbebex.tessy.views.documenttree.RestoreDatabase.isInitialRestore"));
         RestoreDatabaseDialog dialog = new RestoreDatabaseDialog(HandlerUtil.getActiveShell(event),isInitialRestore);
         if (dialog.open() == Window.OK)
         {
            restoreModules(root,dialog.getBackupFolder(),dialog.getDocuments(),dialog.getRequirementFiles(),dialog.getRestoreCoverageSettings(),dialog.getRestoreReportSettings(),dialog.getRestoreDialogSettings());
         }
      }
      return null;
   }

   /**
    * Both jobs are built before either is scheduled. setUser(true) marks them as user-initiated
    * jobs.
    */
   private void restoreModules(final TessyObject<?> root, File folder, List<RestoreObject> list, List<File> requirements,final boolean restoreCoverageSettings, boolean restoreReportSettings, boolean restoreDialogSettings)
   {
      MyImportJob import_job = new MyImportJob(requirements);
      MyRestoreJob restore_job = new MyRestoreJob(root,folder,list,restoreCoverageSettings,restoreReportSettings,restoreDialogSettings);
      import_job.setRule(new MySchedulingRule());
      import_job.setUser(true);
      // The import job is scheduled before the restore job. The conflicting rules keep the two
      // from running at the same time.
      import_job.schedule();
      restore_job.setRule(new MySchedulingRule());
      restore_job.setUser(true);
      restore_job.schedule();
   }

   private class MyImportJob extends Job
   {
      /**
       * May be empty; the import job is then still created and started, just with no files.
       */
      final List<File> fRequirements;

      MyImportJob(List<File> requirements)
      {
         super("Importing Requirements");
         fRequirements = requirements;
      }

      /**
       * Runs the import on a separate thread while this job thread polls its percentage every 500
       * ms and turns the differences into work units out of 100. Example: readings 0, 30, 75 give
       * worked(30), then worked(45), leaving total_percent at 75.
       */
      protected IStatus run(IProgressMonitor monitor)
      {
         monitor.beginTask("Restoring modules",100);
         try
         {
            // The cast requires the TESSY project to be a ProjectProxy. Any other type throws
            // ClassCastException, which the catch below wraps in a RuntimeException.
            Project tessy_project = Services.require(TessyService.class).getProject();
            com.obbebex.ite.model.project.api.Project ite_project = ((ProjectProxy) tessy_project).getDelegate();
            final ImportJob import_job = Services.require(ImportService.class).createImportJob(ite_project);
            for(File i : fRequirements)
            {
               import_job.addFile(i);
               // Every requirement file gets a baseline with the same fixed label.
               import_job.defineFileBaseline(i,"Tessy database restored");
            }
            int total_percent = 0;
            int current_percent = 0;
            // A one-element array, because the anonymous Runnable can only capture effectively
            // final locals. It lets the worker hand its throwable back to this thread.
            final Throwable[] failure = new Throwable[1];
            Thread thread = new Thread(new Runnable()
            {
               public void run()
               {
                  try
                  {
                     // The commit import starts only after the file import returns. The system
                     // property is set only when both calls finish without throwing.
                     import_job.startFileImport();
                     import_job.startCommitImport(false);
                     System.setProperty("needRefreshAfterUpdate","true");
                  }
                  catch( Throwable t)
                  {
                     // An exception here ends the worker thread. It is kept so that the job can
                     // report it once the polling loop stops.
                     failure[0] = t;
                  }
               }
            });
            thread.start();
            // poll the import progress and forward it to the monitor until the import thread ends
            while( thread.isAlive() )
            {
               // The assignment inside the condition reads the importer's percentage once per
               // pass. The monitor is told only when that value has changed.
               if ( total_percent != ( current_percent = import_job.getImportProgressInPercent()) )
               {
                  monitor.worked(current_percent-total_percent);
                  total_percent = current_percent;
               }
               // An InterruptedException from sleep lands in the outer catch and is rethrown
               // wrapped, like any import failure.
               Thread.sleep(500);
            }
            if ( failure[0] != null )
            {
               // The worker's failure is rethrown on this thread only after the worker has ended,
               // so it passes through the same trace-and-wrap path.
               throw failure[0];
            }
         }
         catch( Throwable t)
         {
            // A throwable without a message is traced with fixed text instead of null.
            FileUtilities.trace("Failed to import requirements; %s\n",t.getMessage() == null ? "unkwon error" : t.getMessage());
            t.printStackTrace();
            // A failure leaves run as a RuntimeException rather than as a returned error status.
            throw new RuntimeException(t);
         }
         finally
         {
            // Runs on success and on failure, so the monitor is always closed.
            monitor.done();
         }
         return Status.OK_STATUS;
      }
   }

   /**
    * Static, so the job keeps no reference to the handler. It is configured entirely through its
    * constructor.
    */
   private static final class MyRestoreJob extends Job
   {
      private final TessyObject<?> fRoot;
      private final File fFolder;
      private final List<RestoreObject> fList;
      /**
       * Kept so that restoreModule, which takes no monitor, can add one work unit per imported
       * module.
       */
      private       IProgressMonitor fMonitor;
      private final boolean fRestoreCoverageSettings;
      private final boolean fRestoreReportSettings;
      private final boolean fRestoreDialogSettings;


      public MyRestoreJob(TessyObject<?> root, File folder, List<RestoreObject> list, boolean restoreCoverageSettings, boolean restoreReportSettings, boolean restoreDialogSettings)
      {
         super("Restoring Modules");
         fRoot = root;
         fFolder = folder;
         fList = list;
         fRestoreCoverageSettings = restoreCoverageSettings;
         fRestoreReportSettings = restoreReportSettings;
         fRestoreDialogSettings = restoreDialogSettings;
      }

      /**
       * Total work is one unit per module in the tree plus one per selected setting group.
       * Example: 3 modules with coverage and dialog settings selected gives 5 units. All settings
       * are restored before any module.
       */
      protected IStatus run(IProgressMonitor monitor)
      {
         TessyObject tessy_object;
         RestoreObject restore_object;
         TessyService ss = Services.require(TessyService.class);
         Project project = ss.getProject();
         fMonitor = monitor;
         try
         {
            int total_work = getModuleCount(fList);
            // Counts the selected setting flags, adding one unit for each that is true.
            for( boolean i : new boolean[]{fRestoreCoverageSettings,fRestoreReportSettings,fRestoreDialogSettings} )
            {
               if (i)
               {
                  total_work++;
               }
            }
            monitor.beginTask("Restoring modules",total_work);
            if ( fRestoreCoverageSettings )
            {
               monitor.setTaskName("Restoring coverage settings");
               restoreCoverageSettings(fFolder);
               monitor.worked(1);
            }
            if ( fRestoreReportSettings )
            {
               monitor.setTaskName("Restoring report settings");
               restoreReportSettings(fFolder);
               monitor.worked(1);
            }
            if ( fRestoreDialogSettings )
            {
               monitor.setTaskName("Restoring dialog settings");
               restoreDialogSettings(fFolder);
               monitor.worked(1);
            }
            for( RestoreObject i : fList )
            {
               // Cancellation is checked only between top-level entries here, and between children
               // in restoreObject. An import that has already started runs to its end.
               if ( monitor.isCanceled() )
               {
                  return Status.CANCEL_STATUS;
               }
               restore_object = i;
               String restore_name = restore_object.getName();
               // With a root selected, an entry that find locates under the root is restored into
               // the root itself. Otherwise it goes into a child of the root with the entry's
               // name: an existing child is reused, a missing one is created as a folder, and a
               // same-named Module causes the entry to be skipped.
               if ( fRoot != null )
               {
                  tessy_object = fRoot;
                  restore_object = i.find(fRoot);
                  if (restore_object == null)
                  {
                     restore_object = i;
                     if ( tessy_object instanceof FolderContainer )
                     {
                        TessyObject child = getChild(fRoot,restore_name);
                        if ( child == null )
                        {
                           tessy_object = (TessyObject) ( (FolderContainer<?>) fRoot).createFolder(restore_name);
                        }
                        else
                        {
                           if ( child instanceof Module )
                           {
                              FileUtilities.trace("A module with the same name `%s` already exists; import of hierarchy skipped\n",restore_name);
                              continue;
                           }
                           tessy_object = child;
                        }
                     }
                  }
               }
               else
               {
                  // With no root selected, each top-level entry maps to a project child of the
                  // same name. A new Document is created when none exists.
                  tessy_object = getChild(project,restore_name);
                  if ( tessy_object == null)
                  {
                     tessy_object = project.createDocument(i.getName());
                  }
               }
               // Entries without a target object or restore object are passed over without error.
               if (tessy_object != null && restore_object != null )
               {
                  restoreObject(tessy_object,restore_object,monitor);
               }
            }
         }
         catch(Throwable t)
         {
            // Any failure stops the remaining entries. It is traced and rethrown as a
            // RuntimeException that carries only the message.
            t.printStackTrace();
            monitor.done();
            String message = String.format("Failed to restore module; %s",t.getMessage() == null ? "unknown error" : t.getMessage());
            FileUtilities.trace("%s\n",message);
            throw new RuntimeException(message);
         }
         return Status.OK_STATUS;
      }

      /**
       * Returns the first child with exactly the same name, comparing case-sensitively, or null.
       * The cast assumes every child is a TessyObject.
       */
      private TessyObject<?> getChild(TessyObject<?> parent, String name)
      {
         for( TessyTreeItem i : parent.getChilds())
         {
            if ( i.getName().equals(name) )
            {
               return (TessyObject<?>) i;
            }
         }
         return null;
      }

      /**
       * Acts only on FolderContainer targets; any other target is left as it is. For each child
       * entry, a same-named Folder is recursed into and a same-named Module is replaced. With no
       * match, a module entry is imported fresh, and a folder entry gets a new folder that is then
       * recursed into.
       */
      private void restoreObject(TessyObject<?> tessy_object, RestoreObject restore_object, IProgressMonitor monitor)
      {
         if ( tessy_object instanceof FolderContainer)
         {
            FolderContainer<?> container = (FolderContainer<?>) tessy_object;

            List<RestoreObject> restore_children = restore_object.getChildren();
            if ( restore_children != null )
            {
               for( RestoreObject i : restore_children )
               {
                  if (monitor.isCanceled() )
                  {
                     return;
                  }
                  // This overload searches only modules for module entries and only folders for
                  // folder entries. A folder and a module may therefore share a name without
                  // matching each other.
                  TessyObject<?> child = getChild(container,i);
                  if ( child instanceof Folder )
                  {
                     restoreObject(child,i,monitor);
                  }
                  else if ( child instanceof  Module)
                  {
                     // The cast holds because getChild returns a Module only for a RestoreModule
                     // entry.
                     restoreModule(container,(RestoreModule) i,(Module) child);
                  }
                  else
                  {
                     if ( i instanceof  RestoreModule)
                     {
                        restoreModule(container,(RestoreModule) i,null);
                     }
                     else
                     {
                        TessyObject<?> subFolder = container.createFolder(i.getName());
                        restoreObject(subFolder,i,monitor);
                     }
                  }
               }
            }
         }
      }

      /**
       * An existing module is removed before the TMB file is imported into the same container. The
       * importer's progress goes to a sink that discards it. Exactly one unit is reported per
       * module, matching getModuleCount.
       */
      private void restoreModule(FolderContainer<?> container, RestoreModule restore_module, Module tessy_module)
      {
         if ( tessy_module != null )
         {
            container.removeChild(tessy_module);
         }
         TMBImporter.doImport(container,restore_module.getTMBFile().getAbsolutePath(),new MyServletProgress());
         fMonitor.worked(1);
      }

      /**
       * Sums the module counts of the top-level entries; an empty list gives 0.
       */
      private int getModuleCount(List<RestoreObject> list)
      {
         int result = 0;
         for( RestoreObject i : list )
         {
            result += getModuleCount(i);
         }
         return result;
      }

      /**
       * A RestoreModule counts as 1. Any other entry counts as the sum of its children, and as 0
       * when its children are null. Example: a folder holding one module and a subfolder with two
       * modules gives 3.
       */
      private int getModuleCount(RestoreObject object)
      {
         int result = 0;
         if ( object instanceof RestoreModule)
         {
            result = 1;
         }
         else
         {
            List<RestoreObject> children = object.getChildren();
            if ( children != null )
            {
               for( RestoreObject i : children)
               {
                  result += getModuleCount(i);
               }
            }
         }
         return result;
      }

      /**
       * Comparison is by exact name. Null child lists and no match both give null.
       */
      private TessyObject<?> getChild(FolderContainer<?> parent, RestoreObject child)
      {
         if ( child instanceof  RestoreModule)
         {
            List<Module> children = parent.getModuleList();
            if ( children != null )
            {
               for (Module i : children)
               {
                  if (i.getName().equals(child.getName()))
                  {
                     return i;
                  }
               }
            }
         }
         else
         {
            List<Folder> children = parent.getFolderList();
            if ( children != null )
            {
               for( Folder i : children )
               {
                  if ( i.getName().equals(child.getName()))
                  {
                     return i;
                  }
               }
            }
         }
         return null;
      }

      /**
       * Reads coverage.xml from the backup's preferences folder into the project's coverage
       * configuration.
       */
      private static void restoreCoverageSettings(File folder)
      {
         TessyService tessy_service = Services.require(TessyService.class);
         Project project = tessy_service.getProject();
         CoverageConfiguration configuration = project.getCoverageConfiguration();
         configuration.importFromFile(new File(getSettingsFolder(folder),"coverage.xml"));
   }

      /**
       * Only the listed keys are copied from report.xml; keys absent from the file keep their
       * current values. The preference adapter is loaded before the changes and saved after them.
       */
      private static void restoreReportSettings(File folder)
      {
         File file = new File(getSettingsFolder(folder),"report.xml");
         Properties properties = getProperties(file);
         String value;
         PropertyPreferencesAdapter adapter = new PropertyPreferencesAdapter(ExecutionPreferences.getPreferenceStore());
         adapter.load();
         for( String key : new String[]{
            "preferences.execution.batchReportDirectory",
            "preferences.execution.testReportDirectory",
            "preferences.execution.planningCoverageReportDirectory",
            "preferences.execution.executionCoverageReportDirectory",
            "preferences.execution.batchReportFileName",
            "preferences.execution.testReportFileName",
            "preferences.execution.planningCoverageFileName",
            "preferences.execution.executionCoverageFileName",
            "preferences.execution.logoImage"
         } )
         {
            value = properties.getProperty(key);
            if ( value != null )
            {
               ExecutionPreferences.setValue(key,value);
            }
         }
         adapter.save();
      }

      /**
       * Copies only the listed keys from dialog.xml straight into the TESSY preference store. Keys
       * absent from the file are left unchanged.
       */
      private static void restoreDialogSettings(File folder)
      {
         File file = new File(getSettingsFolder(folder),"dialog.xml");
         Properties properties = getProperties(file);
         String value;
         IPreferenceStore preferenceStore = TessyPreferences.getInstance().getPreferenceStore();
         for (String key : new String[]{
            "dialog.importExportTestObjectDirectory",
            "dialog.importExportModuleDirectory",
            "dialog.addSourceFileDirectory",
            "dialog.addIncludeDirectory"})
         {
            value = properties.getProperty(key);
            if ( value != null )
            {
               preferenceStore.setValue(key,value);
            }
         }
      }

      /**
       * A missing or malformed file raises an IOException, which is wrapped in a RuntimeException
       * and ends the restore job through run's catch. The stream is closed in finally, and errors
       * on close are ignored.
       */
      private static Properties getProperties(File file)
      {
         Properties properties = new Properties();
         InputStream inputStream = null;
         try
         {
            inputStream = new FileInputStream(file);
            properties.loadFromXML(inputStream);
         }
         catch( IOException e1 )
         {
            throw new RuntimeException(e1);
         }
         finally
         {
            if (inputStream != null )
            {
               try
               {
                  inputStream.close();
               }
               catch (IOException ign)
               {
                  // ignore
               }
            }
         }
         return properties;
      }

      /**
       * Creates the "preferences" folder when it does not exist. A backup without it then gets an
       * empty folder, and the settings reads fail because the file is not found.
       */
      private static File getSettingsFolder(File folder)
      {
         File result = new File(folder,"preferences");
         if (!result.isDirectory() )
         {
            result.mkdirs();
         }
         return result;
      }


      /**
       * A progress sink for TMBImporter that records nothing: it reports 0 progress, no error and
       * is never aborted.
       */
      private static final class MyServletProgress implements IServletProgress
      {
         public void abort()
         {
         }

         public String getErrorMessage()
         {
            return null;
         }

         public Throwable getException()
         {
            return null;
         }

         public int getProgress()
         {
            return 0;
         }

         public boolean isAborted()
         {
            return false;
         }

         public void setErrorMessage(String arg0)
         {
         }

         public void setException(Throwable arg0)
         {
         }

         @Override
         public void setProgress(int arg0) throws IllegalArgumentException
         {
         }
      }
   }

   /**
    * Accepts no selection (null, meaning a restore at project level), a Document or a Folder. Any
    * other selected type blocks the restore.
    */
   private boolean isValidRoot(TessyObject<?> root)
   {
      if ( root == null )
      {
         return true;
      }
      if ( root instanceof Document)
      {
         return true;
      }
      if (root instanceof Folder )
      {
         return true;
      }
      return false;
   }

   /**
    * Prints the entry names to standard error, indenting one space per tree level.
    */
   private void dumpObject(RestoreObject object, int indent)
   {
      for( int i = 0 ; i < indent ; i++)
      {
         System.err.print(' ');
      }
      System.err.println(object.getName());
      List<RestoreObject> children = object.getChildren();
      if ( children != null )
      {
         for( RestoreObject i : children)
         {
            dumpObject(i,indent+1);
         }
      }
   }

   // all instances conflict with each other, so the import and restore jobs run one after another
   private class MySchedulingRule implements ISchedulingRule
   {
      /**
       * True only when given this very instance.
       */
      public boolean contains(ISchedulingRule rule)
      {
         if ( ( rule == this) && ((  ( rule instanceof MySchedulingRule ) )))
         {
            return true;
         }
         return false;
      }

      /**
       * True for any MySchedulingRule, whichever instance, so jobs holding such rules never run
       * concurrently.
       */
      public boolean isConflicting(ISchedulingRule rule)
      {
         if ( rule instanceof MySchedulingRule )
         {
            return true;
         }
         return false;
      }
   }
}
