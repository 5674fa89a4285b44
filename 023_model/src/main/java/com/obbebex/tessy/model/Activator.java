package com.obbebex.tessy.model;

import com.obbebex.ite.model.project.api.ProjectTypeService;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.proxy.impl.TessyProjectType;
import com.obbebex.tessy.model.service.Services;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator extends Plugin {

	private static BundleContext fBundleContext;
	private static Activator fPlugin;
	private static Logger fLogger;

	/**
	 * Plug-in Id, for verifying in extension registry
	 */
	public static final String PLUGIN_ID = "tessy.common.model";

	//Defaults application details
	/**
	 * Default value for "--timeout" or "-t"
	 */
	private static final int DEFAULT_TIMEOUT = 30;


	@Override
	public void start(BundleContext aContext) throws Exception {
		super.start(aContext);
		fBundleContext = aContext;
		fPlugin = this;
		// Logging failures are tolerated; fLogger may then stay null, which the error handler
		// below checks.
		try {
			fLogger = LoggerFactory.getLogger(Activator.class);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		boolean runApplication = false;
		try {
			if (handleCommandLineArguments()) {
				getApplicationMutex();
				runApplication = true;
			}
		} catch (Throwable exception) {
			if (fLogger != null) {
				fLogger.error(exception.getMessage(), exception);
			}
			exception.printStackTrace();
		}
		if (!runApplication && Arrays.asList("com.obbebex.tessy.application.Application", "com.obbebex.tessy.headless.TESSYD").contains(System.getProperty("eclipse.application"))) {
			// Exits the whole VM when the desktop or headless application should not run here: after
			// a shutdown or restart command was handed on, or after any failure in argument handling
			// or acquiring the mutex. Another application or a test run goes on.
			System.exit(0);
		}

		ProjectTypeService projectTypeService = Services.require(ProjectTypeService.class);
		projectTypeService.registerProjectTypeId(TessyProjectType.getInstance(), "com.obbebex.ite.projecttype.tessy");

		// The installation directory is taken as the parent of the test system path; sys and bin
		// are resolved beside it.
		File install_path = new File(FileUtilities.getTestSysPath()).getParentFile();
		System.setProperty("TESSY_SYS_PATH", install_path.getAbsolutePath() + "/sys");
		System.setProperty("TESSY_SYSPATH", install_path.getAbsolutePath() + "/sys");
		System.setProperty("TESSY_BIN_PATH", install_path.getAbsolutePath() + "/bin");
		System.setProperty("TESSY_BINPATH", install_path.getAbsolutePath() + "/bin");
		System.setProperty("TESSY_TESTAREA", FileUtilities.getTestArea());

		// For evaluation this must be set
		System.setProperty("com.obbebex.ite.evaluation.finish_not_done", "true");

		// Only when the auto-commit property is explicitly "true" is the report template
		// overridden; any other value leaves it unset.
		if (Boolean.parseBoolean(System.getProperty("com.obbebex.tessy.ite_auto_commit", "false"))) {
			System.setProperty("DRQMT_OVERVIEW_REPORT_TEMPLATE", "report/ReqCoverageReport_mini_v0.0.1.rptdesign");
		}
	}

	@Override
	public void stop(BundleContext aContext) throws Exception {
		// Clearing the statics makes getBundleContext and getDefault return null after stop, so
		// callers must not cache assumptions across a bundle restart.
		fBundleContext = null;
		fPlugin = null;		
		super.stop(aContext);
	}

	public static BundleContext getBundleContext() {
		return fBundleContext;
	}
	
	public static Activator getDefault() {
		return fPlugin;
	}

	/* ------------------------------------------------------------------------------------------------------------------ */
	/* Private methods																									  */
	/* ------------------------------------------------------------------------------------------------------------------ */
	/**
	 * Handles command line arguments.
	 * @return True if application should be started else <code>false</code>
	 * @throws IOException on communication problems
	 */
	private static boolean handleCommandLineArguments() throws IOException {
		List<String> commandLineArguments = Arrays.asList(Platform.getCommandLineArgs());
		// Plain "shutdown" and "restart" are matched as whole arguments anywhere in the list;
		// shutdown wins if both are present.
		if (commandLineArguments.contains("shutdown")) {
			boolean forceShutdown = commandLineArguments.contains("--force");
			shutdownApplication(forceShutdown);
			return false; //Shutdown in progress -> never start application
		} else if (commandLineArguments.contains("restart")) {
			boolean forceRestart = commandLineArguments.contains("--force");
			String projectPath = null;
			String filePath = null;
			// indexOf returns -1 when a flag is absent, so max(...)+1 is 0 only if neither form is
			// given; if both are given, the later one wins. A flag in last position yields size(),
			// which the bounds check rejects.
			int indexOf = Math.max(commandLineArguments.indexOf("--project"), commandLineArguments.indexOf("-p")) + 1;
			if (0 < indexOf && indexOf < commandLineArguments.size()) {
				projectPath = commandLineArguments.get(indexOf);
			}
			indexOf = Math.max(commandLineArguments.indexOf("--file"), commandLineArguments.indexOf("-f")) + 1;
			if (0 < indexOf && indexOf < commandLineArguments.size()) {
				filePath = commandLineArguments.get(indexOf);
			}
			restartApplication(forceRestart, projectPath, filePath);
			return false; //Restart in progress (running application has command) -> must not start application
		}
		return true;
	}
	
	/**
	 * Waits for releasing of application mutex.
	 * @throws InterruptedException if interrupted while waiting. A RuntimeException is thrown when the timeout
	 * ({@value #DEFAULT_TIMEOUT} seconds default, can be changed with the "timeout" argument) is exceeded.
	 * Use value 0 for set to endless loop.
	 */
	private static void getApplicationMutex() throws InterruptedException {
		List<String> commandLineArguments = Arrays.asList(Platform.getCommandLineArgs());
		int timeout = DEFAULT_TIMEOUT;
		int indexOf = Math.max(commandLineArguments.indexOf("--timeout"), commandLineArguments.indexOf("-t")) + 1;
		if (0 < indexOf && indexOf < commandLineArguments.size()) {
			String timeoutCandidate = commandLineArguments.get(indexOf);
			try {
				int timeoutValue = Integer.parseInt(timeoutCandidate);
				// Negative or non-numeric values are ignored and the default is kept, so 0 is the
				// only way to wait without limit.
				if (timeoutValue >= 0) {
					timeout = timeoutValue;
				}
			} catch (NumberFormatException exception) {
			}
		}
		//Check if application is running
		boolean maxCounts = timeout == 0; //If timeout is set 0 then no maximum to be decremented
		// Retries once per second; each failed attempt costs one unit of timeout, so the default
		// of 30 gives roughly 30 retries before the last RuntimeException is rethrown. With
		// timeout 0 the loop only ends once the mutex is obtained.
		while (true) {
			try {
				FileUtilities.createApplicationMutext();
				break; //Loops interrupted
			} catch (RuntimeException exception) {
				if (!maxCounts) {
					timeout--;
				}
				if (timeout < 0) {
					throw exception;
				}
				//Wait for running application mutex to be released
				Thread.sleep(1000);
			}
		}
	}

	/**
	 * Sends an command to application as UDP packet to localhost.
	 * @param command Command which to send (e.g. "shutdown" or "restart").
	 * @throws IOException on send problems
	 */
	private static void sendCommandToApplication(String command) throws IOException {
		DatagramSocket socket = null;
		try {
			Preferences preferences = Preferences.userRoot().node("Obbebex/Tessy-31/CommandServer");
			// The port is read from the user preferences; when no entry exists it is 0. The packet
			// goes to localhost only and no reply is awaited, so success of send says nothing
			// about whether a running instance received it.
			int port = preferences.getInt("Port", 0);
			socket = new DatagramSocket();
			InetAddress address = InetAddress.getByName("localhost");
			// Encoded with the platform default charset; the receiver has to decode with a
			// matching one for non-ASCII paths.
			byte[] data = command.getBytes();
			DatagramPacket request = new DatagramPacket(data, data.length, address, port);
			socket.send(request);
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		
	}
	
	/**
	 * Restarts currently running application.
	 * @param force Set <code>true</code> to shut down application even a dialog is opened.
	 * @param projectPath (optional) Path to project to be opened.
	 * @param filePath (optional) Path to file to be opened.
	 * @throws IOException on send problems
	 */
	private static void restartApplication(boolean force, String projectPath, String filePath) throws IOException {
		String shutdownString = "restart";
		// Project takes precedence: when both a project and a file were given, only the project is
		// forwarded. The single-dash spelling here differs from the flags accepted on this command
		// line.
		if (projectPath != null) {
			shutdownString += " -project " + projectPath;
		} else if (filePath != null) {
			shutdownString += " -file " + filePath;
		}
		if (force) {
			shutdownString += " --force";
		}
		sendCommandToApplication(shutdownString);
	}
	/**
	 * Shuts down an currently running application.
	 * @param force Set <code>true</code> to shut down application even a dialog is opened.
	 * @throws IOException on send problems
	 */
	private static void shutdownApplication(boolean force) throws IOException {
		String shutdownString = "shutdown";
		if (force) {
			shutdownString += " --force";
		}
		sendCommandToApplication(shutdownString);
	}

}
