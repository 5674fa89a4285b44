/*
 * Static access to the open project; the TessyProjectService is resolved once, when the class is
 * initialized, and getCurrent delegates to it.
 */
package com.obbebex.tessy.model.project.api;

import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.service.Services;

public final class TessyProject {

    private static final TessyProjectService projectService = Services.require(TessyProjectService.class);

    private TessyProject() {
        throw new AssertionError();
    }

    public static Project getCurrent() {
        return projectService.getOpenProject();
    }
}
