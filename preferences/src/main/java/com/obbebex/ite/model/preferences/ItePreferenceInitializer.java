package com.obbebex.ite.model.preferences;

import com.obbebex.preferences.api.PreferenceInitializer;
import com.obbebex.preferences.api.PreferenceService;

/**
 * Initializes the preferences of the platform's model, which the program initializes before its
 * own. No platform key is read anywhere in the program, so there is nothing to default or export.
 */
public class ItePreferenceInitializer implements PreferenceInitializer {

    /**
     * Empty, so running this initializer changes no default and no export setting.
     */
    @Override
    public void initialize(PreferenceService service) {
    }

    @Override
    public void initializeIncludeInExport(PreferenceService service) {
    }
}
