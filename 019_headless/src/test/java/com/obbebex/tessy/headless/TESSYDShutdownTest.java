/*
 * Clears the stored command-server port, then starts the platform with the daemon and project
 * alpha, created and selected by a separate run. It checks that no port is stored yet and runs
 * TESSYD until ready with alpha open. The command client's main is then called with no arguments,
 * and TESSYD must end with EXIT_OK and stop reporting ready.
 */
package com.obbebex.tessy.headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obbebex.tessy.model.preferences.ApplicationPreferences;
import com.obbebex.tessy.model.project.api.TessyProjectService;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.services.command.impl.TessyCommandServiceImpl;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.eclipse.equinox.app.IApplication;
import org.junit.Test;

public class TESSYDShutdownTest {

    @Test
    public void applicationReadyWithItsProjectEndsOnShutdownFromTheCommandClient() throws Exception {
        Preferences server = Preferences.userRoot().node("Obbebex/Tessy-31/CommandServer");
        // Removing and flushing first keeps a port left by an earlier run from satisfying the
        // check that follows the platform start.
        server.remove("Port");
        server.flush();
        Headless.startPlatform(true, "alpha");
        // a second launch hands shutdown on to this port: the platform alone publishes none of its own
        assertEquals(0, server.getInt("Port", 0));
        Future<Object> result = Headless.startReady();
        assertEquals("alpha", Services.require(TessyProjectService.class).getOpenProject().getName());

        TessyCommandServiceImpl.main(new String[0]);

        // Waits at most 30 seconds for TESSYD to return.
        assertEquals(IApplication.EXIT_OK, result.get(30, TimeUnit.SECONDS));
        assertFalse(ApplicationPreferences.getApplicationReady());
    }
}
