package com.obbebex.preferences.api;

/**
 * Sets the defaults of a group of preferences and which of them are exported.
 */
public interface PreferenceInitializer {

    /**
     * PreferenceServiceImpl calls this before initializeIncludeInExport.
     */
    void initialize(PreferenceService service);

    void initializeIncludeInExport(PreferenceService service);
}
