package com.obbebex.tessy.ui.commons.preferences;

import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.project.api.TessyProject;
import com.obbebex.tessy.ui.commons.dialog.FileDialogs;

import java.io.File;

import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;

/**
 * A {@link DirectoryFieldEditor} that is aware of {@link Attribute
 * Attributes} in file paths, i.e. ${...}.
 */
public final class AttributedDirectoryFieldEditor extends DirectoryFieldEditor {

	/**
	 * the default value
	 */
	private final String defaultValue;

	/**
	 * A null default is stored as the empty string, so doStore never writes null to the preference
	 * store.
	 */
	public AttributedDirectoryFieldEditor(String name, String labelText, Composite parent, String defaultValue) {
		super(name, labelText, parent);
		this.defaultValue = defaultValue == null ? "" : defaultValue;
	}

	@Override
	protected void doStore() {
		String value = this.getTextControl().getText();
		// An emptied field falls back to the default value instead of storing an empty path.
		if (value.isEmpty()) {
			value = this.defaultValue;
		}
		this.getPreferenceStore().setValue(this.getPreferenceName(), value);
	}

	/**
	 * The dialog is seeded with the expanded path; if that is not an existing directory, it opens
	 * at the project root instead.
	 */
	@Override
	protected String changePressed() {

		// get current value
		String value = getTextControl().getText();

		// expand to absolute path
		value = expand(value);

		// check if existing directory
		if (!new File(value).isDirectory()) {

			// show project files
			value = getProjectRoot();
		}

		// show dialog
		DirectoryDialog dialog = FileDialogs.newOpenDirectoryDialog(value);
		String path = dialog.open();

		if (path != null) {

			// ignore unchanged selection
			if (path.equals(value)) {
				// Returning null tells the editor nothing changed, so an unchanged pick keeps the
				// attribute form the user typed.
				path = null;
			}

			// collapse attributes
			else {
				// The new choice is stored in collapsed ${...} form so it stays portable across
				// project locations.
				path = collapse(path);
			}
		}
		return path;
	}

	/**
	 * The text is expanded before testing, so attribute paths are checked against the real
	 * directory; an empty field counts as valid.
	 */
	@Override
	protected boolean checkState() {

		// get current value
		String value = getTextControl().getText();

		// expand to absolute path
		value = expand(value);

		// check if existing
		if (!value.isEmpty() && !new java.io.File(value).isDirectory()) {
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
