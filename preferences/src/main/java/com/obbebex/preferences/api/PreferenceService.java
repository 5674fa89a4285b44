package com.obbebex.preferences.api;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import com.obbebex.ite.common.util.stringconversion.Converter;

/**
 * The program's preferences: a value per key, kept across restarts, and a default per key that
 * the initializers set at every start. A key without value reads as its default; a key without
 * either reads as "", false or 0.
 */
public interface PreferenceService {

    /** Runs the initializer's defaults and export settings against this service. */
    void initialize(PreferenceInitializer initializer);

    /**
     * The value, else the default, else ""; never null.
     */
    String getString(String key);

    boolean getBoolean(String key);

    int getInt(String key);

    /** The list stored under the key, each entry read back with the converter; empty when none. */
    <T> List<T> getList(String key, Converter<T> converter);

    /**
     * The default alone, ignoring any value; "" when the key has none.
     */
    String getDefaultString(String key);

    /** All keys that hold a value, with their values. */
    Map<String, String> getValues();

    /** All keys that hold a default, with their defaults. */
    Map<String, String> getDefaults();

    /** Sets the value; null removes it, so the key reads as its default again. */
    void setValue(String key, String value);

    void setValue(String key, boolean value);

    void setValue(String key, int value);

    <T> void setValue(String key, List<T> list, Converter<T> converter);

    /**
     * Defaults are not kept across restarts; the initializers must set them again at every start.
     */
    void setDefault(String key, String value);

    void setDefault(String key, boolean value);

    void setDefault(String key, int value);

    /** Whether exportPreferences writes the key. */
    void setIncludeInExport(String key, boolean include);

    /** Writes every key included in export, with its current value, to the XML file. */
    void exportPreferences(String fileName) throws IOException;

    /**
     * Listeners hear only real changes: setting the same value twice notifies once.
     */
    void addListener(PreferenceListener listener);

    void removeListener(PreferenceListener listener);
}
