package com.obbebex.tessy.library;

/**
 * @brief Wrapper for the native help functions
 */
public class Help {

	static {
		// Loads the native library once per class load; openHelpImpl fails with
		// UnsatisfiedLinkError without it.
		System.loadLibrary("jtessy");
	}
	
	/**
	 * @brief Open help file
	 * @param path of file
	 */
	public static void openHelp(final String path) {
		openHelpImpl(path);
	}
	
	/**
	 * Implemented in the jtessy native library loaded above.
	 */
	private static native void openHelpImpl(final String path);
	
}
