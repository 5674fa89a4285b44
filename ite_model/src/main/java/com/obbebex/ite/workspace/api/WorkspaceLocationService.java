package com.obbebex.ite.workspace.api;

import java.io.File;

/**
 * Knows the workspace folder of the running program.
 */
public interface WorkspaceLocationService {

	/**
	 * The implementation creates the folder if it is missing.
	 */
	File getWorkspaceLocation();
}
