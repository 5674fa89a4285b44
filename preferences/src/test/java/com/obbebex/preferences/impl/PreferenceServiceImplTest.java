/*
 * Tests PreferenceServiceImpl against a java.util.prefs node whose name includes System.nanoTime
 * and which is removed after each test. This keeps test runs from sharing values with each other
 * or with the program's real node. A shared initializer sets three defaults and marks two keys for
 * export. A restart is modelled by building a second service on the same node and running the
 * initializer again.
 */
package com.obbebex.preferences.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Test;

import com.obbebex.ite.common.util.stringconversion.StringConverter;
import com.obbebex.preferences.api.PreferenceAdapter;
import com.obbebex.preferences.api.PreferenceInitializer;
import com.obbebex.preferences.api.PreferenceService;

public class PreferenceServiceImplTest {

    private final Preferences node = Preferences.userRoot().node("com/obbebex/preferences-test-" + System.nanoTime());

    /**
     * dialog.addIncludeDirectory gets a default but is excluded from export, which is why the
     * export test expects two keys, not three.
     */
    private static final PreferenceInitializer INITIALIZER = new PreferenceInitializer() {

        @Override
        public void initialize(PreferenceService service) {
            service.setDefault("interface.sort", true);
            service.setDefault("execution.maxTestRunsPerTestObject", 5);
            service.setDefault("dialog.addIncludeDirectory", "$(PROJECTROOT)");
        }

        @Override
        public void initializeIncludeInExport(PreferenceService service) {
            service.setIncludeInExport("interface.sort", true);
            service.setIncludeInExport("execution.maxTestRunsPerTestObject", true);
            service.setIncludeInExport("dialog.addIncludeDirectory", false);
        }
    };

    @After
    public void removeNode() throws Exception {
        node.removeNode();
    }

    @Test
    public void valueSurvivesANewServiceAndListenersHearIt() {
        PreferenceService service = new PreferenceServiceImpl(node);
        service.initialize(INITIALIZER);
        final List<String> heard = new ArrayList<String>();
        service.addListener(new PreferenceAdapter() {

            @Override
            public void valueChanged(PreferenceService s, String key, String oldValue, String newValue) {
                heard.add(key + ":" + oldValue + "->" + newValue);
            }
        });

        service.setValue("interface.sort", false);
        // Setting the same value again changes no reading, so it must not notify.
        service.setValue("interface.sort", false);

        assertEquals(Arrays.asList("interface.sort:true->false"), heard);
        // A new service on the same node, with the initializer run again, behaves as after a
        // program restart.
        PreferenceService restarted = new PreferenceServiceImpl(node);
        restarted.initialize(INITIALIZER);
        assertFalse(restarted.getBoolean("interface.sort"));
        assertEquals(5, restarted.getInt("execution.maxTestRunsPerTestObject"));

        // The cast selects the String overload. Null removes the stored value, so the default true
        // shows again.
        restarted.setValue("interface.sort", (String) null);
        assertTrue(restarted.getBoolean("interface.sort"));
        assertEquals("", restarted.getString("unknown"));
    }

    @Test
    public void listKeepsEntriesThatHoldTheSeparator() {
        PreferenceService service = new PreferenceServiceImpl(node);
        // The first path holds the list separator and the second a space; encoding must preserve
        // both.
        List<String> files = Arrays.asList("/tmp/a,b.xml", "/tmp/c d.xml");
        service.setValue("ImportExportDialog.global.import", files, StringConverter.getInstance());

        // Read through a new service, so the list has to come from the node.
        assertEquals(files, new PreferenceServiceImpl(node).getList("ImportExportDialog.global.import", StringConverter.getInstance()));
        // An unset key gives an empty list, not a list with one empty entry.
        assertTrue(service.getList("ImportExportDialog.global.export", StringConverter.getInstance()).isEmpty());
    }

    @Test
    public void exportWritesTheIncludedKeysWithTheirCurrentValues() throws Exception {
        PreferenceService service = new PreferenceServiceImpl(node);
        service.initialize(INITIALIZER);
        // The stored 9 overrides the default 5 in the export. interface.sort has no stored value
        // and exports its default "true".
        service.setValue("execution.maxTestRunsPerTestObject", 9);
        File file = File.createTempFile("preferences", ".xml");
        file.deleteOnExit();

        service.exportPreferences(file.getPath());

        Properties exported = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            exported.loadFromXML(in);
        }
        assertEquals(2, exported.size());
        assertEquals("true", exported.getProperty("interface.sort"));
        assertEquals("9", exported.getProperty("execution.maxTestRunsPerTestObject"));
    }
}
