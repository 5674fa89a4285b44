package com.obbebex.tessy.model.preferences;

/**
 * This class provides key and default values for application preferences 
 */
final class ApplicationPreferenceIds {
	
	/**
	 * Every key below carries this value, so changing it starts a new, empty set of stored values.
	 */
	private static final String TESSY_VERSION = "31";
	
	
	/** Specifies project file to be imported. */
	public static final String TESSY_PROJECT_FILE = "tessy_" + TESSY_VERSION + "_importProjectPdbx";
			
	/** Specifies which project has been selected last. */
	public static final String TESSY_PROJECT_NAME = "tessy_" + TESSY_VERSION + "_lastProjectName";

	/** Specifies if command line arguments should be ignored. */
	public static final String TESSY_IGNORE_COMMAND_LINE = "tessy_" + TESSY_VERSION + "_ignoreCommandLineArguments";

	
	/** Specifies whether the application is ready. */
	public static final String TESSY_APPLICATION_READY = "tessy_" + TESSY_VERSION  + "_applicationReady";
	
	public static final String TESSY_CURRENT_PROJECT = "tessy_" + TESSY_VERSION + "_currentProject";
	
	public static final String TESSY_CURRENT_APPLICATION = "tessy_" + TESSY_VERSION + "_currentApplication";	
	
	public static final String TESSY_EXECUTION_VALIDATION = "tessy_" + TESSY_VERSION + "_executionValidation";	
	
	/**
	 * Application ids, which also serve as preference node names.
	 */
	public static final String APPLICATION_TESSYD = "com.obbebex.tessy.headless.TESSYD";
	
	public static final String APPLICATION_TESSY = "com.obbebex.tessy.application.Application";
	
	

	/**
	 * Constant holder only; the constructor throws so the class is never instantiated.
	 */
	private ApplicationPreferenceIds() {
		throw new AssertionError();
	}

}
