package com.obbebex.tessy.application.handler;

import com.obbebex.tessy.model.preferences.ApplicationPreferences;
import com.obbebex.tessy.model.project.api.ProjectDescriptor;
import com.obbebex.tessy.model.project.api.TessyProjectService;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.ui.project.startup.ProjectInitializer;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Creates another project through the project service's create action (the New Project dialog of
 * the start) and reopens the workbench with it, as Select Project does; Select Project lists it
 * from then on.
 */
public class NewProjectHandler extends AbstractProjectHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		TessyProjectService service = Services.require(TessyProjectService.class);
		ProjectDescriptor descriptor = ProjectInitializer.createProject(service);
		// Without a descriptor nothing is stored and the workbench is not restarted.
		if (descriptor != null) {
			// Stored before the restart so the reopened workbench comes up with the new project.
			ApplicationPreferences.setSelectedProject(service.getConfiguration(descriptor).getName());
			showDialog(HandlerUtil.getActiveShell(event));
			PlatformUI.getWorkbench().restart();
		}
		return null;
	}

	@Override
	protected String getCommandName() {
		return "New Project";
	}
}
