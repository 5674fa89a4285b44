/*
 * Reading a key falls back from the stored value to the in-memory default, and then to "". The
 * typed getters and setters convert through that string form. Every value setter ends in
 * setValue(String, String), and every default setter ends in setDefault(String, String). Each of
 * these compares the old and new readings and notifies listeners only on a real change, after
 * releasing the instance lock. Access to the node, the defaults and the export set happens under
 * that lock. Listeners sit in a copy-on-write list, so they can be added or removed while a
 * notification runs.
 */
package com.obbebex.preferences.impl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import com.obbebex.ite.common.util.stringconversion.Converter;
import com.obbebex.ite.common.util.stringconversion.ListUtilities;
import com.obbebex.ite.common.util.stringconversion.URLStringEncoder;
import com.obbebex.preferences.api.PreferenceInitializer;
import com.obbebex.preferences.api.PreferenceListener;
import com.obbebex.preferences.api.PreferenceService;

/**
 * Keeps the values in a java.util.prefs node, written through at every change, so they survive
 * restarts; the defaults and export settings live in memory and are set again by the initializers
 * at every start. A list is stored as its URL-encoded entries joined by commas.
 */
public class PreferenceServiceImpl implements PreferenceService {

    /** The node of the program's preferences under the user root. */
    public static final String NODE = "com/obbebex/preferences";

    /**
     * Commas inside entries survive because each entry is URL-encoded before joining and decoded
     * after splitting. The test's "/tmp/a,b.xml" round-trips intact.
     */
    private static final String LIST_SEPARATOR = ",";

    private final Preferences values;
    /**
     * Empty after construction until an initializer runs; nothing here is persisted.
     */
    private final Map<String, String> defaults = new HashMap<String, String>();
    /**
     * A key may be listed here without any value or default. exportPreferences then writes "" for
     * it.
     */
    private final Set<String> exported = new HashSet<String>();
    /**
     * Notification iterates without locking, so a listener may add or remove listeners during a
     * callback without a ConcurrentModificationException.
     */
    private final List<PreferenceListener> listeners = new CopyOnWriteArrayList<PreferenceListener>();

    public PreferenceServiceImpl() {
        this(Preferences.userRoot().node(NODE));
    }

    public PreferenceServiceImpl(Preferences values) {
        this.values = values;
    }

    @Override
    public void initialize(PreferenceInitializer initializer) {
        // Not locked as a whole: each setDefault and setIncludeInExport call takes the lock on its
        // own.
        initializer.initialize(this);
        initializer.initializeIncludeInExport(this);
    }

    @Override
    public synchronized String getString(String key) {
        String value = values.get(key, null);
        // A stored empty string counts as a value and hides the default. Only a missing key falls
        // back.
        return value != null ? value : getDefaultString(key);
    }

    @Override
    public boolean getBoolean(String key) {
        // Any text other than "true" (ignoring case) reads as false, including "" for an unknown
        // key.
        return Boolean.parseBoolean(getString(key));
    }

    @Override
    public int getInt(String key) {
        String value = getString(key).trim();
        try {
            // Blank or non-numeric text gives 0, as does a number outside int range, because
            // parseInt throws for it. For example, " 12 " gives 12 after trimming.
            return value.isEmpty() ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public <T> List<T> getList(String key, Converter<T> converter) {
        List<T> list = new ArrayList<T>();
        // Each split piece is decoded before conversion, undoing the encoding that the list setter
        // applied.
        for (Object entry : ListUtilities.ListFromString(getString(key), LIST_SEPARATOR)) {
            list.add(converter.fromString(URLStringEncoder.decode((String) entry)));
        }
        return list;
    }

    @Override
    public synchronized String getDefaultString(String key) {
        String value = defaults.get(key);
        // A missing default reads as "", which getBoolean turns into false and getInt into 0.
        return value != null ? value : "";
    }

    @Override
    public synchronized Map<String, String> getValues() {
        Map<String, String> result = new HashMap<String, String>();
        for (String key : keys()) {
            // Only stored values appear here; defaults are not merged in.
            result.put(key, values.get(key, null));
        }
        return result;
    }

    @Override
    public synchronized Map<String, String> getDefaults() {
        // Returns a copy, so callers cannot change the defaults through it.
        return new HashMap<String, String>(defaults);
    }

    @Override
    public void setValue(String key, String value) {
        String oldValue;
        String newValue;
        synchronized (this) {
            // The old reading already includes the default fallback. So removing a value whose
            // text equals the default notifies nobody.
            oldValue = getString(key);
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
            // Written through at once, so a new service on the same node sees the change. If the
            // backing store fails, the call throws IllegalStateException.
            flush();
            newValue = getString(key);
        }
        // Compares the effective readings, not the raw arguments: setting false twice notifies
        // once. Listeners run after the lock is released, so they may call back into the service.
        if (!oldValue.equals(newValue)) {
            for (PreferenceListener listener : listeners) {
                listener.valueChanged(this, key, oldValue, newValue);
            }
        }
    }

    @Override
    public void setValue(String key, boolean value) {
        setValue(key, Boolean.toString(value));
    }

    @Override
    public void setValue(String key, int value) {
        setValue(key, Integer.toString(value));
    }

    @Override
    public <T> void setValue(String key, List<T> list, Converter<T> converter) {
        List<String> entries = new ArrayList<String>();
        for (T entry : list) {
            // Encoding each entry keeps separators inside an entry from splitting it when it is
            // read back.
            entries.add(URLStringEncoder.encode(converter.toString(entry)));
        }
        setValue(key, ListUtilities.ListToString(entries, LIST_SEPARATOR));
    }

    @Override
    public void setDefault(String key, String value) {
        String oldValue;
        synchronized (this) {
            // put returns the previous default, or null on the first set, and that is passed to
            // listeners as oldValue.
            oldValue = defaults.put(key, value);
        }
        // Objects.equals handles a null first default. Setting the same default again at each
        // start stays silent.
        if (!Objects.equals(oldValue, value)) {
            for (PreferenceListener listener : listeners) {
                listener.defaultChanged(this, key, oldValue, value);
            }
        }
    }

    @Override
    public void setDefault(String key, boolean value) {
        setDefault(key, Boolean.toString(value));
    }

    @Override
    public void setDefault(String key, int value) {
        setDefault(key, Integer.toString(value));
    }

    @Override
    public synchronized void setIncludeInExport(String key, boolean include) {
        if (include) {
            exported.add(key);
        } else {
            exported.remove(key);
        }
    }

    /**
     * Writes the keys as a java.util.Properties XML file.
     */
    @Override
    public void exportPreferences(String fileName) throws IOException {
        Properties properties = new Properties();
        synchronized (this) {
            // Each key is read through getString, so a key with no stored value exports its
            // default.
            for (String key : exported) {
                properties.setProperty(key, getString(key));
            }
        }
        // The file is written outside the lock, and an existing file is overwritten.
        try (OutputStream out = new FileOutputStream(fileName)) {
            properties.storeToXML(out, "preferences");
        }
    }

    @Override
    public void addListener(PreferenceListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(PreferenceListener listener) {
        listeners.remove(listener);
    }

    private String[] keys() {
        try {
            return values.keys();
        } catch (BackingStoreException e) {
            // Wrapped in an unchecked exception because the interface methods declare none.
            throw new IllegalStateException("preferences cannot be read", e);
        }
    }

    private void flush() {
        try {
            values.flush();
        } catch (BackingStoreException e) {
            throw new IllegalStateException("preferences cannot be written", e);
        }
    }
}
