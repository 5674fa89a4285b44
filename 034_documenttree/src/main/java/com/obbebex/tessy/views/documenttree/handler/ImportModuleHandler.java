/*
 * Imports data into the selected document tree element from files the user picks. For a folder
 * container, selectTMBFile collects one or more .tmb paths and remembers the folder per project.
 * MultiTMBJob then schedules one TMBImporter job per file, waits for them in order and reports
 * their errors together. For a test object, an ImportDialog supplies the file, type and options
 * for a single ImportTestObjectJob. An empty selection, or an element of any other type, does
 * nothing.
 */
package com.obbebex.tessy.views.documenttree.handler;

import com.obbebex.tessy.model.common.api.FolderContainer;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.services.common.ProgressAdapter;
import com.obbebex.tessy.services.common.ProjectSchedulingRule;
import com.obbebex.tessy.services.importer.TMBImporter;
import com.obbebex.tessy.services.jobs.ImportTestObjectJob;
import com.obbebex.tessy.views.documenttree.Activator;
import com.obbebex.tessy.views.documenttree.dialog.ImportDialog;
import com.obbebex.tessy.views.documenttree.viewer.DocumentTreeViewer;
import com.obbebex.ui.icons.common.Icon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.progress.IProgressConstants;

public class ImportModuleHandler extends AbstractDocumentTreeViewHandler {
	/** {@inheritDoc} */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		List<TessyObject<?>> selection = getSelection();
		if (!selection.isEmpty()) {
			DocumentTreeViewer viewer 	= getViewer();
			TessyObject<?> element 		= selection.get(0);

			if (element instanceof FolderContainer) {
				@SuppressWarnings("rawtypes")
				FolderContainer container 	= (FolderContainer) element;
				Project project 			= container.getProject();
				// selectTMBFile returns an empty array rather than null when cancelled, so the
				// loop runs zero times and the empty list ends the command.
				String [] tmbFiles 			= selectTMBFile(viewer.getControl().getShell(), project);
				List<String> fileList		= new ArrayList<String>(tmbFiles.length);
				for(String tmbFile: tmbFiles) {
					if (tmbFile != null) {
						fileList.add(tmbFile);
					}
				}


				if (fileList.isEmpty()) {
					return null;
				}
				MultiTMBJob job = new MultiTMBJob(container, fileList);
				// Unlike the test object branch, this job is given no scheduling rule; each
				// per-file import job it starts carries one.
				job.setProperty(IProgressConstants.ICON_PROPERTY, Icon.IMPORT.getImageDescriptor());
				job.setUser(true);
				job.schedule();
			} else if (element instanceof TestObject) {
				ImportDialog dialog = new ImportDialog(HandlerUtil.getActiveShell(event), (TestObject) element);
				if (dialog.open() == Dialog.OK) {
					String fileName 	= dialog.getFileName();
					String importType 	= dialog.getImportType();
					// The dialog asks whether to append test cases; the job takes the opposite,
					// whether to reset the test object first.
					boolean resetTestObject	= !dialog.isAppendTestcases();
					boolean updatePassing 	= dialog.isUpdatePassing();

					Job job = new ImportTestObjectJob((TestObject) element, fileName, importType, resetTestObject, updatePassing, null);
					job.setProperty(IProgressConstants.ICON_PROPERTY, Icon.IMPORT.getImageDescriptor());


					try {
						job.setRule(new ProjectSchedulingRule());
						job.setUser(true);
						job.schedule();
					} catch (Exception e) {
						IStatus status = new Status(IStatus.ERROR, "com.obbebex.tessy.views.documenttree", e.getMessage());
						ErrorDialog.openError(viewer.getControl().getShell(), String.format("Import %s File", importType), String.format("Error while importing file `%s`:", fileName), status);
					}
				}
			}
		}

		return null;
	}


	/**
	 * Returns a string array with the selected file(s).
	 */
	private String [] selectTMBFile(Shell shell, Project project) {
		FileDialog dlg = new FileDialog(shell, 4098);
		dlg.setText("Open Tessy Module Backup");
		// The last used folder is stored per project under the project name plus ":LastTMBFolder",
		// so projects don't share it; with nothing stored yet, the dialog starts in the project
		// root.
		String directoryKey = project.getName() + ":LastTMBFolder";
		IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();
		String directoryValue = preferenceStore.getString(directoryKey);
		if (directoryValue.isEmpty())
			directoryValue = project.getProjectRoot().getAbsolutePath();
		dlg.setFilterPath(directoryValue);
		String [] filterExt = new String[] {"*.tmb", "*.*"};
		dlg.setFilterExtensions(filterExt);

		if (dlg.open() != null) {
			// getFileNames gives bare names relative to the filter path, so each is joined with
			// that folder: selecting a.tmb and b.tmb in folder D gives D/a.tmb and D/b.tmb.
			String path = dlg.getFilterPath();
			String [] filenames = dlg.getFileNames();
			for (int i = 0; i < filenames.length; ++i)
				filenames[i] = new java.io.File(path, filenames[i]).getPath();
			// The folder is saved only after a confirmed selection, so cancelling keeps the
			// previous value.
			preferenceStore.setValue(directoryKey, path);
			return filenames;
		}

		return new String[0];
	}

	/**
	 * A Job to import multiple TMB files.
	 */
	private static class MultiTMBJob extends Job {
		/**
		 * The container that receives every imported file, and a copy of the file paths, so later
		 * changes to the caller's collection don't reach the job.
		 */
		private final FolderContainer<?>	container;
		private final List<String> 			tmbFiles;

		public MultiTMBJob(FolderContainer<?> container, Collection<? extends String> tmbFiles) {
			super(String.format("Import %d file(s)", tmbFiles.size()));
			this.container 		= container;
			this.tmbFiles 		= new ArrayList<String>(tmbFiles);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			ProgressAdapter progress = ProgressAdapter.convert(monitor);
			Queue<Job> joblist = new LinkedList<Job>();
			MultiStatus errorsStatus = new MultiStatus("com.obbebex.tessy.views.documenttree",
					1,
					"Errors occurred while attempting to import tmb files.",
					null);

			try {
				// Each file gets 100 units of the total, so three files give 300 units, and each
				// import job reports into its own 100-unit child.
				progress.beginTask("Importing files...", tmbFiles.size()*100);

				for (String tmbFile : tmbFiles) {
					TMBImporter.ImportJob importJob = new TMBImporter.ImportJob((FolderContainer) container, tmbFile,
							progress.newChild(100));
					joblist.add(importJob);
					// Set the Job properties
					importJob.setProperty(IProgressConstants.ICON_PROPERTY, Icon.MODULE.getImageDescriptor());	

					importJob.setRule(new ProjectSchedulingRule());
					importJob.schedule();
				}
			} finally { // wait for every job that was scheduled, in order
				// Jobs are joined in the order they were scheduled, so this job finishes only
				// after all of them; the finally block also waits for those already scheduled if
				// scheduling a later one throws.
				while(!joblist.isEmpty()) {
					try {
						// The job leaves the queue before the join, so if the wait is interrupted,
						// its result is never checked and the loop moves on to the next job.
						Job nextJob 		= joblist.poll();
						nextJob.join();
						IStatus jobStatus = nextJob.getResult();
						
						// If we get error add it to the errorsStatus.
						if(jobStatus != null && jobStatus.getSeverity() == IStatus.ERROR) {
							errorsStatus.add(jobStatus);
						}
					} catch(InterruptedException e) {
						// interrupted while waiting; continue with the next job
					}
				}
				progress.done();	
			}

			// The MultiStatus stays OK while no child has been added, so any ERROR result from an
			// import makes this job return the combined status instead.
			if(errorsStatus.isOK()) {
				return Status.OK_STATUS;
			}
			
			return errorsStatus;
		} //end run
	}//end private static class MultiTMBJob
}
