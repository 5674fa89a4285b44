package com.obbebex.ite.application.helper;

import com.obbebex.ite.application.Activator;
import com.obbebex.ite.common.util.BundleContextServiceLookup;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.model.project.api.ProjectService;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * The current project of the program, and the dialog that selects it.
 */
public final class ProjectHelper {

	private static final ProjectHelper INSTANCE = new ProjectHelper();

	private ProjectHelper() {
	}

	public static ProjectHelper getInstance() {
		return INSTANCE;
	}

	private static ProjectService getProjectService() {
		// The service is looked up on every call, so the service registered at that moment is the
		// one used.
		return new BundleContextServiceLookup(Activator.getContext()).requireService(ProjectService.class);
	}

	/**
	 * Returns the current project, or null.
	 */
	public Project getCurrentProject() {
		return getProjectService().getCurrentProject();
	}

	/**
	 * Returns the id of the current project, or -1 when there is none.
	 */
	public long getCurrentProjectID() {
		Project project = getCurrentProject();
		return project == null ? -1 : project.getProjectId();
	}

	/**
	 * Returns the name of the current project, or null.
	 */
	public String getCurrentProjectName() {
		Project project = getCurrentProject();
		return project == null ? null : project.getName();
	}

	/**
	 * Lets the user choose one of the local projects, which becomes the current project.
	 * forceSelection: the dialog is shown again until a project is chosen (while there is one).
	 * localLogin: local projects are listed; they are the only ones kept here.
	 */
	public void showProjectDialog(boolean forceSelection, boolean localLogin, Shell shell) {
		ProjectService service = getProjectService();
		List<? extends Project> projects = service.getLocalProjects();
		// With no local projects the dialog is never shown and the current project stays as it is.
		// forceSelection cannot loop on an empty list.
		while (!projects.isEmpty()) {
			ProjectDialog dialog = new ProjectDialog(shell, projects, service.getCurrentProject());
			// Cancel, or OK with nothing selected, counts as no choice; with forceSelection the
			// dialog opens again.
			if (dialog.open() == Window.OK && dialog.selected != null) {
				service.setCurrentLocalProject(dialog.selected);
				return;
			}
			if (!forceSelection) {
				return;
			}
		}
	}

	private static class ProjectDialog extends Dialog {

		private final List<? extends Project> projects;
		private Project selected;

		ProjectDialog(Shell shell, List<? extends Project> projects, Project current) {
			super(shell);
			this.projects = projects;
			// Starts as the current project, so OK without touching the list confirms it. It is
			// null when there is no current project.
			this.selected = current;
		}

		@Override
		protected void configureShell(Shell shell) {
			super.configureShell(shell);
			shell.setText("Select Project");
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite area = (Composite) super.createDialogArea(parent);
			final org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(area, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
			list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			for (Project project : projects) {
				list.add(project.getName());
				// The current project is marked by equals, not by identity.
				if (project.equals(selected)) {
					list.select(list.getItemCount() - 1);
				}
			}
			// Items are added in the order of projects, so the selection index is also the index
			// into projects.
			list.addListener(SWT.Selection, event -> selected = projects.get(list.getSelectionIndex()));
			// A double-click or Enter confirms the selection as OK does.
			list.addListener(SWT.DefaultSelection, event -> okPressed());
			return area;
		}
	}
}
