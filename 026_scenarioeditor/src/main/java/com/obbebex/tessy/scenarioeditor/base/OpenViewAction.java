package com.obbebex.tessy.scenarioeditor.base;

import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;
import com.obbebex.tessy.scenarioeditor.helper.PluginImages;

import java.io.File;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * 
 * This action provides a mechanism how to open a file from the "File
 * open"-dialog
 * 
 */
public class OpenViewAction extends Action {

	private final IWorkbenchWindow window;

	/**
	 * creates a new default action
	 * 
	 * @param window
	 *            window this action belongs to
	 * @param label
	 *            the label text
	 * @param viewId
	 *            the id
	 */
	public OpenViewAction(final IWorkbenchWindow window, String label,
			String viewId) {
		this.window = window;
		setText(label);
		// The ID is fixed, so viewId is not used.
		setId("com.obbebex.tessy.scenarioeditor.open");
		setImageDescriptor(PluginImages.getImageDescriptorMap("document_time")
				.get("obj16"));
	}

	/**
	 * "open dialog" functionality.
	 * 
	 * @param _shell
	 *            - parent shell
	 * @param _dialogHeader
	 *            - dialog's name
	 * @return the file path is dialog was applied or empty string if cancel
	 *         button was pressed
	 */
	protected String openDialog(Shell _shell, String _dialogHeader) {

		final FileDialog fileDialog = new FileDialog(_shell);

		fileDialog.setText(_dialogHeader);
		fileDialog.setFilterExtensions(new String[] { "*.xml", "*.*" });

		// The dialog's return value is ignored; on cancel getFileNames() is empty, so the result
		// is an empty string.
		fileDialog.open();

		StringBuffer sb = new StringBuffer();
		final String[] parts = fileDialog.getFileNames();
		int ii = 0;
		final int n = parts.length;

		while (ii < n) {
			sb.append(fileDialog.getFilterPath());
			// Adds a separator only if the filter path does not already end with one.
			if (sb.charAt(sb.length() - 1) != File.separatorChar) {
				sb.append(File.separatorChar);
			}
			sb.append(parts[ii]);
			// Each name is followed by a space, for example "C:\dir\a.xml ".
			sb.append(" "); // NON-NLS-1
			ii++;
		}

		return sb.toString();
	}

	public void run() {
		if (window != null) {

			// open dialog
			String result = openDialog(window.getShell(), "New");
			String path = null;
			String name = "name";

			// Needs more than one character; an empty result keeps the default name "name" and a
			// null path.
			if (result != null && result.length() > 1) {
				// The path is everything before the last separator.
				path = result.substring(0, result.lastIndexOf(File.separatorChar));
				// The name leaves out the trailing space; with several files, everything after the
				// last separator, i.e. the last file's name, is used.
				name = result.substring(result.lastIndexOf(File.separatorChar) + 1,
						result.length() - 1);
			}
			ScenarioEditorController.getInstance().initScenario(name, path);

		}
	}

}
