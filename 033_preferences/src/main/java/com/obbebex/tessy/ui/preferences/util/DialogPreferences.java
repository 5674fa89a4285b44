/*
 * Picks the starting directory for a file dialog keyed by a preference id. It tries the stored
 * preference value, then the preference default, each expanded through an attribute provider. If
 * neither works, or the id is null, it falls back to the current project's root. A candidate is
 * used only if it names an existing directory.
 */
package com.obbebex.tessy.ui.preferences.util;

import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.model.attributes.AttributeProvider;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.project.api.TessyProject;
import com.obbebex.tessy.model.service.Services;

import java.io.File;

public final class DialogPreferences {

	private static final	PreferenceService preferenceService = Services.require(PreferenceService.class);

	public static String getDirectory(String dialogId, Object object) {
		if(dialogId==null) {
			return getDefaultDirectory();
		}
		// Any object that is not an AttributeProvider, including null, makes expansion use the
		// current project instead.
		final AttributeProvider attributeProvider = (object instanceof AttributeProvider ? (AttributeProvider)object : getProject());
		String directory = attributeProvider.expand(preferenceService.getString(dialogId));
		if(exists(directory)) {
			return directory;
		}
		directory = attributeProvider.expand(preferenceService.getDefaultString(dialogId));
		if(exists(directory)) {
			return directory;
		}
		return getDefaultDirectory();
	}

	private static String getDefaultDirectory() {
		return getProject().getProjectRoot().getAbsolutePath();
	}

	private static Project getProject() {
		return TessyProject.getCurrent();
	}

	private static boolean exists(final String directory) {
		// Rejects null, empty and non-directory paths, so an existing plain file also fails.
		if ((directory == null) || directory.isEmpty() || !new File(directory).isDirectory()) {
			return false;
		}
		return true;
	}
}
