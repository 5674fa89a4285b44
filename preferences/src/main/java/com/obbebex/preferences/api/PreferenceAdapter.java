package com.obbebex.preferences.api;

/**
 * A listener that ignores every change; subclasses override what they need.
 */
public abstract class PreferenceAdapter implements PreferenceListener {

    @Override
    public void valueChanged(PreferenceService service, String key, String oldValue, String newValue) {
    }

    /**
     * Default changes are ignored too, so a values-only listener needs one override.
     */
    @Override
    public void defaultChanged(PreferenceService service, String key, String oldValue, String newValue) {
    }
}
