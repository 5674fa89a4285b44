/*
 * Stores and reads settings through java.util.prefs user preferences. Writes go to the editor's
 * own node, and most of them are flushed at once. The main window handle and the coverage viewer
 * port are read from sibling nodes under the same root.
 */
package com.obbebex.tessy.scenarioeditor.helper;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class PreferenceManager {

	private static PreferenceManager instance = null;

	private Preferences rootpref;

	public static PreferenceManager getInstance() {
		if (instance == null)
			instance = new PreferenceManager();
		return instance;
	}

	public PreferenceManager() {
		Preferences pref = Preferences.userRoot();
		rootpref = pref.node("Obbebex/Tessy/Scenario-Editor");

	}

	/**
	 * Backing store failures are only printed, so the put methods never throw them.
	 */
	private void flush() {
		try {
			rootpref.flush();
		} catch (BackingStoreException e) {

			e.printStackTrace();
		}

	}

	public void putWindowHandle( long handle ) {
	      rootpref.putLong("ShellWindow", handle);
	      flush();
	 }
	
	public void putServerPort( int port ) {
	      rootpref.putInt("ServerPort", port);
	      flush();
	 }

	/**
	 * Syncs first so that values written by another process are seen, and returns 0 when no handle
	 * is stored.
	 */
	public int getTessyHandle() {
		try {
			Preferences.userRoot().sync();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
		Preferences tessyPref = Preferences.userRoot().node("Obbebex/Tessy/Application");
		return tessyPref.getInt("MainWindow", 0);
	}

	public void putModulePath(String string) {
		// The value is stored lower-cased, and unlike the other setters this one does not flush.
		rootpref.put("ModulePath",string.toLowerCase());
		
	}

	public String getCVPort() {
		Preferences pref = Preferences.userRoot().node("Obbebex/Tessy/Coverage-Viewer");
		// Returns the empty string when the coverage viewer has stored no port.
		return pref.get("ServerPort", "");
	}

}
