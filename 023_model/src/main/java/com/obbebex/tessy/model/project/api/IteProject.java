/*
 * Looks up the currently selected project and returns its delegate Project, or null when the
 * selection is not a ProjectProxy; the class itself cannot be instantiated.
 */
package com.obbebex.tessy.model.project.api;

import com.obbebex.ite.model.project.api.Project;
import com.obbebex.tessy.model.proxy.api.ProjectProxy;

/**
 * IteProject.
 */
public final class IteProject {

	private IteProject() {
		throw new AssertionError();
	}

	public static Project getCurrent() {
		com.obbebex.tessy.model.common.api.Project selectedProject = TessyProject.getCurrent();
		if (selectedProject instanceof ProjectProxy == false) {
			return null;
		}
		return ((ProjectProxy) selectedProject).getDelegate();
	}
}
