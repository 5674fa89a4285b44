/*
 * Exports the first selected document tree element to a file in a background job. A module is
 * written as a .tmb backup to a path chosen in a save dialog that selectTMBFile prefills. A test
 * object first asks for pending changes to be saved, then takes the file name, template, export
 * type and value choice from an ExportDialog. An existing target file is deleted after the user
 * agrees, and the job can open the result once it finishes with an OK status. An empty selection,
 * or an element of any other type, does nothing.
 */
package com.obbebex.tessy.views.documenttree.handler;

import com.obbebex.ite.common.util.InternationalDate;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.services.common.ProjectSchedulingRule;
import com.obbebex.tessy.services.exporter.TMBExporter;
import com.obbebex.tessy.services.jobs.ExportTestObjectJob;
import com.obbebex.tessy.ui.commons.service.TessySaveService;
import com.obbebex.tessy.ui.preferences.util.DialogPreferences;
import com.obbebex.tessy.views.documenttree.dialog.ExportDialog;
import com.obbebex.tessy.views.documenttree.viewer.DocumentTreeViewer;

import java.io.File;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class ExportModuleHandler extends AbstractDocumentTreeViewHandler {

	public ExportModuleHandler() {
	}

	/** {@inheritDoc} */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		List<TessyObject<?>> selection 	= getSelection();
		Shell shell = HandlerUtil.getActiveShell(event);
		
		if (!selection.isEmpty()) {
			DocumentTreeViewer viewer 	= getViewer();
			TessyObject<?> element 		= selection.get(0);

			if (element instanceof Module) {
				Module module   = (Module) element;
				String tmbFile 	= selectTMBFile(viewer.getControl().getShell(), module);

				// A null path means the save dialog was cancelled, so no job is created.
				if (tmbFile != null) {
					Job job = new TMBExporter.ExportJob(module, tmbFile);

					try {
						// Problems while scheduling are only printed to the error stream; the user
						// sees no message.
						job.setRule(new ProjectSchedulingRule());
						job.setUser(true);
						job.schedule();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (element instanceof TestObject) {
				TessySaveService saveService = Services.require(TessySaveService.class);
				// If the save query returns false, the export stops before the dialog is shown.
				if(!saveService.querySave(null, true, false, true)) {
					return null;
				}
				ExportDialog dialog = new ExportDialog(HandlerUtil.getActiveShell(event), (TestObject) element);
				if (dialog.open() == Dialog.OK) {
					String fileName = dialog.getFileName();
					String templateFileName = dialog.getTemplateFileName();

					// The template is optional: no template name gives a null file, which is
					// passed on to the job, while a name pointing at a missing file aborts with an
					// error.
					File templateFile = templateFileName == null ? null : new File(templateFileName);
					if (templateFile != null && !templateFile.exists()) {
						MessageDialog.openError(shell, "Export to Excel File", "Template file " + templateFile.getAbsolutePath() + " was not found");
						return null;
					}

					File file = new File(fileName);

					if (file.exists()) {
						boolean ok = MessageDialog.openQuestion(shell, "Export to File", "Export file '" + fileName
								+ "' already exists. Do you want to replace it?");

						if (ok) {
							try {
								// A false result from delete, an exception while deleting, or the
								// file still being present afterwards all abort with the same
								// error message, so the job is not started while the old file
								// remains.
								if (!file.delete()) {
									MessageDialog.openError(shell, "Error deleting file", "Couldn't delete file '" + file.getAbsolutePath()
											+ "'");
									return null;
								}
							} catch (Throwable e) {
								e.printStackTrace();
								MessageDialog.openError(shell, "Error deleting file", "Couldn't delete file '" + file.getAbsolutePath()
										+ "'");
								return null;
							}
							if (file.exists()) {
								MessageDialog.openError(shell, "Error deleting file", "Couldn't delete file '" + file.getAbsolutePath()
										+ "'");
								return null;
							}
						} else {
							// Declining to replace the file cancels the whole export.
							return null;
						}
					}

					Job job = new ExportTestObjectJob((TestObject) element, templateFile, fileName, dialog.getExportType(), dialog.isActualValues(), null);

					try {
						job.setRule(new ProjectSchedulingRule());
						job.setUser(true);
						if (dialog.getOpenAfterExport()) {


							// The listener runs when the job is done and launches the exported
							// file with the system's associated program, but only if the job's
							// result is OK.
							job.addJobChangeListener(new JobChangeAdapter() {
								@Override
								public void done(IJobChangeEvent event) {
									if (event.getResult().isOK()) {									
										try {
											Program.launch(fileName);
										} catch (Exception e) {
											MessageDialog.openError(shell, "Error opening file", "Couldn't open file '" + fileName + "'");									
										}
									}
								};

							});

						}

						job.schedule();

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}

		}
		return null;
	} 


	private String selectTMBFile(Shell shell, Module module) {
		FileDialog dlg = new FileDialog(shell, 8192);
		dlg.setText("Save Tessy Module Backup");
		String directoryKey = DialogPreferences.getDirectory("dialog.importExportModuleDirectory", module);
		dlg.setFilterPath(directoryKey);
		// Suggests a name built from the module name and the current date-time: for a module named
		// Calc, this is Calc_ followed by the timestamp and .tmb.
		String value = String.format("%s_%s.tmb", module.getName(), InternationalDate.basicDateTime());

		dlg.setFileName(value);
		String [] filterExt = new String[] {"*.tmb", "*.*"};
		dlg.setFilterExtensions(filterExt);
		// With overwrite set, the dialog asks for confirmation when the chosen file already
		// exists.
		dlg.setOverwrite(true);

		// Returns the chosen path, or null when the dialog is cancelled.
		return dlg.open();
	}

}
