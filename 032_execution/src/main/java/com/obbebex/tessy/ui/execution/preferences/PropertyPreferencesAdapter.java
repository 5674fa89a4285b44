/*
 * Keeps the logo image setting in step between an Eclipse preference store and the property
 * provider whose identifier is "Tessy". load copies that provider's "Test Report" / "LogoImage"
 * entry into the store as the default for the logo key. save writes the store's current value back
 * into the entry and persists the provider. Both go through getProperty, which finds the section
 * with getSection and then the entry, matching every name case-insensitively. If no provider
 * matches, load and save return at once.
 */
package com.obbebex.tessy.ui.execution.preferences;

import com.obbebex.ite.properties.api.Property;
import com.obbebex.ite.properties.api.PropertyProvider;
import com.obbebex.ite.properties.api.PropertyProviderService;
import com.obbebex.ite.properties.api.Section;
import com.obbebex.tessy.model.service.Services;

import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;

public class PropertyPreferencesAdapter {

	private static final String SECTION_TEST_REPORT = "Test Report";
	
	private static final String ENTRY_LOGO_IMAGE = "LogoImage";
	
	private final IPreferenceStore preferences;
	
	private final PropertyProvider propertyProvider;
	
	public PropertyPreferencesAdapter(IPreferenceStore preferences) {
		
		List<PropertyProvider> providers = Services.require(PropertyProviderService.class).getPropertyProvider();
		
		PropertyProvider propertyProvider = null; 
		
		// The loop has no break, so if several providers match "Tessy" ignoring case, the last one
		// in the list is kept; if none match, the field stays null.
		for (PropertyProvider p : providers) {
			if ("Tessy".equalsIgnoreCase(p.getIdentifier())) {
				propertyProvider = p;
			}
		}
		
		this.preferences = preferences;
		this.propertyProvider = propertyProvider;
	}
	
	public void load() {

		if (propertyProvider == null) {
			return;
		}
		
		final String preferencesKey = ExecutionPreferences.convertKey("preferences.execution.logoImage");
		
		// refresh
		propertyProvider.reload();
		
		// The value is read after reload, so the default comes from the provider's current state.
		final String propertyValue = get(SECTION_TEST_REPORT, ENTRY_LOGO_IMAGE);
		
		// Only the default is set, so a value already stored under this key still wins over it; a
		// missing entry or a null value gives an empty default.
		preferences.setDefault(preferencesKey, propertyValue);
		
	}
	
	/**
	 * The reverse of load: writes the stored logo image preference back to the "Tessy" property
	 * provider, if it holds the entry, and persists it.
	 */
	public void save() {

		if (propertyProvider == null) {
			return;
		}

		final String preferencesKey = ExecutionPreferences.convertKey("preferences.execution.logoImage");
		final Property property = getProperty(SECTION_TEST_REPORT, ENTRY_LOGO_IMAGE);

		if (property != null) {
			// getString returns the explicitly stored value, or else the default that load seeded.
			property.setValue(preferences.getString(preferencesKey));
			propertyProvider.persist();
		}
	}
	
	/**
	 * Turns both a missing property and a null value into the empty string, so load never passes
	 * null to setDefault.
	 */
	private String get(String sectionName, String entryName) {
		
		Property property = getProperty(sectionName, entryName);
		if (property == null) {
			return "";
		}
		
		String value = property.getValue();
		return (value == null) ? "" : value;
		
	}

	private Property getProperty(String sectionName, String entryName) {
		
		if (entryName == null) {
			return null;
		}

		if (propertyProvider == null) {
			return null;
		}
		
		Section section = getSection(sectionName);
		
		if (section == null) {
			return null;
		}
		
		// The first entry whose name matches ignoring case is returned; for example "logoimage"
		// finds an entry named "LogoImage".
		for (Property property : section.getProperties()) {
			if (entryName.equalsIgnoreCase(property.getName())) {
				return property;
			}
		}

		return null;
		
	}

	private Section getSection(String sectionName) {

		if (sectionName == null) {
			return null;
		}

		if (propertyProvider == null) {
			return null;
		}
		
		for (Section section : propertyProvider.getSections()) {
			
			if (sectionName.equalsIgnoreCase(section.getName())) {
				return section;
			}
		}
		
		return null;
	}
	
}
