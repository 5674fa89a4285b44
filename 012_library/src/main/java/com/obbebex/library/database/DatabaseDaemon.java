package com.obbebex.library.database;

import java.util.prefs.Preferences;

/**
 * Collection of static Database Daemon management functions.
 */
public final class DatabaseDaemon {

  /**
   * Wait limit for isRunning, read once at class load from a system property; defaults to 10000
   * ms. A non-numeric value makes class initialization fail.
   */
  private static final int DBD_TIMEOUT_MILLISECONDS = Integer.parseInt(System.getProperty("com.obbebex.tessy.dbd.timeout",
    "10000"));

  /**
   * Checks whether the database daemon is currently running.
   * 
   * @return <code>true</code> if the daemon is running and <code>false</code> otherwise.
   */
  @SuppressWarnings("boxing")
  public static boolean isRunning() {
    long time = System.currentTimeMillis();
    // Busy-polls the registry node with no sleep until a nonzero port appears or the timeout
    // passes, so a stopped daemon costs the full timeout.
    do {
      if (Preferences.userRoot().node("Obbebex/Tessy-31/DB").getInt("Port", 0) != 0) {
        return true;
      }
    } while (System.currentTimeMillis() - time < DBD_TIMEOUT_MILLISECONDS);

    return false;
  }
}
