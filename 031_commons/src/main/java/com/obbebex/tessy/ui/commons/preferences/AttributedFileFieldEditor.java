package com.obbebex.tessy.ui.commons.preferences;

import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.project.api.TessyProject;
import com.obbebex.tessy.ui.commons.dialog.FileDialogs;

import java.io.File;

import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;

/**
 * A {@link FileFieldEditor} that is aware of {@link Attribute Attributes} in
 * file paths, i.e. ${...}.
 */
public final class AttributedFileFieldEditor extends FileFieldEditor {

	/**
	 * The default value
	 */
	private final String defaultValue;

	/**
	 * A null default is stored as the empty string, so doStore never writes null to the preference
	 * store.
	 */
	public AttributedFileFieldEditor(String name, String labelText, Composite parent, String defaultValue) {
		super(name, labelText, parent);
		this.defaultValue = defaultValue == null ? "" : defaultValue;
	}

	@Override
	protected void doStore() {
		String value = getTextControl().getText();
		// An emptied field falls back to the default value instead of storing an empty path.
		if (value.isEmpty()) {
			value = this.defaultValue;
		}
		getPreferenceStore().setValue(getPreferenceName(), value);
	}

	/**
	 * Unlike the directory editor, there is no project-root fallback; the dialog opens with
	 * whatever the expanded text is.
	 */
	@Override
	protected String changePressed() {

		// get current value
		String value = getTextControl().getText();

		// expand to absolute path
		value = expand(value);

		// show dialog
		FileDialog dialog = FileDialogs.newOpenFileDialog(value);
		String path = dialog.open();
		if (path != null) {

			// ignore unchanged selection
			if (path.equals(value)) {
				// Returning null means no change, which keeps the attribute form the user typed.
				path = null;
			}

			// collapse attributes
			else {
				path = collapse(path);
			}
		}
		return path;
	}

	/**
	 * The text is expanded before the existence test; an empty field is valid, and a directory
	 * path fails because isFile is required.
	 */
	@Override
	protected boolean checkState() {

		// get current value
		String value = getTextControl().getText();

		// expand to absolute path
		value = expand(value);

		// check if existing
		if (!value.isEmpty() && !new File(value).isFile()) {
			showErrorMessage(getErrorMessage());
			return false;
		}

		// ok
		clearErrorMessage();
		return true;
	}

	/**
	 * @see Project#expand(String)
	 */
	private static String expand(String path) {
		return getProject().expand(path);
	}

	/**
	 * @see Project#collapse(String)
	 */
	private static String collapse(String path) {
		return getProject().collapse(path);
	}

	/**
	 * @return the absolute path to the project files
	 */
	private static String getProjectRoot() {
		return getProject().getProjectRoot().getAbsolutePath();
	}

	/**
	 * @return the current {@link Project}
	 * @see TessyProject#getCurrent()
	 */
	private static Project getProject() {
		return TessyProject.getCurrent();
	}
}
