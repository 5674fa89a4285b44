/*
 * Shows the project's configuration XML file path, passed through project.collapse, after a fixed
 * label in the status line; with no project the text is empty.
 */
package com.obbebex.tessy.application.status;

import com.obbebex.tessy.model.common.api.Project;

/**
 * Config file contribution to workbench status line
 *
 */
public class ConfigFileContributionItem extends ProjectContributionItem {

    @Override
    protected String getLabel() {
        return "Configuration File: "; //$NON-NLS-1$
    }
    @Override
    protected String getText(Project project) {
        return project == null ? "" : project.collapse(project.getConfigurationXmlFile().getAbsolutePath()); //$NON-NLS-1$
    }
}
