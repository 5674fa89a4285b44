/*
 * Writes a module's database folder into a TAR archive after its test database has been shut down
 * and Derby's lock file removed. The archive can then be checked by restoring it to a temporary
 * folder and asking a local daemon to boot the database there. ExportJob runs doExport on a worker
 * thread and polls a progress object to drive an Eclipse progress monitor. Errors from either
 * thread end up as a RuntimeException or an ERROR status carrying the archive path.
 */
package com.obbebex.tessy.services.exporter;

import com.obbebex.ite.remoting.webapp.servlet.progress.DefaultServletProgress;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.library.tar.TAR;
import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tdb.api.TDBDatabaseAccessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.prefs.Preferences;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class TMBExporter {
	
	/*
	 * Exports the given modules data to the given location
	 * 
	 */
	public static void doExport(final Module module, final String tmbfile, IServletProgress progress) {
		// A locked module is refused before the database is shut down or any file is touched.
		if (module.getLocked()) {
			throw new RuntimeException("Can't backup a locked module");
		}
		// After shutdown the loop below tries to delete Derby's db.lck up to ten times, sleeping
		// 100 ms after each failed delete, so it gives up after about one second.
		new TDBDatabaseAccessor(module, module).shutdown();
		
		File testDatabaseLockFile = new File(module.getDatabaseFolder(), ".database/DERBY/db.lck");
		for (int i = 0; testDatabaseLockFile.isFile() && i < 10; i ++) {
			if (!testDatabaseLockFile.delete()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					//just ignore
				}
			}
		}
		// A lock file that survives all retries aborts the export before the module is saved or
		// archived.
		if (testDatabaseLockFile.isFile()) {
			throw new RuntimeException("Can't backup a module while the test database is still locked");
		}
		module.save();
		try {
			long now = System.currentTimeMillis();
			File archive = new File(tmbfile);
			TAR tar = new TAR(archive, true);
			tar.save(module.getDatabaseFolder());
			// verifyArchive returns true without checking when verification is turned off in the
			// preferences.
			if (!verifyArchive(archive)) {
				throw new RuntimeException("Failed to verify module archive");
			}
			FileUtilities.trace("Module archive `%s` created in %d milliseconds\n", archive.getAbsolutePath(), System.currentTimeMillis() - now);
		} catch (Throwable t) {
			// Every failure, including the verification failure above, is rethrown as a new
			// RuntimeException that carries only the original message, not the original exception.
			throw new RuntimeException(String.format("Failed to create archive `%s`; %s", tmbfile, t.getMessage()));
		}
	}
	
	/*
	 * Verifies the consistency of the given archive by extracting it to a temporary location and booting the database there
	 * 
	 */
	private static boolean verifyArchive(File archive) throws IOException {
		// The result stays false unless the restored archive contains a .database/DERBY directory
		// and the daemon reports a successful boot.
		boolean result = false;
		final PreferenceService preferences = Services.require(PreferenceService.class);
		if (!preferences.getBoolean("backup.enableVerifyModuleBackup")) {
			return true;
		}
		// The same fixed folder, tdb under java.io.tmpdir, is used on every call, and the finally
		// block deletes it even when the restore or the boot throws.
		File folder = new File(new File(System.getProperty("java.io.tmpdir")), "tdb");
		folder.mkdirs();
		if (!folder.isDirectory()) {
			throw new RuntimeException(String.format("Failed to create temporary folder `%s`", folder.getAbsolutePath()));
		}
		try {		
			TAR tar = new TAR(archive, true);
			tar.restore(folder);
			File derbyFile = new File(folder, ".database/DERBY");
			if (derbyFile.isDirectory()) {
				result = bootDatabase(derbyFile);
			}
		} finally {
			FileUtilities.delete(folder);			
		}
		return result;
	}
	
	/*
	 * Tries to boot the database at the given location; returns true at success false for fail
	 * 
	 */
	private static boolean bootDatabase(File database) throws IOException {
		// The daemon port is read from the user preference tree; the default 0 means no port was
		// stored, which is treated as an error.
		int port = Preferences.userRoot().node("Obbebex/Tessy-31/DB").getInt("Port", 0);
		if (port == 0) {
			throw new RuntimeException("Failed to get DBD daemon port from registry");			
		}
		Socket socket = new Socket("localhost", port);
		// The request is the line "BOOT" followed by the absolute database path on its own line;
		// the single reply line is parsed as an integer, 0 means success, and a non-numeric reply
		// throws NumberFormatException.
		socket.getOutputStream().write(String.format("BOOT\n%s\n", database.getAbsolutePath()).getBytes());
		String answer = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
		socket.close();
		return (Integer.parseInt(answer) == 0);
	}

	/*
	 * Export job
	 * 
	 */
	public static class ExportJob extends Job {
		
		final Module fModule;
		final String fFilename;
		
		public ExportJob(final Module module, final String tmbfile) {
			super("Exporting file " + tmbfile);
			fModule = module;
			fFilename = tmbfile;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
		 */
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {
				final DefaultServletProgress progress = new DefaultServletProgress();
				// A one-element array lets the anonymous Runnable hand its throwable back to the
				// job thread, which rethrows it after the loop.
				final Throwable[] failure = new Throwable[1];
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						try {
							doExport(fModule, fFilename, progress);
						} catch (Throwable t) {
							failure[0] = t;
						}
					}
				};
				Thread thread = new Thread(runnable);
				boolean task_started = false;
				int percent = 0;
				thread.start();
				// The loop wakes every 100 ms through join(100); while getProgress() returns -2 it
				// neither checks for cancellation nor reports progress.
				while (thread.isAlive()) {
					if (-2 != progress.getProgress()) {
						if (monitor.isCanceled()) {
							// On cancel the progress object is told to abort and the loop is left
							// without waiting for the worker; failure is then usually still null,
							// so the job returns OK_STATUS.
							progress.abort();
							break;
						}
						int done = progress.getProgress();
						// The task is begun only once: a first reading of -1 starts an
						// indeterminate task, and any other reading starts a task of 100 units.
						if (!task_started) {
							if (-1 == done) {
								monitor.beginTask("Export tmb file", IProgressMonitor.UNKNOWN);
							} else {
								monitor.beginTask("Export tmb file", 100);
							}
							task_started = true;
						}
						if (-1 != done) {
							// Work is reported one unit at a time until the monitor catches up;
							// with percent at 30 and done at 45 there are 15 worked(1) calls.
							while (percent < done) {
								monitor.worked(1);
								percent ++;
							}
						}
					}
					thread.join(100);
				}
				if (failure[0] != null) {
					throw failure[0];
				}
			} catch (Throwable t) {
				String message = String.format("Error while exporting tmb file `%s`; %s", fFilename, FileUtilities.getMessage(t));
				FileUtilities.trace(message);				
				// The worker's error and any error in the polling itself become an ERROR status
				// for the plugin, with the traced message.
				return new Status(IStatus.ERROR, "com.obbebex.tessy.services", IStatus.ERROR, message, t);
			}
			return Status.OK_STATUS;
		}
		
	}

}
