/*
 * Base for the project handlers that restart the workbench. Subclasses call showDialog before
 * restarting; it shows an information box titled with getCommandName unless the
 * "dialog.confirmRestart" preference is false.
 */
package com.obbebex.tessy.application.handler;

import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.preferences.api.TessyPreferenceService;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.widgets.Shell;

abstract class AbstractProjectHandler extends AbstractHandler {
	private final TessyPreferenceService preferences;
	
	AbstractProjectHandler() {
		this.preferences =	Services.require(TessyPreferenceService.class);
	}
	protected void showDialog(Shell shell) {
		boolean doShow = preferences.getBoolean("dialog.confirmRestart");
		if (!doShow) return; //show only if it is not turned off.
		
		MessageDialogWithToggle dialog = 
		MessageDialogWithToggle.openInformation(shell, this.getCommandName(),
				"Tessy needs to restart now.", 
				"Don't show this again", false, null, null 
		);
		// The toggle starts unticked (false argument) and is read after the modal box closes;
		// ticking it stores false, so later calls return before opening anything.
		if (dialog.getToggleState()) {
			//don't show again.
			preferences.setValue("dialog.confirmRestart", false);
		}
	}
	protected abstract String getCommandName();
}
