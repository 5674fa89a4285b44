package com.obbebex.tessy.headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obbebex.tessy.model.preferences.ApplicationPreferences;

import java.util.prefs.Preferences;

import org.eclipse.equinox.app.IApplication;
import org.junit.Test;

public class TESSYDWithoutDaemonTest {

    /** A TESSYD that got past the check would wait for commands, ready, until the timeout. */
    @Test(timeout = 60000)
    public void withoutTheDatabaseDaemonItEndsWithoutBeingReady() throws Exception {
        Headless.startPlatform(false, null);
        // The DB port is removed after the platform start, so no database daemon can be found.
        // start must then return EXIT_OK without ever becoming ready.
        Preferences.userRoot().node("Obbebex/Tessy-31/DB").remove("Port");

        assertEquals(IApplication.EXIT_OK, new TESSYD().start(null));
        assertFalse(ApplicationPreferences.getApplicationReady());
    }
}
