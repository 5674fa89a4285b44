package com.obbebex.tessy.ui.project.startup;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.project.api.ProjectActionConfiguration;
import com.obbebex.tessy.model.project.api.ProjectDescriptor;
import com.obbebex.tessy.model.project.api.ProjectStatus;
import com.obbebex.tessy.model.project.api.TessyProjectService;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.ui.commons.UI;

/**
 * Opens the project the program starts with: the initial project of the project service (the one
 * selected last), else the one the user chooses from the known projects.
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
        if (initialized.getSeverity() == IStatus.ERROR) {
            UI.error("Open Project", initialized);
            return null;
        }
        ProjectDescriptor descriptor = service.getInitialProject();
        while (true) {
            if (descriptor == null) {
                descriptor = chooseProject(service);
                if (descriptor == null) {
                    return null;
                }
            }
            ProjectStatus status = service.execute(ProjectActionConfiguration.openProject(descriptor));
            if (!status.isError() && !status.isCanceled()) {
                return service.getOpenProject();
            }
            if (status.isError()) {
                UI.error("Open Project", status.toStatus());
            }
            descriptor = null;
        }
    }

    private static ProjectDescriptor chooseProject(TessyProjectService service) {
        if (service.getProjects().isEmpty()) {
            UI.error("Open Project", "There is no project to open.");
            return null;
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
        if (dialog.open() != Window.OK || dialog.getFirstResult() == null) {
            return null;
        }
        return (ProjectDescriptor) dialog.getFirstResult();
    }
}
