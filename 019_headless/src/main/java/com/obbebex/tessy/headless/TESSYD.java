/*
 * Runs the headless TESSY application under Equinox. start() requests the services, starts the UDP
 * message receiver, opens the initial project and registers "shutdown" and "restart" command
 * handlers. It then polls a volatile exit flag every 100 ms. stop() and the handlers set that flag
 * together with the result and the force option. On leaving, start() clears the application
 * preferences. Unless forced, it also cancels all jobs and waits for them to finish. For a
 * restart, it stores the requested project and import file for the next run.
 */
package com.obbebex.tessy.headless;

import com.obbebex.ite.execution.api.TestRunService;
import com.obbebex.ite.procedure.api.ProcedureService;
import com.obbebex.ite.requirement.api.RequirementDocumentService;
import com.obbebex.ite.rig.api.RigService;
import com.obbebex.ite.testdefinition.api.TestDefinitionDocumentService;
import com.obbebex.library.database.DatabaseDaemon;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.preferences.ApplicationPreferences;
import com.obbebex.tessy.model.project.api.ProjectActionConfiguration;
import com.obbebex.tessy.model.project.api.ProjectDescriptor;
import com.obbebex.tessy.model.project.api.ProjectStatus;
import com.obbebex.tessy.model.project.api.TessyProjectService;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.services.command.api.TessyCommandHandler;
import com.obbebex.tessy.services.command.api.TessyCommandService;

import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

public class TESSYD implements IApplication {

    /**
     * Written by stop() and the command handlers, which may run on other threads than the polling
     * loop in start().
     */
    private volatile boolean exit;
    /**
     * When true, start() skips cancelling and joining jobs. It is also set if the polling thread
     * is interrupted.
     */
    private volatile boolean forceExit;
    /**
     * Returned by start(). A failure during setup is only logged, so the application still returns
     * EXIT_OK unless a handler has changed this.
     */
    private volatile Object result;
    /**
     * Taken from the restart command's parameters, and null when a parameter is absent.
     */
    private volatile String projectNameForRestart;
    private volatile String fileNameForRestart;
    
    /**
     * Resets the shared preference flags before start(), and keeps the application marked not
     * ready until every setup check has passed.
     */
    public TESSYD() {
	ApplicationPreferences.setHeadlessMode(true);
	ApplicationPreferences.setApplicationReady(false);
	ApplicationPreferences.setOpenProject(null);
	ApplicationPreferences.setExecutionValidation(0);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.IApplicationContext)
     */
    @Override
    public Object start(final IApplicationContext context) throws Exception {

	result = IApplication.EXIT_OK;

	try {

	    startServices();

	    // start() throws if the receiver thread already exists. That throw ends in the outer
	    // catch, which skips the rest of setup.
	    MessageReceiver.getInstance().start();

	    // If the initial project fails to open, this throws and the command handlers are never
	    // registered.
	    initProject();

	    setCommandHandlers();

	    try {
		// A missing or non-numeric argument makes parseInt throw NumberFormatException, which is
		// ignored, so the level stays at 0. A value such as "2" sets level 2.
		final int level = Integer.parseInt(FileUtilities.getCommandLineArgument(new String[]{"-executionValidation"}));
		ApplicationPreferences.setExecutionValidation(level);
	    } catch(final NumberFormatException e) {}

	    // Checked only after the handlers are registered. Throwing here keeps the application from
	    // ever being marked ready.
	    if(!DatabaseDaemon.isRunning()) {
		throw new RuntimeException("No DBD process running");
	    }

	    ApplicationPreferences.setApplicationReady(true);

	    try {

		// An interrupt forces the exit and leaves the loop at once. Any other Throwable is logged,
		// and polling continues.
		do {
		    try {
			Thread.sleep(100);
		    } catch (final InterruptedException e) {
			forceExit = true;
			break;
		    } catch (Throwable t) {
			Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, t.getMessage(), t));
		    }
		} while(!exit);

	    } finally {
		// Runs even if the loop throws, so no stale project or import file is left for a later
		// start.
		ApplicationPreferences.setApplicationReady(false);
		ApplicationPreferences.setOpenProject(null);
		ApplicationPreferences.setSelectedProject(null);
		ApplicationPreferences.setImportFile(null);
		ApplicationPreferences.setIgnoreCommandLineArguments(false);
	    }

	    // A null job family matches every job, so all jobs are cancelled and then waited for. An
	    // interrupt or a cancelled wait simply ends the wait.
	    if(!forceExit) {
		final IJobManager jobManager = Job.getJobManager();
		jobManager.cancel(null);
		try {
		    jobManager.join(null, null);
		} catch (final InterruptedException e) {
		} catch (final OperationCanceledException e) {
		}
	    }

	} catch(Throwable t) {
	    Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, t.getMessage(), t));
	} finally {
	    removeCommandHandlers();
	}

	// An identity comparison is enough because exit() stores the EXIT_RESTART constant itself.
	if(result == IApplication.EXIT_RESTART) {
	    // Avoid that the command line arguments are used again.
	    ApplicationPreferences.setIgnoreCommandLineArguments(true);
	    // If applicable set the project and the import file
	    if(projectNameForRestart != null) {
		ApplicationPreferences.setSelectedProject(projectNameForRestart);
	    }
	    if(fileNameForRestart != null) {
		ApplicationPreferences.setImportFile(fileNameForRestart);
	    }
	}

	return result;

    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.equinox.app.IApplication#stop()
     */
    @Override
    public void stop() {
	// A shutdown requested by the platform is never forced, so running jobs are cancelled and
	// awaited.
	exit(IApplication.EXIT_OK, false);
    }

    /**
     * The result and force values are written before the volatile exit flag. The polling loop
     * therefore sees both once it reads exit as true.
     */
    private void exit(final Object result, final boolean forceExit) {
	this.result = result;
	this.forceExit = forceExit;
	this.exit = true;
    }

    private void startServices() {
	Services.require(TestDefinitionDocumentService.class);
	Services.require(ProcedureService.class);
	Services.require(RequirementDocumentService.class);
	Services.require(TestRunService.class);
	Services.require(RigService.class);
    }

    private void initProject() throws Exception {

	final TessyProjectService project_service = Services.require(TessyProjectService.class);
	final ProjectDescriptor initial_project = project_service.getInitialProject();

	if(initial_project == null) {
	    return;
	}

	final ProjectActionConfiguration config = ProjectActionConfiguration.openProject(initial_project);
	final ProjectStatus status = project_service.execute(config);

	if(status.isError()) {
	    // the project could not be opened
	    throw new RuntimeException(status.getMessage());
	}
    }

    private void setCommandHandlers() {
	final TessyCommandService command_service = Services.require(TessyCommandService.class);
	// These names must match the ones removed in removeCommandHandlers.
	command_service.setCommandHandler("shutdown", new ShutdownHandler());
	command_service.setCommandHandler("restart", new RestartHandler());
    }

    private void removeCommandHandlers() {
	final TessyCommandService command_service = Services.require(TessyCommandService.class);
	command_service.removeCommandHandler("shutdown");
	command_service.removeCommandHandler("restart");
    }

    private class ShutdownHandler implements TessyCommandHandler {

	@Override
	public IStatus execute(final Map<String, String> parameters, final Set<String> flags) {
	    // The "force" flag skips cancelling and joining jobs at shutdown.
	    exit(IApplication.EXIT_OK, flags.contains("force"));
	    return Status.OK_STATUS;
	}

    }

    private class RestartHandler implements TessyCommandHandler {

	@Override
	public IStatus execute(final Map<String, String> parameters, final Set<String> flags) {
	    // Map.get returns null for a missing parameter, and start() then leaves that preference
	    // unset.
	    projectNameForRestart = parameters.get("project");
	    fileNameForRestart = parameters.get("file");
	    exit(IApplication.EXIT_RESTART, flags.contains("force"));
	    return Status.OK_STATUS;
	}

    }

}
