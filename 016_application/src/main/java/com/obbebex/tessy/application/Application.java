/*
 * Runs the application and connects its lifecycle to shared ApplicationPreferences flags. The
 * constructor marks the application as not ready. start then records install paths, registers the
 * shutdown and restart command handlers and a UI service, reads the validation level, marks the
 * application ready and blocks in the workbench. When the workbench returns, start resets the
 * flags, unregisters the handlers and maps the workbench return code to an exit code. The command
 * handlers cancel background jobs before running on the UI thread. Static helpers share one
 * console and can reset the saved layout or show the support perspective.
 */
package com.obbebex.tessy.application;

import com.obbebex.ite.model.command.api.CommandHandler;
import com.obbebex.ite.model.command.api.CommandService;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.application.service.UIServiceComponentImpl;
import com.obbebex.tessy.model.preferences.ApplicationPreferences;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.plot.chart.PlotFileGenerator;
import com.obbebex.tessy.ui.commons.ConsoleAccess;
import com.obbebex.tessy.ui.commons.service.UIServiceComponent;
import com.obbebex.ui.commons.UI;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.console.MessageConsole;

/**
 * This class controls all aspects of the application's execution
 */
public class Application implements IApplication {
	/**
	 * A single console wrapper shared by every static helper below.
	 */
	private final static ConsoleAccess consoleAccess = new ConsoleAccess();

	/**
	 * Creates a new <code>Application</code> object
	 */
	public Application() {
		// initialize settings on startup
		ApplicationPreferences.setHeadlessMode(false);
		ApplicationPreferences.setApplicationReady(false);
		ApplicationPreferences.setOpenProject(null);
		ApplicationPreferences.setExecutionValidation(0);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.IApplicationContext
	 * )
	 */
	public Object start(IApplicationContext context) {
		// The node is obtained before the workbench runs so that its "project" child can be
		// removed after shutdown.
		Preferences nodes = Preferences.userNodeForPackage(Activator.class);
		Display display = PlatformUI.createDisplay();

		/*
		 * let's go
		 */
		int returnCode = 0;

		// Handlers are registered before the workbench starts and removed only after it returns,
		// so commands can be handled for the workbench's whole lifetime.
		initRegistry();
		setCommandHandlers();
		
		/*
		 * register UI service component
		 */
		Activator.getBundleContext().registerService(UIServiceComponent.class,
				new UIServiceComponentImpl(), null);
		
		// If the argument cannot be parsed as an integer (including a null value), the exception
		// is swallowed and the level stays at 0, as set in the constructor.
		try{
			/*
			 * read execution validation level from the command line
			 */
		
			int level = Integer.parseInt(FileUtilities.getCommandLineArgument("-executionValidation"));
			ApplicationPreferences.setExecutionValidation(level);
		} catch (NumberFormatException e) {}
		
		
		/*
		 * initialize plot file generator instance
		 */
		PlotFileGenerator.initializeInstance(null);
		
		/*
		 * application is ready now
		 */
		ApplicationPreferences.setApplicationReady(true);	

		try {
			try{
				// Blocks until the workbench closes, then yields one of the PlatformUI return
				// codes.
				returnCode = PlatformUI.createAndRunWorkbench(display,
					new ApplicationWorkbenchAdvisor());
			}finally{
				// Resetting these in finally clears the ready flag and the open project even if
				// the workbench throws.
				ApplicationPreferences.setApplicationReady(false);
				ApplicationPreferences.setOpenProject(null);
				ApplicationPreferences.setIgnoreCommandLineArguments(false);
			}
			removeCommandHandlers();
			/*
			 * cleanup after shutdown
			 */
			try{
				// Failures are only printed, so the return code is still mapped to an exit code.
				nodes.node("project").removeNode();
			}catch(Throwable t){
				t.printStackTrace();
			}
			
			/*
			 * check execution
			 */
			if (returnCode == PlatformUI.RETURN_RESTART) {
				// A requested restart sets the ignore-command-line-arguments flag before asking
				// the platform to relaunch.
				ApplicationPreferences.setIgnoreCommandLineArguments(true);
				return IApplication.EXIT_RESTART;
			}else if (returnCode == PlatformUI.RETURN_UNSTARTABLE) {
				ApplicationPreferences.setIgnoreCommandLineArguments(true);
				String projectName = ApplicationPreferences.getSelectedProject();

				// The failed project is cleared before relaunching, and its name is kept only for
				// the error message.
				ApplicationPreferences.setSelectedProject(null);
				IStatus status = new Status(
						IStatus.ERROR, Activator.PLUGIN_ID,
						String.format("Failed to open project '%s'.", projectName));
				// The dialog opens while the display still exists, because it is disposed only in
				// the outer finally.
				ErrorDialog.openError(Display.getDefault().getActiveShell(),
						"Open Project",
						"TESSY application couldn't be started and will be restarted.",
						status);
				return IApplication.EXIT_RESTART;
			}
			return IApplication.EXIT_OK;
			
		} finally {
			// Runs on every path, including both EXIT_RESTART returns.
			display.dispose();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.equinox.app.IApplication#stop()
	 */
	public void stop() {
		// Called by the framework, possibly off the UI thread, so the close is marshalled through
		// syncExec and skipped once the display is disposed.
		final IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench == null) {
			return;
		}
		final Display display = workbench.getDisplay();
		display.syncExec(new Runnable() {
			public void run() {
				if (!display.isDisposed()) {
					workbench.close();
				}
			}
		});
	}
	
	/**
	 * Stores the installation paths in the user preferences
	 */
	private void initRegistry() {
		/*
		 * Add installation path to registry
		 */
		try {
			// The node is the sibling "install" under the parent of this package's node; any
			// failure is ignored, so startup continues.
			Preferences nodes = Preferences.userNodeForPackage(Activator.class).parent().node("install");
			nodes.put("Install Path", FileUtilities.getInstallPath());
			nodes.put("Test Area", FileUtilities.getTestArea());
		}catch(Throwable t){
			
		}
	}

	/**
	 * A command handler that executes its work in the UI thread
	 */
	static abstract class UICommandHandler implements
			CommandHandler {
		/**
		 * Volatile because the UI thread writes it inside syncExec and the calling thread reads it
		 * afterwards.
		 */
		volatile IStatus result;

		public IStatus execute(final Map<String, String> parameters,
							   final Set<String> flags) {
			// Unless the "force" flag is given, all background jobs are cancelled and awaited
			// before the command runs.
			if (!flags.contains("force")) {
				shutdownJobs();
			}
			UI.syncExec(new Runnable() {
				public void run() {
					result = doExecute(parameters, flags);
				}
			});
			// syncExec blocks until doExecute finishes, so this is the result of this call.
			return result;
		}

		protected abstract IStatus doExecute(
				Map<String, String> parameters, Set<String> flags);

		protected static void shutdownJobs() {
			/*
			 * Cancel all jobs and wait for them to finish.
			 */
			IJobManager jobManager = Job.getJobManager();
			// A null family cancels every job, and join(null, null) waits for all of them;
			// interruption or cancellation of the wait is ignored, so the command still proceeds.
			jobManager.cancel(null);
			try {
				jobManager.join(null, null);
			} catch (InterruptedException e) {
				// NOP
			} catch (OperationCanceledException e) {
				// NOP
			}
		}
	}

	/**
	 * A command handler to shut down the workbench
	 */
	private static class ShutdownHandler extends UICommandHandler {

		public IStatus doExecute(Map<String, String> parameters,
				Set<String> flags) {
			// The close can be vetoed, in which case CANCEL_STATUS is reported instead of OK.
			final boolean success = PlatformUI.getWorkbench().close();
			if (!success) {
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}
	}

	/**
	 * A command handler to restart the workbench
	 */
	private static class RestartHandler extends UICommandHandler {

		public IStatus doExecute(Map<String, String> parameters,
				Set<String> flags) {
			// The current project is saved so it can be restored if the restart is refused; with
			// {project=Demo}, Demo is selected, and if restart() returns false the previous
			// project is selected again.
			final String currentProjectName = ApplicationPreferences.getSelectedProject(); 
			final String newProjectName = parameters.get("project");
			if (newProjectName != null) {
				ApplicationPreferences.setSelectedProject(newProjectName); 
			}
			
			// An optional "file" parameter is stored as the import file; unlike the project, it is
			// not rolled back on failure.
			final String newProjectFileName = parameters.get("file");
			if (newProjectFileName != null) {
				ApplicationPreferences.setImportFile(newProjectFileName); 
			}
			
			
			final boolean success = PlatformUI.getWorkbench().restart();
			if (!success) {
				ApplicationPreferences.setSelectedProject(currentProjectName);
				return Status.CANCEL_STATUS;
			}
			return Status.OK_STATUS;
		}
	}
	
	/**
	 * Sets all Command Handlers.
	 */
	private void setCommandHandlers() {
		CommandService commandService = Services.require(CommandService.class);
		commandService.setCommandHandler("shutdown", new ShutdownHandler());
		commandService.setCommandHandler("restart", new RestartHandler());
	}
	
	/**
	 * Removes all Command Handlers.
	 */
	private void removeCommandHandlers() {
		CommandService commandService = Services.require(CommandService.class);
		commandService.removeCommandHandler("shutdown");
		commandService.removeCommandHandler("restart");
	}

	/**
	 * initialize console.
	 */
	public static void initConsole() {
		consoleAccess.initConsole();
	}

	/**
	 * resets the workbench
	 */
	public static void resetWorkbench(boolean onExit) {
		// workbench.xml under the instance location's metadata holds the saved workbench layout.
		URL url = Platform.getInstanceLocation().getURL();

		File file = new File(url.getFile(),
				".metadata/.plugins/org.eclipse.ui.workbench/workbench.xml");

		// With onExit the file is deleted when the JVM exits; otherwise it is deleted at once if
		// present; the delete result is not checked.
		if(onExit) {
			file.deleteOnExit();
		} else {
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * has console
	 */
	public static boolean hasConsole() {
		return consoleAccess.hasConsole();
	}

	/**
	 * returns the message console
	 */
	public static MessageConsole getMessageConsole() {
		return consoleAccess.getConsole();
	}

	/**
	 * activate support perspective
	 */
	static void activateSupport() {
		// asyncExec lets callers on any thread return immediately; a failure is printed and also
		// written to the shared console.
		final IWorkbench workbench = PlatformUI.getWorkbench();

		/*
		 * show support perspective
		 */
		workbench.getDisplay().asyncExec(new Runnable() {	
			public void run() {
				try {
					workbench.showPerspective("com.obbebex.tessy.perspective.support", workbench.getActiveWorkbenchWindow());
				} catch (WorkbenchException e) {
					e.printStackTrace();
					log(String.format("Failed to activate perspective; %s\n", e.getMessage()));
				}
			}
		});
	}
	
	/**
	 * put a log message to the console
	 */
	public static void log(String text) {
		consoleAccess.log(text);
	}
}
