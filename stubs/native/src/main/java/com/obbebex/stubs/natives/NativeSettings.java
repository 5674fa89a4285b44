/*
 * Stand-in for the settings store of the vendor's Windows DLL (the registry there): values by
 * scope, section and key, kept in <application data>/settings.properties.
 */
package com.obbebex.stubs.natives;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public final class NativeSettings {

    private NativeSettings() {
    }

    public static synchronized String get(final int scope, final String section, final String key,
        final String defaultValue) {
        return load().getProperty(name(scope, section, key), defaultValue);
    }

    /**
     * @return 0 when stored, 1 when the file could not be written
     */
    public static synchronized int set(final int scope, final String section, final String key, final String value) {
        final Properties settings = load();
        if (value == null) {
            settings.remove(name(scope, section, key));
        } else {
            settings.setProperty(name(scope, section, key), value);
        }
        final File file = file();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            settings.store(out, null);
            return 0;
        } catch (IOException e) {
            return 1;
        }
    }

    private static String name(final int scope, final String section, final String key) {
        return scope + "/" + section + "/" + key;
    }

    private static Properties load() {
        final Properties settings = new Properties();
        final File file = file();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            } catch (IOException e) {
                // unreadable settings read as empty
            }
        }
        return settings;
    }

    private static File file() {
        return new File(StandInPaths.appData(), "settings.properties");
    }
}
