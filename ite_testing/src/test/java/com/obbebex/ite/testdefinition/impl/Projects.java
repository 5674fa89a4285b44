package com.obbebex.ite.testdefinition.impl;

import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.model.project.impl.ProjectServiceImpl;
import com.obbebex.ite.model.project.impl.ProjectTypeServiceImpl;

import java.io.File;

import org.junit.rules.TemporaryFolder;

/**
 * Test helper: local projects made by the model platform's project service in a temporary
 * workspace.
 */
public final class Projects
{
    private Projects()
    {
    }

    public static Project create(TemporaryFolder workspace, String name) throws Exception
    {
        final File root = workspace.getRoot();
        ProjectServiceImpl service = new ProjectServiceImpl();
        // Projects are made under the temporary folder, so each test starts with an empty
        // workspace.
        service.setWorkspaceLocationService(() -> root);
        service.setProjectTypeService(new ProjectTypeServiceImpl());
        service.activate();
        // The project's directory is named after the project, right below the workspace root.
        return service.createLocalProject(null, name, new File(root, name));
    }

    /** Forgets the open stores, as a restart does. */
    public static void restart()
    {
        // Tests call this between writing and reading, so what they read back must come from what
        // was stored.
        Store.closeAll();
    }
}
