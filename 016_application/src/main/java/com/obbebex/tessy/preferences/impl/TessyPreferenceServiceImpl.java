/*
 * Hands each boolean read and write to the PreferenceService, looked up through Services.require
 * on every call, so this class holds no state and uses whichever service is registered at that
 * moment.
 */
package com.obbebex.tessy.preferences.impl;

import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.preferences.api.TessyPreferenceService;

/**
 * TessyPreferenceService on top of the PreferenceService (a Declarative Services component).
 */
public class TessyPreferenceServiceImpl implements TessyPreferenceService {

	@Override
	public boolean getBoolean(String key) {
		return Services.require(PreferenceService.class).getBoolean(key);
	}

	@Override
	public void setValue(String key, boolean value) {
		Services.require(PreferenceService.class).setValue(key, value);
	}
}
