/*
 * Starts an embedded OSGi framework found through ServiceLoader and installs the bundle holding
 * PreferenceServiceImpl. It also installs the bundles of IProgressMonitor and Converter, which
 * that bundle needs to resolve. It then checks that starting the bundle registers a
 * PreferenceService implemented by PreferenceServiceImpl, and that stopping the bundle removes the
 * registration.
 */
package com.obbebex.preferences.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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

import com.obbebex.ite.common.util.stringconversion.Converter;
import com.obbebex.preferences.api.PreferenceService;

public class ActivatorTest {

    /**
     * Points at the file or folder the class was loaded from, using a reference: URL, so the
     * framework installs it from there.
     */
    private static String location(Class<?> c) throws Exception {
        return "reference:" + c.getProtectionDomain().getCodeSource().getLocation().toURI();
    }

    @Test
    public void bundleResolvesAndRegistersThePreferenceServiceWhileStarted() throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        // Uses fresh temporary storage that is cleaned on first init, so no bundle state from an
        // earlier run is reused.
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // Takes the first FrameworkFactory on the class path. If there is none, next() throws
        // NoSuchElementException.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        try {
            BundleContext context = framework.getBundleContext();
            context.installBundle(location(org.eclipse.core.runtime.IProgressMonitor.class));
            context.installBundle(location(Converter.class));
            Bundle bundle = context.installBundle(location(PreferenceServiceImpl.class));
            bundle.start();

            // the bundle's PreferenceService class is not the test's, so no assignability check
            ServiceReference<?>[] references = context.getAllServiceReferences(PreferenceService.class.getName(), null);
            // getAllServiceReferences returns null when nothing is registered, so this line also
            // fails if the service is missing.
            assertEquals(PreferenceServiceImpl.class.getName(), context.getService(references[0]).getClass().getName());

            bundle.stop();
            // Stopping the bundle unregisters its services, so the lookup yields null rather than
            // an empty array.
            assertNull(context.getAllServiceReferences(PreferenceService.class.getName(), null));
        } finally {
            framework.stop();
            // Waits up to ten seconds for the framework to shut down before the test ends.
            framework.waitForStop(10000);
        }
    }
}
