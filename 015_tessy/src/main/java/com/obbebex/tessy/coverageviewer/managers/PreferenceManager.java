/*
 * Stores viewer settings in a per-user Java preferences node and reads them back with fixed
 * defaults; each writer flushes right away except putModulePath.
 */
package com.obbebex.tessy.coverageviewer.managers;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class PreferenceManager
{

	private static PreferenceManager instance = null;
	
	private Preferences rootpref;
	
	public static PreferenceManager getInstance()
	{
		if (instance == null)
		{
			instance = new PreferenceManager();
		}
		return instance;
	}
	
	public PreferenceManager()
	{
		// node() creates this path below the user root if it does not exist yet.
		rootpref = Preferences.userRoot().node("Obbebex/Tessy/Coverage-Viewer");		
	}
	
	private void flush()
	{
		try
		{
			rootpref.flush();
		}
		catch (BackingStoreException e)
		{
			// A failed flush is only printed; the value stays in the in-memory node.
			e.printStackTrace();
		}		
	}
	
	public void putWindowHandle(long handle)
	{
		rootpref.putLong("ShellWindow", handle);
		flush();
	}
	
	public void putServerPort(int port)
	{
		rootpref.putInt("ServerPort", port);
		flush();
	}
	
	public void setShowCoverageButtonToggled(boolean b)
	{
		rootpref.putBoolean("show_coverage", b);
		flush();
	}
	
	public boolean getShowCoverageButtonToggled()
	{
		return rootpref.getBoolean("show_coverage", false);
	}

	public int getShowOpen()
	{
		return rootpref.getInt("show_open", 0);
	}
	
	public int getNoTray()
	{
		return rootpref.getInt("notray", 0);
	}
	
	public void putModulePath(String modulePath)
	{
		// Stored lowercased and without a flush, so it is written out by the next flush that
		// another setter triggers.
		rootpref.put("ModulePath", modulePath.toLowerCase());
	}

	public boolean getLogInfo()
	{
		return rootpref.getBoolean("log_events", false);
	}

}
