/*
 * Starts the coverage viewer: creates the display, starts the file server, then runs the workbench
 * until it closes. A restart request becomes EXIT_RESTART, and the display is always disposed.
 */
package com.obbebex.tessy.coverageviewer.core;

import com.obbebex.tessy.coverageviewer.misc.FileServer;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * The coverage viewer's entry point: opens the file server the test tool sends its commands to,
 * then runs the workbench.
 */
public class Application implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			// The server is started before the workbench runs, because createAndRunWorkbench only
			// returns when the workbench closes.
			new FileServer().start();
			int returnCode = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
			if (returnCode == PlatformUI.RETURN_RESTART) {
				return IApplication.EXIT_RESTART;
			}
			return IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	public void stop() {
		// If no workbench is running there is nothing to close.
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final Display display = workbench.getDisplay();
		display.syncExec(new Runnable() {
			public void run() {
				// The display may have been disposed before the runnable runs on the UI thread, so
				// it is checked again there.
				if (!display.isDisposed()) {
					workbench.close();
				}
			}
		});
	}
}
