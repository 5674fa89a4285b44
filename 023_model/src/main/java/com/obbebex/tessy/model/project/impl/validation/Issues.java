/*
 * Maps each project action to the fixed set of project status issues that matter for it, so
 * validation code can check only the issues that apply. One static lookup switches over the action
 * and passes a hand-written selection of issue constants to a small helper, which wraps them as a
 * list. No state is kept between calls, and the class cannot be instantiated.
 */
package com.obbebex.tessy.model.project.impl.validation;

import com.obbebex.tessy.model.project.api.ProjectAction;
import com.obbebex.tessy.model.project.api.ProjectStatus.Issue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.Assert;

/**
 * Holds only static members, and the final modifier stops subclasses from adding instance state.
 */
public final class Issues {
	private Issues() {
		// Throwing here means that even a reflective call to the private constructor fails, so no
		// instance can exist.
		throw new AssertionError();
	}

	/**
	 * Returns the issues that are relevant when performing the given action.
	 */
	public static List<Issue> getFor(ProjectAction action) {
		// A null action fails here with the Eclipse assertion failure instead of a
		// NullPointerException from the switch below.
		Assert.isNotNull(action, "action");
		// Each case returns at once, so there is no fall-through except where two labels share a
		// list on purpose.
		switch (action) {
		case CREATE:
		// Cloning is checked exactly like creating: both set up a new project, so they need the
		// same name, root, source, configuration and location checks, including the test-area and
		// already-in-use ones.
		case CLONE:
			return list(
				Issue.NAME_IS_MISSING,
				Issue.NAME_IS_DUPLICATE,
				Issue.PROJECTROOT_IS_MISSING,
				Issue.PROJECTROOT_IS_INVALID_PATH,
				Issue.PROJECTROOT_IS_FILE,
				Issue.PROJECTROOT_IS_ROOT_DIRECTORY,
				Issue.PROJECTROOT_IS_WITHIN_TEST_AREA,
				Issue.PROJECTROOT_IS_NOT_WITHIN_EXISTING_VOLUME,
				Issue.PROJECTROOT_HAS_NO_WRITE_PERMISSIONS,
				Issue.SOURCEROOT_IS_MISSING,
				Issue.SOURCEROOT_IS_INVALID_PATH,
				Issue.SOURCEROOT_IS_FILE,
				Issue.SOURCEROOT_DOES_NOT_EXIST,
				Issue.SOURCEROOT_IS_ROOT_DIRECTORY,
				Issue.SOURCEROOT_IS_WITHIN_TEST_AREA,
				Issue.CONFIGURATIONFILE_IS_INVALID_PATH,
				Issue.CONFIGURATIONFILE_DOES_NOT_EXIST,
				Issue.CONFIGURATIONFILE_IS_WITHIN_INSTALL_PATH,
				Issue.CONFIGURATIONFILE_IS_WITHIN_TEST_AREA,
				Issue.CONFIGURATIONFILE_IS_INVALID,
				Issue.PROJECTLOCATION_IS_INVALID_PATH,
				Issue.PROJECTLOCATION_IS_FILE,
				Issue.PROJECTLOCATION_IS_NOT_WITHIN_PROJECT_ROOT,
				Issue.DATABASELOCATION_IS_INVALID_PATH,
				Issue.PROJECTLOCATION_IS_WITHIN_DATABASE_LOCATION,
				Issue.PROJECTLOCATION_IS_WITHIN_TEST_AREA,
				Issue.PROJECTLOCATION_IS_ALREADY_IN_USE,
				Issue.PROJECTLOCATION_IS_DUPLICATE,
				Issue.PROJECTLOCATION_HAS_NO_WRITE_PERMISSIONS,
				Issue.DATABASELOCATION_IS_FILE,
				Issue.DATABASELOCATION_IS_NOT_WITHIN_PROJECT_ROOT,
				Issue.DATABASELOCATION_IS_WITHIN_TEST_AREA,
				Issue.DATABASELOCATION_IS_ALREADY_IN_USE,
				Issue.DATABASELOCATION_IS_DUPLICATE,
				Issue.DATABASELOCATION_HAS_NO_WRITE_PERMISSIONS,
				Issue.BACKUPLOCATION_IS_INVALID_PATH,
				Issue.BACKUPLOCATION_IS_FILE,
				Issue.BACKUPLOCATION_IS_WITHIN_TEST_AREA,
				Issue.BACKUPLOCATION_IS_NOT_WITHIN_EXISTING_VOLUME,
				Issue.BACKUPLOCATION_HAS_NO_WRITE_PERMISSIONS
			);
		// Deleting only needs the project's volume to be reachable and the project to be closed;
		// the settings are not checked again.
		case DELETE:
			return list(
				Issue.VOLUME_NOT_FOUND,
				Issue.PROJECT_MUST_BE_CLOSED
			);
		// Editing checks that the project can be reached and is compatible, not its individual
		// settings.
		case EDIT:
			return list(
				Issue.VOLUME_NOT_FOUND,
				Issue.PROJECT_HAS_INCOMPATIBLE_VERSION,
				Issue.PROJECT_HAS_INCOMPATIBLE_DATABASE,
				Issue.PROJECT_HAS_DUPLICATE_IDENTIFIER
			);
		// Importing combines the compatibility and update checks with most settings checks. Unlike
		// creating, it leaves out the checks that a location lies in the test area, is already in
		// use, or lies inside the project root.
		case IMPORT:
			return list(
				Issue.PROJECT_HAS_INCOMPATIBLE_VERSION,
				Issue.PROJECT_HAS_INCOMPATIBLE_DATABASE,
				Issue.PROJECT_NEEDS_IDENTITY_UPDATE,
				Issue.PROJECT_HAS_DUPLICATE_IDENTIFIER,
				Issue.PROJECT_NEEDS_DATABASE_UPDATE,
				Issue.NAME_IS_MISSING,
				Issue.NAME_IS_DUPLICATE,
				Issue.PROJECTROOT_IS_MISSING,
				Issue.PROJECTROOT_IS_INVALID_PATH,
				Issue.PROJECTROOT_IS_FILE,
				Issue.PROJECTROOT_IS_ROOT_DIRECTORY,
				Issue.PROJECTROOT_IS_NOT_WITHIN_EXISTING_VOLUME,
				Issue.PROJECTROOT_HAS_NO_WRITE_PERMISSIONS,
				Issue.SOURCEROOT_IS_MISSING,
				Issue.SOURCEROOT_IS_INVALID_PATH,
				Issue.SOURCEROOT_IS_FILE,
				Issue.SOURCEROOT_DOES_NOT_EXIST,
				Issue.SOURCEROOT_IS_ROOT_DIRECTORY,
				Issue.CONFIGURATIONFILE_IS_INVALID_PATH,
				Issue.CONFIGURATIONFILE_DOES_NOT_EXIST,
				Issue.CONFIGURATIONFILE_IS_WITHIN_INSTALL_PATH,
				Issue.CONFIGURATIONFILE_IS_INVALID,
				Issue.PROJECTLOCATION_IS_INVALID_PATH,
				Issue.PROJECTLOCATION_IS_FILE,
				Issue.PROJECTLOCATION_IS_DUPLICATE,
				Issue.PROJECTLOCATION_HAS_NO_WRITE_PERMISSIONS,
				Issue.DATABASELOCATION_IS_INVALID_PATH,
				Issue.DATABASELOCATION_IS_FILE,
				Issue.DATABASELOCATION_IS_INVALID_PATH,
				Issue.DATABASELOCATION_IS_DUPLICATE,
				Issue.DATABASELOCATION_HAS_NO_WRITE_PERMISSIONS,
				Issue.BACKUPLOCATION_IS_INVALID_PATH,
				Issue.BACKUPLOCATION_IS_FILE,
				Issue.BACKUPLOCATION_IS_NOT_WITHIN_EXISTING_VOLUME,
				Issue.BACKUPLOCATION_HAS_NO_WRITE_PERMISSIONS
			);
		// Listing projects only flags identifiers that clash, so a project with other problems can
		// still appear in a list.
		case LIST:
			return list(
				Issue.PROJECT_HAS_DUPLICATE_IDENTIFIER
			);
		// Opening looks only for pending identity and database updates, which can then be applied
		// before the project is used.
		case OPEN:
			return list(
				Issue.PROJECT_NEEDS_IDENTITY_UPDATE,
				Issue.PROJECT_NEEDS_DATABASE_UPDATE
			);
		// Removing needs the project closed and, unlike deleting, does not check the volume.
		case REMOVE:
			return list(
				Issue.PROJECT_MUST_BE_CLOSED
			);
		// Selecting starts with the test-area write check and the volume check, then runs the same
		// settings checks as importing, without the identity and database update checks.
		case SELECT:
			return list(
				Issue.TESTAREA_HAS_NO_WRITE_PERMISSIONS,
				Issue.VOLUME_NOT_FOUND,
				Issue.PROJECT_HAS_INCOMPATIBLE_VERSION,
				Issue.PROJECT_HAS_INCOMPATIBLE_DATABASE,
				Issue.NAME_IS_MISSING,
				Issue.NAME_IS_DUPLICATE,
				Issue.PROJECTROOT_IS_MISSING,
				Issue.PROJECTROOT_IS_INVALID_PATH,
				Issue.PROJECTROOT_IS_FILE,
				Issue.PROJECTROOT_IS_ROOT_DIRECTORY,
				Issue.PROJECTROOT_IS_NOT_WITHIN_EXISTING_VOLUME,
				Issue.PROJECTROOT_HAS_NO_WRITE_PERMISSIONS,
				Issue.SOURCEROOT_IS_MISSING,
				Issue.SOURCEROOT_IS_INVALID_PATH,
				Issue.SOURCEROOT_IS_FILE,
				Issue.SOURCEROOT_DOES_NOT_EXIST,
				Issue.SOURCEROOT_IS_ROOT_DIRECTORY,
				Issue.CONFIGURATIONFILE_IS_INVALID_PATH,
				Issue.CONFIGURATIONFILE_DOES_NOT_EXIST,
				Issue.CONFIGURATIONFILE_IS_WITHIN_INSTALL_PATH,
				Issue.CONFIGURATIONFILE_IS_INVALID,
				Issue.PROJECTLOCATION_IS_INVALID_PATH,
				Issue.PROJECTLOCATION_IS_FILE,
				Issue.PROJECTLOCATION_IS_DUPLICATE,
				Issue.PROJECTLOCATION_HAS_NO_WRITE_PERMISSIONS,
				Issue.DATABASELOCATION_IS_INVALID_PATH,
				Issue.DATABASELOCATION_IS_FILE,
				Issue.DATABASELOCATION_IS_DUPLICATE,
				Issue.DATABASELOCATION_HAS_NO_WRITE_PERMISSIONS,
				Issue.BACKUPLOCATION_IS_INVALID_PATH,
				Issue.BACKUPLOCATION_IS_FILE,
				Issue.BACKUPLOCATION_IS_NOT_WITHIN_EXISTING_VOLUME,
				Issue.BACKUPLOCATION_HAS_NO_WRITE_PERMISSIONS
			);
		// Switching the template flag writes the project file, so write permission on that file is
		// checked along with the volume and the closed state.
		case TOGGLE_TEMPLATE:
			return list(
				Issue.VOLUME_NOT_FOUND,
				Issue.PROJECT_MUST_BE_CLOSED,
				Issue.PROJECTFILE_HAS_NO_WRITE_PERMISSIONS
			);
		// Updating is the only settings-wide list that checks write permission on the project file
		// itself; it checks neither the volume nor version compatibility.
		case UPDATE:
			return list(
				Issue.NAME_IS_MISSING,
				Issue.NAME_IS_DUPLICATE,
				Issue.PROJECTROOT_IS_MISSING,
				Issue.PROJECTROOT_IS_INVALID_PATH,
				Issue.PROJECTROOT_IS_FILE,
				Issue.PROJECTROOT_IS_ROOT_DIRECTORY,
				Issue.PROJECTROOT_IS_NOT_WITHIN_EXISTING_VOLUME,
				Issue.PROJECTROOT_HAS_NO_WRITE_PERMISSIONS,
				Issue.SOURCEROOT_IS_MISSING,
				Issue.SOURCEROOT_IS_INVALID_PATH,
				Issue.SOURCEROOT_IS_FILE,
				Issue.SOURCEROOT_DOES_NOT_EXIST,
				Issue.SOURCEROOT_IS_ROOT_DIRECTORY,
				Issue.PROJECTLOCATION_IS_INVALID_PATH,
				Issue.CONFIGURATIONFILE_IS_INVALID_PATH,
				Issue.CONFIGURATIONFILE_DOES_NOT_EXIST,
				Issue.CONFIGURATIONFILE_IS_WITHIN_INSTALL_PATH,
				Issue.CONFIGURATIONFILE_IS_INVALID,
				Issue.PROJECTFILE_HAS_NO_WRITE_PERMISSIONS,
				Issue.PROJECTLOCATION_IS_FILE,
				Issue.PROJECTLOCATION_IS_DUPLICATE,
				Issue.PROJECTLOCATION_HAS_NO_WRITE_PERMISSIONS,
				Issue.DATABASELOCATION_IS_INVALID_PATH,
				Issue.DATABASELOCATION_IS_FILE,
				Issue.DATABASELOCATION_IS_DUPLICATE,
				Issue.DATABASELOCATION_HAS_NO_WRITE_PERMISSIONS,
				Issue.BACKUPLOCATION_IS_INVALID_PATH,
				Issue.BACKUPLOCATION_IS_FILE,
				Issue.BACKUPLOCATION_IS_NOT_WITHIN_EXISTING_VOLUME,
				Issue.BACKUPLOCATION_HAS_NO_WRITE_PERMISSIONS
			);
		// Any action without its own case gets an empty list, so callers check nothing for it
		// rather than getting an error.
		default:
			return list();
		}
	}

	/**
	 * Each call gets a new varargs array, so callers never share a list. Arrays.asList gives a
	 * fixed-size view of that array: elements may be replaced, but add or remove throws
	 * UnsupportedOperationException.
	 */
	private static List<Issue> list(Issue... issues) {
		return Arrays.asList(issues);
	}
}
