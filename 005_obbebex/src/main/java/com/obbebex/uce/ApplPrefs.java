/*
 * Gives the whole application one per-user preferences node at a fixed path; instances cannot be
 * created.
 */
package com.obbebex.uce;

import java.util.prefs.Preferences;

/**
 * Holds application wide constants.
 */
public class ApplPrefs {
    public static final String APP_PREFS_PATH      = "Obbebex/Tessy/uce";

    public final static Preferences userPrefsRoot = Preferences.userRoot().node(APP_PREFS_PATH);

    private ApplPrefs() {
	}
}
