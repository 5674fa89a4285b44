/*
 * Builds the preference page that sets default directories for the import, export and add-source
 * dialogs and turns each confirmation dialog on or off. The workbench calls init first, which
 * binds the page to the shared Tessy preference store. createFieldEditors then places each editor
 * inside one of two titled groups. The inherited page loads their values from that store and
 * writes them back when the user applies or confirms.
 */
package com.obbebex.tessy.ui.preferences.pages;

import com.obbebex.tessy.ui.commons.preferences.AttributedDirectoryFieldEditor;
import com.obbebex.tessy.ui.preferences.TessyPreferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class DialogPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
	public DialogPreferencePage()
	{
		// FLAT keeps the page from re-laying out the field editor parent to match the editors'
		// column counts, which would not fit editors that sit in nested group composites rather
		// than directly in that parent.
		super(FLAT);
	}

	@Override
	protected void createFieldEditors()
	{
		Composite parent = getFieldEditorParent();
		parent.setLayout(new GridLayout());

		Group dirs = new Group(parent, SWT.NONE);
		dirs.setLayout(new GridLayout());
		dirs.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		dirs.setText("Default Directories");

		// Each field editor's constructor sets a grid layout on the composite it is given, sized
		// to its own number of controls, so editors that share this composite must need the same
		// number of columns.
		Composite importComposite = new Composite(dirs, SWT.NONE);
		importComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		addField(new AttributedDirectoryFieldEditor("dialog.importExportTestObjectDirectory", "Import/Export Test Object", importComposite, "$(PROJECTROOT)"));
		addField(new AttributedDirectoryFieldEditor("dialog.importExportModuleDirectory", "Export Module", importComposite, "$(PROJECTROOT)"));
		addField(new AttributedDirectoryFieldEditor("dialog.addSourceFileDirectory", "Add Source File", importComposite, "$(PROJECTROOT)"));
		addField(new AttributedDirectoryFieldEditor("dialog.addIncludeDirectory", "Add Include", importComposite, "$(PROJECTROOT)"));

		Group confirmDialog = new Group(parent, SWT.NONE);
		confirmDialog.setLayout(new GridLayout());
		confirmDialog.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		confirmDialog.setText("Confirmation Dialogs");

		// All confirmation checkboxes share this composite, which gives a single column of them
		// inside the group.
		Composite confirmComposite = new Composite(confirmDialog, SWT.NONE);
		confirmComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		addField(new BooleanFieldEditor("dialog.confirmDelete", "Show confirmation dialog when deleting elements", confirmComposite));
		addField(new BooleanFieldEditor("dialog.confirmOverwrite", "Show confirmation dialog when overwriting elements", confirmComposite));
		addField(new BooleanFieldEditor("dialog.confirmReplaceTestSpecification", "Show confirmation dialog when replacing an existing test specification", confirmComposite));
		// This key and the last one use different prefixes from the dialog keys. The stored value
		// is shared with any code that reads the same key, so renaming it here alone disconnects
		// the checkbox.
		addField(new BooleanFieldEditor("interface.confirmStubChange", "Show confirmation dialog when changing module stub settings", confirmComposite));
		addField(new BooleanFieldEditor("dialog.confirmRenumber", "Show confirmation dialog when renumbering test cases", confirmComposite));
		addField(new BooleanFieldEditor("dialog.confirmDeleteDynamic", "Show confirmation dialog when deleting dynamic objects", confirmComposite));
		addField(new BooleanFieldEditor("dialog.confirmDeleteVariable", "Show confirmation dialog when deleting variables", confirmComposite));
		addField(new BooleanFieldEditor("dialog.confirmSetSemanticEqual", "Show confirmation dialog when setting elements semantic equal", confirmComposite));
		addField(new BooleanFieldEditor("dialog.confirmRestart", "Show confirmation dialog when Tessy needs to restart", confirmComposite));
		addField(new BooleanFieldEditor("dialog.confirmReplace", "Show confirmation dialog when replacing an existing project during import", confirmComposite));
		addField(new BooleanFieldEditor("dialog.confirmDeleteProject", "Show confirmation dialog when deleting a project", confirmComposite));
		addField(new BooleanFieldEditor("dialog.confirmUpdateDatabase", "Show confirmation dialog when updating the database", confirmComposite));
		addField(new BooleanFieldEditor("dialog.confirmUpdateConfiguration", "Show confirmation dialog when updating the project configuration", confirmComposite));
		addField(new BooleanFieldEditor("cteview.restarted", "Show dialog when CTE has been restarted", confirmComposite));
	}

	@Override
	public void init(IWorkbench workbench)
	{
		// Runs before the editors are created and loaded, so they read from and store into the
		// Tessy preference store.
		setPreferenceStore(TessyPreferences.getInstance().getPreferenceStore());
	}
}
