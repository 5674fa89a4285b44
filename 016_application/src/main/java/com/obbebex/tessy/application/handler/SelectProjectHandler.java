/*
 * Lets the user pick a project and restarts only when the pick changes. The current project is
 * read before and after the dialog. On a change, the new name becomes the project the next start
 * opens, the restart notice is shown, and the workbench restarts.
 */
package com.obbebex.tessy.application.handler;

import com.obbebex.ite.application.Activator;
import com.obbebex.ite.application.helper.ProjectHelper;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.tessy.model.preferences.ApplicationPreferences;


import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public class SelectProjectHandler extends AbstractProjectHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ProjectHelper helper = ProjectHelper.getInstance();
		Project oldProject = helper.getCurrentProject();
		// select project
		helper.showProjectDialog(false, Activator.isLocalLogin(), Display.getCurrent().getActiveShell());
		Project currentProject = helper.getCurrentProject() ;
		// backup project name
		if (oldProject != currentProject) {
			// The project the start opens; CloseProjectHandler clears the same preference.
			ApplicationPreferences.setSelectedProject(helper.getCurrentProjectName());
			// show dialog
			showDialog(HandlerUtil.getActiveShell(event));
			// reopen the workbench with the new project
			PlatformUI.getWorkbench().restart();
		}
		return null;
	}

	@Override
	protected String getCommandName() {
		return "Select Project";
	}
	

}
