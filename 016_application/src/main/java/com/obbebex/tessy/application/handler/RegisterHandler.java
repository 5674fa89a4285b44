/*
 * Opens the registration dialog seeded with fixed defaults (host "st-server", port 10000) and, on
 * confirmation, reads back the server settings and calls the dialog's license, reminder and trace
 * methods in that order.
 */
package com.obbebex.tessy.application.handler;

import com.obbebex.tessy.application.dialog.RegistrationDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

public class RegisterHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		//TODO restore from settings
		/* state */
		boolean useLocalServer = false;
		String host = "st-server";
		int port = 10000;
		
		// useLocalServer starts false, so the remote host and port are the preselected choice.
		RegistrationDialog  dialog = new RegistrationDialog(HandlerUtil.getActiveShell(event), useLocalServer, host, port) ;
			// 0: dialog confirmed
			if (dialog.open() == 0) {
				//TODO store state
				useLocalServer = dialog.useLocalServer();
				host = dialog.getHost();
				port = dialog.getPort();
				dialog.checkOutLicense();
				dialog.getDays();
				dialog.remindToCheckOut();
				dialog.trace();
			}
		return null;
	}
}
