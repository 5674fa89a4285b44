/*
 * Starts a fresh OSGi framework for each test and checks that the caching service lookup returns a
 * registered service, then stops returning it once it is unregistered. The cache therefore must
 * follow service unregistration instead of keeping the first result.
 */
package com.obbebex.ite.common.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class ServiceLookupTest {

    private Framework framework;

    @Before
    public void startFramework() throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        // A new temporary storage folder keeps each test's framework from sharing a bundle cache.
        config.put("org.osgi.framework.storage", Files.createTempDirectory("osgi").toString());
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        // Takes the first FrameworkFactory that ServiceLoader finds on the class path; if there is
        // none, next() throws NoSuchElementException.
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
    }

    @After
    public void stopFramework() throws Exception {
        framework.stop();
        // Waits at most 10000 ms for the framework to finish stopping.
        framework.waitForStop(10000);
    }

    @Test
    public void cachedLookupFindsRegisteredServiceAndForgetsItWhenUnregistered() {
        BundleContext context = framework.getBundleContext();
        // A fresh lambda object, so assertSame proves the registered instance itself is returned.
        Runnable service = () -> { };
        ServiceRegistration<Runnable> registration = context.registerService(Runnable.class, service, null);
        ServiceLookup lookup = new CacheBundleContextServiceLookup(context);

        // This first lookup is the one that fills the cache.
        assertSame(service, lookup.requireService(Runnable.class));
        registration.unregister();
        // After unregister, a cached reference would be wrong; getService must give null here.
        assertNull(lookup.getService(Runnable.class));
        try {
            lookup.requireService(Runnable.class);
            fail("a missing service must not be returned");
        } catch (IllegalStateException expected) {
            // required service is missing
        }
    }
}
