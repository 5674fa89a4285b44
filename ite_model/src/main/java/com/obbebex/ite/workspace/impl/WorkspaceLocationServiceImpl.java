package com.obbebex.ite.workspace.impl;

import com.obbebex.ite.workspace.api.WorkspaceLocationService;

import java.io.File;

/**
 * The workspace is the instance area the OSGi framework was started with (the setting
 * "osgi.instance.area", given by -data), else the folder "workspace" in the user's home.
 */
public class WorkspaceLocationServiceImpl implements WorkspaceLocationService {

	@Override
	public File getWorkspaceLocation() {
		String location = System.getProperty("osgi.instance.area");
		File workspace;
		// The property is read on every call, so a changed value takes effect on the next call.
		if (location == null) {
			workspace = new File(System.getProperty("user.home"), "workspace");
		} else if (location.startsWith("file:")) {
			// Strips the URL scheme, so "file:/home/u/ws/" becomes "/home/u/ws/". Escapes such as
			// %20 are kept as they are.
			workspace = new File(location.substring("file:".length()));
		} else {
			workspace = new File(location);
		}
		// Created so callers can write into it at once. The result of mkdirs is not checked, so an
		// existing folder and a failed creation both carry on.
		workspace.mkdirs();
		return workspace;
	}
}
