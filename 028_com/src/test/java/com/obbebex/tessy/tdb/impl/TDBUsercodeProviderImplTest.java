/*
 * Checks that invalidating a module's cache in TDBUsercodeProviderImpl clears the modified mark
 * set on its declarations/definitions provider. The mark is checked both when asked for that
 * module and when asked for the class alone. The test starts the daemon itself, and it is stopped
 * once after all tests of the class.
 */
package com.obbebex.tessy.tdb.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obbebex.tessy.idb.TessyTestProject;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.tdb.api.TDBDeclarationsDefinitionsProvider;
import com.obbebex.tessy.tdb.api.TDBProvider;
import com.obbebex.tessy.tdb.database.Daemon;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The display providers a user code view edits, cached and marked modified per object.
 */
public class TDBUsercodeProviderImplTest {

    @AfterClass
    public static void stopDaemon() throws Exception {
        Daemon.stop();
    }

    @Test
    public void invalidatingTheCacheOfAnObjectDropsItsModifiedProvider() throws Exception {
        Daemon.start();
        Module module = TessyTestProject.module("usercode");
        TDBUsercodeProviderImpl usercode = new TDBUsercodeProviderImpl(module);
        TDBProvider provider = usercode.getProvider(module, TDBDeclarationsDefinitionsProvider.class);
        usercode.setModified(TDBDeclarationsDefinitionsProvider.class, provider);
        assertTrue(usercode.getModified(TDBDeclarationsDefinitionsProvider.class));

        // Invalidating the module must undo the setModified above, which the assert before it
        // proves was set.
        usercode.invalidateCache(module);

        assertFalse(usercode.getModified(TDBDeclarationsDefinitionsProvider.class, module));
        assertFalse(usercode.getModified(TDBDeclarationsDefinitionsProvider.class));
    }
}
