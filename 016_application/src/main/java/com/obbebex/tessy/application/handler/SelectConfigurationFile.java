package com.obbebex.tessy.application.handler;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.common.TessyService;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.project.api.ProjectConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * change or set (initially) the configuration file. 
 *
 */
public class SelectConfigurationFile extends AbstractHandler {

	public SelectConfigurationFile() {
	}
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		final Shell shell = HandlerUtil.getActiveShell(event);
		FileDialog dialog = new FileDialog(shell, SWT.OPEN);
		dialog.setFilterExtensions(new String[] {"*.xml"});
		String configFile;
		// Keeps reopening the file dialog until a file passes the check; cancelling returns null
		// and changes nothing.
		do {
			configFile = dialog.open();
			if (configFile == null) return null;
			String res = this.checkConfigurationFile(configFile);
			
			if (res != null) {
				MessageDialog.openError(shell,
						"Select Configuration File", res);
				continue;
			}
			
			break;
		} while (true);
		
		// Reached only with a file that passed every check.
		Project project = Services.require(TessyService.class).getProject();
		ProjectConfiguration configuration = new ProjectConfiguration(project.getProjectConfiguration());
		configuration.setConfigurationFile(new File(configFile).getPath());
		project.setProjectConfiguration(configuration);
		
		
		return null;
	}
	
	/**
	 * Check the configuration file.
	 * 1. Does this file exist?
	 * 2. Is this file NOT the default configuration file from installation.
	 * 3. check first xml file tag 'configuration' with and attribute 'version'.
	 * 
	 * @param fileName
	 * @return message if error or null.
	 */
	private String checkConfigurationFile(String fileName) {
		final File file = new File(fileName);
		String path;
		BufferedReader buff = null;
		if (!file.exists()) {
			return String.format("Configuration File `%s` not found!", fileName);
		}
		
		//2. check against configuration from install location (which is the default).
		try {
			// Canonical paths resolve links and relative parts, so a file inside the install
			// folder cannot get past the prefix test that way.
			String installLocation = new File(FileUtilities.getInstallPath()).getCanonicalPath();
			path = file.getCanonicalPath();
			// This is a plain string prefix test, so a sibling folder whose name begins with the
			// install path also counts as inside it.
			if (path.startsWith(installLocation)) {
				return "Selecting Configuration File from installation folder is not allowed!";
			}
		} catch (IOException e) {
			return e.getMessage();
		}
		//3. chck xml file header & attribute version
		try {
			buff = new BufferedReader(new FileReader(file));
			String line;
			// Only the first line starting with "<configuration" is judged; earlier lines are
			// skipped.
			while((line = buff.readLine()) != null) {
				line = line.trim();
				if (!line.startsWith("<configuration")) continue;
				//check version
				int idx = line.indexOf("version");
				if (-1 == idx) { //attribute version NOT found.
					return String.format("Missing version in Configuration File `%s`!", fileName);
				}
				
				return null; //OK
			}
			// The file ran out without a "<configuration" line.
			return String.format("Invalid configuration File `%s`!", fileName);
			
			
		} catch (Throwable t) {
			return String.format("Error parsing Configuration File `%s`; %s", 
					fileName,
					t.getMessage() == null ? "Unknown error" :  t.getMessage());
		} finally {
			if (buff != null) {
				try {
					// A failure while closing is ignored so it cannot replace the result already
					// returned.
					buff.close();
				} catch (Throwable t) {
					//ignore
				}
			}
		}
	}

}
