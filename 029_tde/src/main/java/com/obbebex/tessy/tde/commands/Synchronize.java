/*
 * Command handler that commits pending data through the extension service. It then posts a message
 * to a native main window whose handle is stored in the user preferences.
 */
package com.obbebex.tessy.tde.commands;

import com.obbebex.tessy.cte.api.service.CteExtensionService;
import com.obbebex.tessy.model.service.Services;

import java.util.prefs.Preferences;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.internal.win32.OS;

public class Synchronize
				extends
				AbstractViewCommandHandler {

	public Synchronize() {
		super();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	public Object execute(
								final ExecutionEvent event)
								throws
								ExecutionException {
		
		CteExtensionService	cteExtensionService = Services.require(CteExtensionService.class);
		cteExtensionService.commit(null);

		// The commit comes first, so the window is notified only after committing. Catching
		// Throwable means any failure while reading the preference or posting, including errors,
		// is swallowed, and the command still returns null.
		try	{
			Preferences 	prefs = Preferences.userRoot().node("Obbebex/Tessy-31/Application");
			
			// A handle of 0, the default when the key is missing, means no window was recorded and
			// nothing is posted.
			int             hwnd = prefs.getInt("MainWindow", 0);
			if (0 != hwnd) {
				// notify the main application window
				OS.PostMessage(hwnd, 0x46C, 0, 0);
			}
		} catch (Throwable ex) {
			/* ignore errors */
		}
		return null;
	}
}
