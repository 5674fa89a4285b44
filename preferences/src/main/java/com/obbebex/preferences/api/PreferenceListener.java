package com.obbebex.preferences.api;

/**
 * Is told when a preference's value or default changes.
 */
public interface PreferenceListener {

    /** The value read for the key changed from oldValue to newValue. */
    void valueChanged(PreferenceService service, String key, String oldValue, String newValue);

    /** The default of the key changed from oldValue (null when it had none) to newValue. */
    void defaultChanged(PreferenceService service, String key, String oldValue, String newValue);
}
