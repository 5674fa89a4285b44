/*
 * Connects a preference service with a JFace preference store, so UI code reading the store sees
 * the service's values and defaults, and edits made through the store reach the service. A single
 * instance, created on first request, copies the values and then the defaults into an in-memory
 * store. It then listens on both sides: store changes are written to the service, and service
 * changes are put into the store.
 */
package com.obbebex.tessy.ui.preferences;

import com.obbebex.preferences.api.PreferenceListener;
import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.model.service.Services;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class TessyPreferences implements PreferenceListener, IPropertyChangeListener {

	private static TessyPreferences instance;
	
	private final IPreferenceStore store = new InternalPreferenceStore();
	private final PreferenceService service;

	private TessyPreferences() {
		service = Services.require(PreferenceService.class);
		initialize();
	}

	private void initialize() {
		Map<String, String> values = service.getValues();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			store.putValue(entry.getKey(), entry.getValue());
		}

		Map<String, String> defaults = service.getDefaults();
		for (Map.Entry<String, String> entry : defaults.entrySet()) {
			store.setDefault(entry.getKey(), entry.getValue());
		}

		// Listeners are added only after the initial copy, so loading the service's entries is not
		// sent back to it as changes.
		store.addPropertyChangeListener(this);
		service.addListener(this);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		String key = event.getProperty();
		Object newValueObject = event.getNewValue();
		// A null new value is passed on as null; any other value is passed as its string form, so
		// a boolean true becomes "true".
		String newValue = (newValueObject == null) ? null : newValueObject.toString();
		service.setValue(key, newValue);
	}

	@Override
	public void valueChanged(PreferenceService service, String key, String oldValue, String newValue) {
		// JFace putValue does not fire property change events, so this update is not echoed back
		// to the service.
		store.putValue(key, newValue);
	}

	@Override
	public void defaultChanged(PreferenceService service, String key, String oldValue, String newValue) {
		store.setDefault(key, newValue);
	}

	public IPreferenceStore getPreferenceStore() {
		return store;
	}

	public static TessyPreferences getInstance() {
		if (instance == null) {
			instance = new TessyPreferences();
		}
		return instance;
	}

	/**
	 * Just place holder preference store. The service will take care to load/store data
	 */
	private static class InternalPreferenceStore extends PreferenceStore {
		/**
		 * Both load overloads and both save overloads return without reading or writing, so
		 * calling them leaves the in-memory values unchanged.
		 */
		@Override
		public void load() throws IOException {
			// empty
		}

		@Override
		public void load(final InputStream in) throws IOException {
			// empty
		}

		@Override
		public void save() throws IOException {
			// empty
		}

		@Override
		public void save(final OutputStream out, final String header) throws IOException {
			// empty
		}
	}
}
