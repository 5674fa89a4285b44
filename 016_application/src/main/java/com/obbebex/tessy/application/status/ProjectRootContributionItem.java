package com.obbebex.tessy.application.status;

import com.obbebex.tessy.model.common.api.Project;

/**
 * Project root contribution to workbench status line
 * 
 */
public class ProjectRootContributionItem extends ProjectContributionItem {

	@Override
	protected String getLabel() {
		return "Project Root: "; //$NON-NLS-1$
	}

	@Override
	protected String getText(Project project) {
		// Shows the absolute root path uncollapsed; no project gives empty text.
		return project == null ? "" : project.getProjectRoot().getAbsolutePath(); //$NON-NLS-1$
	}
}
