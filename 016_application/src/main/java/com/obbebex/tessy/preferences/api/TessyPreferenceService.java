package com.obbebex.tessy.preferences.api;

/**
 * The program's preferences as the handlers and report writer read them: the same keys and
 * values as the PreferenceService (the implementation hands every call on to it).
 */
public interface TessyPreferenceService {

	/**
	 * Values and defaults come from PreferenceService; nothing is added here.
	 */
	boolean getBoolean(String key);

	void setValue(String key, boolean value);
}
