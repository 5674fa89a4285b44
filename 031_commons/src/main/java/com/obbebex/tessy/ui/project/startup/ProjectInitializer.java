/*
 * Decides which project to open at startup and loops until one opens or the user gives up. It
 * initializes the project service and starts with the service's initial project. Whenever there is
 * no project or opening fails, it falls back to a choice dialog, or to the create flow when no
 * projects are known. A failed open that reports a needed database update offers the update and,
 * after it succeeds, retries the same descriptor. createProject repeats the New Project dialog
 * until creation succeeds or the user cancels.
 */
package com.obbebex.tessy.ui.project.startup;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.project.api.ProjectActionConfiguration;
import com.obbebex.tessy.model.project.api.ProjectConfiguration;
import com.obbebex.tessy.model.project.api.ProjectDescriptor;
import com.obbebex.tessy.model.project.api.ProjectStatus;
import com.obbebex.tessy.model.project.api.TessyProjectService;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.ui.commons.UI;

/**
 * Opens the project the program starts with: the initial project of the project service (the one
 * selected last), else the one the user chooses from the known projects. When there is none, the
 * user may create the first project (the project service's create action). A project whose
 * database is older is opened after the user agreed to update it.
 */
public class ProjectInitializer {

    /**
     * Must run in the display thread.
     *
     * @return the open project, or null when the user chose none or there is none to open
     */
    public Project initProject() {
        TessyProjectService service = Services.require(TessyProjectService.class);
        IStatus initialized = service.initialize(null);
        // Only ERROR stops startup; a warning or info status from initialize still goes on to open
        // a project.
        if (initialized.getSeverity() == IStatus.ERROR) {
            UI.error("Open Project", initialized);
            return null;
        }
        ProjectDescriptor descriptor = service.getInitialProject();
        // Each round either returns or clears the descriptor so that the next round asks the user,
        // except after a successful database update, which retries the same descriptor.
        while (true) {
            if (descriptor == null) {
                descriptor = chooseProject(service);
                if (descriptor == null) {
                    return null;
                }
            }
            ProjectStatus status = service.execute(ProjectActionConfiguration.openProject(descriptor));
            // A canceled open that is not an error shows no message and is not retried; the user
            // is asked to choose a project instead.
            if (!status.isError() && !status.isCanceled()) {
                return service.getOpenProject();
            }
            // The question is asked first; if the user declines, the condition is false and the
            // else branch still shows the error when the status is one.
            if (status.isIssue(ProjectStatus.Issue.PROJECT_NEEDS_DATABASE_UPDATE)
                    && MessageDialog.openQuestion(UI.getShell(), "Open Project", status.getMessage() + " Update it now?")) {
                try {
                    service.updateDatabase(descriptor);
                    // continue skips the reset below, so the loop opens the updated descriptor
                    // again.
                    continue;
                } catch (RuntimeException e) {
                    // A failed update is reported and the user then picks a project, which may be
                    // the same one again.
                    UI.error("Open Project", e.getMessage());
                }
            } else if (status.isError()) {
                UI.error("Open Project", status.toStatus());
            }
            // Forces chooseProject on the next round.
            descriptor = null;
        }
    }

    private static ProjectDescriptor chooseProject(TessyProjectService service) {
        // With no known projects the list would be empty, so the user is offered the create flow
        // instead; declining ends startup with no project.
        if (service.getProjects().isEmpty()) {
            if (!MessageDialog.openQuestion(UI.getShell(), "Open Project", "There is no project to open. Create a new project?")) {
                return null;
            }
            return createProject(service);
        }
        ElementListSelectionDialog dialog = new ElementListSelectionDialog(UI.getShell(), new LabelProvider() {
            @Override
            public String getText(Object element) {
                return ((ProjectDescriptor) element).getLocation();
            }
        });
        dialog.setTitle("Open Project");
        dialog.setMessage("Choose the project to open:");
        dialog.setMultipleSelection(false);
        dialog.setElements(service.getProjects().toArray());
        // Cancel, or OK with nothing selected, returns null, and initProject then ends with no
        // project.
        if (dialog.open() != Window.OK || dialog.getFirstResult() == null) {
            return null;
        }
        return (ProjectDescriptor) dialog.getFirstResult();
    }

    public static ProjectDescriptor createProject(TessyProjectService service) {
        NewProjectDialog dialog = new NewProjectDialog(UI.getShell());
        // The same dialog object is reopened after a failure, and its fields are filled from the
        // last confirmed values, so the user can correct them.
        while (dialog.open() == Window.OK) {
            ProjectConfiguration configuration = new ProjectConfiguration();
            configuration.setName(dialog.name);
            configuration.setProjectRoot(dialog.projectRoot);
            ProjectStatus status = service.execute(ProjectActionConfiguration.createProject(configuration));
            // The created descriptor comes back as the status result, and initProject opens it on
            // its next round.
            if (!status.isError()) {
                return status.getResult();
            }
            UI.error("New Project", status.toStatus());
        }
        // Reached only when the user leaves the dialog without OK.
        return null;
    }

    /** Asks for the name and the project root of a new project. */
    private static class NewProjectDialog extends Dialog {

        private Text nameText;
        private Text rootText;
        /**
         * Start empty and change only in okPressed, so they always hold the values last confirmed
         * with OK.
         */
        private String name = "";
        private String projectRoot = "";

        NewProjectDialog(Shell shell) {
            super(shell);
        }

        @Override
        protected void configureShell(Shell shell) {
            super.configureShell(shell);
            shell.setText("New Project");
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            // The cast relies on the base dialog area using a GridLayout; two columns put each
            // label beside its text field.
            Composite area = (Composite) super.createDialogArea(parent);
            ((GridLayout) area.getLayout()).numColumns = 2;
            new Label(area, SWT.NONE).setText("Name:");
            nameText = new Text(area, SWT.BORDER);
            nameText.setText(name);
            nameText.setLayoutData(new GridData(300, SWT.DEFAULT));
            new Label(area, SWT.NONE).setText("Project root:");
            rootText = new Text(area, SWT.BORDER);
            rootText.setText(projectRoot);
            rootText.setLayoutData(new GridData(300, SWT.DEFAULT));
            return area;
        }

        @Override
        protected void okPressed() {
            // Values are read before super.okPressed closes the dialog and disposes the text
            // widgets; surrounding blanks are trimmed.
            name = nameText.getText().trim();
            projectRoot = rootText.getText().trim();
            super.okPressed();
        }
    }
}
