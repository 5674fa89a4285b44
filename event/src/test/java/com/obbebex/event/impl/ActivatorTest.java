/*
 * Starts an embedded OSGi framework and installs this module's compiled classes as a bundle. It
 * then checks that starting the bundle registers an EventService implemented by EventServiceImpl,
 * and that stopping the bundle withdraws that registration. The framework is stopped in a finally
 * block, so a failed assertion does not leave it running.
 */
package com.obbebex.event.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import com.obbebex.event.api.EventService;

public class ActivatorTest {

    @Test
    public void bundleRegistersTheEventServiceWhileStarted() throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
        // Storage lives in a new temporary directory and is cleaned on first init, so no bundle
        // state from an earlier run is reused.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // Uses the first FrameworkFactory that ServiceLoader finds on the class path.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        try {
            BundleContext context = framework.getBundleContext();
            File classes = new File(EventServiceImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // The reference: prefix makes the framework use the classes directory in place instead
            // of copying it.
            Bundle bundle = context.installBundle("reference:" + classes.toURI());
            bundle.start();

            // the bundle's EventService class is not the test's, so no assignability check
            ServiceReference<?>[] references = context.getAllServiceReferences(EventService.class.getName(), null);
            assertEquals(EventServiceImpl.class.getName(), context.getService(references[0]).getClass().getName());

            bundle.stop();
            // getAllServiceReferences returns null when no service matches, so null here means the
            // registration is gone.
            assertNull(context.getAllServiceReferences(EventService.class.getName(), null));
        } finally {
            framework.stop();
            framework.waitForStop(10000);
        }
    }
}
