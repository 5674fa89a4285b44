/*
 * Closes the current project: clears the selected-project preference so the next start opens none,
 * shows the restart notice, unsets the current local project, then restarts the workbench.
 */
package com.obbebex.tessy.application.handler;

import com.obbebex.ite.model.project.api.ProjectService;
import com.obbebex.tessy.model.preferences.ApplicationPreferences;
import com.obbebex.tessy.model.service.Services;


import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public class CloseProjectHandler extends AbstractProjectHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		/* remove last project name (the one the start opens) */
		ApplicationPreferences.setSelectedProject("");
		
		// The box is modal, so the project stays set until the user closes the notice.
		showDialog(HandlerUtil.getActiveShell(event));
		final ProjectService projectService = Services.require(ProjectService.class);
		projectService.setCurrentLocalProject(null);
		// restart the workbench without a current project
		PlatformUI.getWorkbench().restart();
		return null;
	}
	@Override
	protected String getCommandName() {
		return "Close Project";
	}
}
