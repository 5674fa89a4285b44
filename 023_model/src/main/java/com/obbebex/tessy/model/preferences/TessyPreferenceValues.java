package com.obbebex.tessy.model.preferences;

/**
 * This class provides TESSY specific default values for preferences
 */
public final class TessyPreferenceValues {
	
	/**
	 * The allowed values of REMEMBER_INSTRUMENTATION_SETTINGS; they are stored as they stand, so
	 * renaming one makes stored settings no longer match.
	 */
	public static final String REMEMBER_INSTRUMENTATION_DISABLED               = "disabled";       //$NON-NLS-1$
	public static final String REMEMBER_INSTRUMENTATION_LAST_EXECUTION         = "lastExecution";  //$NON-NLS-1$
	public static final String REMEMBER_INSTRUMENTATION_PER_TESTOBJECT         = "perTestObject";  //$NON-NLS-1$
}
