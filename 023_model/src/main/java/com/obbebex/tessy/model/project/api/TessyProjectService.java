package com.obbebex.tessy.model.project.api;

import com.obbebex.ite.model.project.api.LocalControllerAccess;
import com.obbebex.ite.model.project.api.ProjectService;
import com.obbebex.ite.workspace.api.WorkspaceLocationService;
import com.obbebex.tessy.model.common.api.Project;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface TessyProjectService {

    LocalControllerAccess getLocalControllerAccess();

    ProjectService getIteProjectService();

    WorkspaceLocationService getWorkspaceLocationService();

    IStatus initialize(IProgressMonitor monitor);

    List<ProjectDescriptor> getProjects();

    /**
     * Looks up a known project descriptor by its identifier, name or file; the three are separate
     * keys and need not agree.
     */
    ProjectDescriptor getDescriptorFromIdentifier(String identifier);

    ProjectDescriptor getDescriptorFromFile(File file);

    ProjectDescriptor getDescriptorFromName(String name);

    ProjectConfiguration getConfiguration(ProjectDescriptor descriptor);

    ProjectDescriptor getSelectedProject();

    ProjectDescriptor getInitialProject();

    Project getOpenProject();

    /**
     * This method checks if a project is open or not.
     *
     * @param descriptor descriptor of the project to check
     * @return {@code true} if the project is open and {@code false} otherwise
     */
    boolean isOpen(ProjectDescriptor descriptor);

    /**
     * Checks a planned action without running it; the returned status tells whether execute would
     * be allowed and, on error, which issue blocks it.
     */
    ProjectStatus validate(ProjectActionConfiguration configuration);

    /**
     * Runs the configured action; an OK status may carry the RESTART flag and a resulting
     * descriptor.
     */
    ProjectStatus execute(ProjectActionConfiguration configuration);

    void updateDatabase(ProjectDescriptor descriptor);

    /**
     * Matches PROJECT_NEEDS_IDENTITY_UPDATE, raised when a project was copied or moved from its
     * original location.
     */
    void updateIdentity(ProjectDescriptor descriptor, boolean consolidate);
}
