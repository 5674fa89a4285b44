/*
 * Stores a few application-wide settings in the Java user preferences tree, under a child node
 * named after the current application id, so the GUI and headless applications keep separate
 * values. The id lives only in a static field, starts as the GUI application and is switched by
 * setHeadlessMode. Every getter and setter resolves the node at call time, so the mode must be set
 * before them. Setters delete a key instead of writing false, 0, null or an empty string, so the
 * matching getter's default comes back. Optional tracing logs each access to the plugin log.
 */
package com.obbebex.tessy.model.preferences;

import com.obbebex.tessy.model.Activator;

import java.util.prefs.Preferences;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public final class ApplicationPreferences {
	
	/** Indicates whether tracing is used (this flag comes from com.obbebex.tessy.model.preferences.ApplicationPreferences.trace) */
	private static final boolean TRACE;

	private static final Preferences preferences;

	private static String applicationId;
	
	static {
		// Boolean.valueOf is true only for the text true in any letter case; an unset property
		// gives false and disables tracing.
		TRACE = Boolean.valueOf(System.getProperty("com.obbebex.tessy.model.preferences.ApplicationPreferences.trace"));
		// The node path follows this class's package name.
		preferences = Preferences.userNodeForPackage(ApplicationPreferences.class);
		applicationId = ApplicationPreferenceIds.APPLICATION_TESSY;
	}
	
	private ApplicationPreferences() {
		throw new AssertionError();	
	}

	public static boolean isHeadlessMode() {
		// Headless only when the current id equals the TESSYD id exactly; any other id counts as
		// the GUI.
		return ApplicationPreferenceIds.APPLICATION_TESSYD.equals(getCurrentApplication());
	}
	
	public static void setHeadlessMode(final boolean flag) {
		setCurrentApplication(flag ? 
				ApplicationPreferenceIds.APPLICATION_TESSYD : 
					ApplicationPreferenceIds.APPLICATION_TESSY);
	}
	
	private static String getCurrentApplication() {
		trace("getCurrentApplication() = %s", applicationId);
		return applicationId;
	}

	private static void setCurrentApplication(final String applicationId) {
		trace("setCurrentApplication(%s)", applicationId);
		// Null falls back to the GUI id; the choice is never written to the preferences, so it is
		// lost when the process ends.
		ApplicationPreferences.applicationId = (null == applicationId) ?  ApplicationPreferenceIds.APPLICATION_TESSY : applicationId;
	}
	
	/**
	 * Specifies which test project shall be selected in the test project view.
	 */
	public static String getSelectedProject() {
		final String result = getString(ApplicationPreferenceIds.TESSY_PROJECT_NAME, "");
		trace("getSelectedProject(%s) = %s", applicationId, result);
		return result;
	}

	public static void setSelectedProject(final String projectName) {
		trace("setSelectedProject(%s, %s)", applicationId, projectName);
		setString(ApplicationPreferenceIds.TESSY_PROJECT_NAME, projectName);
	}

	/**
	 * Specifies the name of the open project.
	 */
	public static String getOpenProject() {
		final String result = getString(ApplicationPreferenceIds.TESSY_CURRENT_PROJECT, "");
		trace("getOpenProject(%s) = %s", applicationId, result);
		return result;
	}

	public static void setOpenProject(final String projectName) {
		trace("setOpenProject(%s, %s)", applicationId, projectName);
		setString(ApplicationPreferenceIds.TESSY_CURRENT_PROJECT, projectName);
	}

	/**
	 * Specifies which project to import.
	 */
	public static String getImportFile() {
		final String result = getString(ApplicationPreferenceIds.TESSY_PROJECT_FILE, "");
		trace("getImportFile(%s) = %s", applicationId, result);
		return result;
	}

	public static void setImportFile(final String fileName) {
		trace("setImportFile(%s, %s)", applicationId, fileName);
		setString(ApplicationPreferenceIds.TESSY_PROJECT_FILE, fileName);
	}
	
	/**
	 * Specifies whether the application is ready.
	 */
	public static boolean getApplicationReady() {
		final boolean result = getBoolean(ApplicationPreferenceIds.TESSY_APPLICATION_READY, false);
		trace("getApplicationReady(%s) = %b", applicationId, result);
		return result;
	}
	
	public static void setApplicationReady(final boolean flag) {
		trace("setApplicationReady(%s, %b)", applicationId, flag);
		setBoolean(ApplicationPreferenceIds.TESSY_APPLICATION_READY, flag);
	}

	/**
	 * Specifies whether command line arguments shall be ignored.
	 */
	public static boolean getIgnoreCommandLineArguments() {
		final boolean result = getBoolean(ApplicationPreferenceIds.TESSY_IGNORE_COMMAND_LINE, false);
		trace("getIgnoreCommandLineArguments(%s) = %b", applicationId, result);
		return result;
	}
	
	public static void setIgnoreCommandLineArguments(final boolean flag) {
		trace("setIgnoreCommandLineArguments(%s, %b)", applicationId, flag);
		setBoolean(ApplicationPreferenceIds.TESSY_IGNORE_COMMAND_LINE, flag);
	}
	
	public static int getExecutionValidation() {
		final int result = getInt(ApplicationPreferenceIds.TESSY_EXECUTION_VALIDATION, 0);
		trace("getExecutionValidation(%s) = %d", applicationId, result);
		return result;
	}
	
	public static void setExecutionValidation(final int level) {
		trace("setExecutionValidation(%s, %d)", applicationId, level);
		setInt(ApplicationPreferenceIds.TESSY_EXECUTION_VALIDATION, level);
	}
	
	private static Preferences getPreferences() {
		// The ids contain dots but no slash, so each one names a single child node; for example,
		// headless mode reads its keys from the child named com.obbebex.tessy.headless.TESSYD.
		return preferences.node(applicationId);
	}

	private static boolean getBoolean(final String key, final boolean defaultValue) {
		return getPreferences().getBoolean(key, defaultValue);
	}

	private static void setBoolean(final String key, final Boolean value) {
		// Example: setApplicationReady(false) removes the key, and getApplicationReady then falls
		// back to its default of false.
		if (null == value || false == value)  {
			getPreferences().remove(key);
		} else {
			getPreferences().putBoolean(key, value);
		}
	}
	
	
	private static int getInt(final String key, final int defaultValue) {
		return getPreferences().getInt(key, defaultValue);
	}

	private static void setInt(final String key, final Integer value) {
		// Zero is removed rather than stored; getExecutionValidation's default is also 0, so a
		// level of 0 reads back as 0 and a level of 2 is stored as 2.
		if (null == value || 0 == value.intValue())  {
			getPreferences().remove(key);
		} else {
			getPreferences().putInt(key, value);
		}
	}
	
	private static String getString(final String key, final String defaultValue) {
		return getPreferences().get(key, defaultValue);
	}
	
	private static void setString(final String key, final String value) {
		// Empty and null both remove the key; the getters pass an empty default, so both read back
		// as an empty string.
		if (null == value || value.isEmpty())  {
			getPreferences().remove(key);
		} else {
			getPreferences().put(key, value);			
		}
	}
	
	private static void trace(final String format, final Object... args) {
		// Formatting is skipped entirely when tracing is off.
		if (TRACE) {
			final String message = String.format(format, args);
			// %n adds a line separator to each logged message.
			final IStatus status = new Status(IStatus.INFO, "tessy.common.model", String.format("ApplicationPreferences: %s%n", message));
			Activator.getDefault().getLog().log(status);
		}
		
	}
	
}
