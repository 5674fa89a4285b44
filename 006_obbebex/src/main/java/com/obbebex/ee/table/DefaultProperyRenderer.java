package com.obbebex.ee.table;

import com.obbebex.ee.property.Property;
import com.obbebex.ee.property.PropertyObject;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

/**
 * This is the common part for all the different editors / renderers.
 *
 */
public class DefaultProperyRenderer {

	/**
	 * Shared by all instances; the first constructor call's base font decides these until the
	 * four-argument getFont replaces them.
	 */
	private static Font fTableNormalFont;
	private static Font fTableBoldFont;
	private static Font fTableBoldItalicFont;
	private static Color fForegroundSelectionColorNoFocus=null;
	private static Color fBackgroundSelectionColorNoFocus=null;
	private static Color fBackegroudDisabled=null;
	

	DefaultProperyRenderer(Font baseFont) {
		if (fTableNormalFont==null) {
			createFonts(baseFont);
		}
	}
	
	private static void createFonts(Font baseFont) {
		fTableNormalFont = baseFont;
		fTableBoldFont = baseFont.deriveFont(Font.BOLD);
		// @TODO: Hard coded font to be changed.
		fTableBoldItalicFont = new Font("Arial", Font.BOLD + Font.ITALIC,
				baseFont.getSize());
	}

	/**
	 * Returns the font for the property based on its factory, inherited and
	 * overwritten state.
	 */
	static Font getFont(PropertyObject propertyObject, Property property,String propertyObjectKey) {
		// A property object that is not at its factory setting shows in bold italic, whatever the
		// property's state.
		if (!propertyObject.isFactorySetting(propertyObjectKey)) {
			return fTableBoldItalicFont;
		} else if (!property.isInherited()) {
			// Properties defined locally, and inherited ones that were overwritten, show in bold;
			// only untouched inherited ones use the normal font.
			return fTableBoldFont;
		} else if (property.isOverwritten()) {
			return fTableBoldFont;
		}
		return fTableNormalFont;
	}

	/**
	 * Differs from this in that we always update the font in case of a scale.
	 */
	static Font getFont(Font originalFont, PropertyObject propertyObject,
			Property property,String propertyObjectKey) {
		// Rebuilds the shared fonts for every caller, so every renderer then uses fonts derived
		// from this font.
		createFonts(originalFont);
		return getFont(propertyObject,property,propertyObjectKey);
	}
	
	static void setupColor(Component table, Component component) {
		// @TODO: Hack to set the background and foreground to a generic setting.
		if (!table.hasFocus()) {
			component.setBackground(getSelectionBackgroundNoFocus());
			component.setForeground(getSelectionForegroundNoFocus());
		}		
	}
	
	/**
	 * Returns the selection background used when the table has no focus.
	 */
	static Color getSelectionBackgroundNoFocus() {
		// The first call to any of the three colour getters sets all three colours together.
		if (fBackgroundSelectionColorNoFocus==null) {
			fForegroundSelectionColorNoFocus=Color.BLACK;
			fBackgroundSelectionColorNoFocus=new Color(192,192,192);
			fBackegroudDisabled=new Color(212,208,200);
	 	}
    	return fBackgroundSelectionColorNoFocus;
    }	
	
	/**
	 * Returns the selection foreground used when the table has no focus.
	 */
	static Color getSelectionForegroundNoFocus() {
		if (fBackgroundSelectionColorNoFocus==null) {
			fForegroundSelectionColorNoFocus=Color.BLACK;
			fBackgroundSelectionColorNoFocus=new Color(192,192,192);
			fBackegroudDisabled=new Color(212,208,200);
    	}
    	return fForegroundSelectionColorNoFocus;
    }		
	
	/**
	 * Returns the background used for disabled cells.
	 */
	static Color getDisabledBackground() {
		if (fBackgroundSelectionColorNoFocus==null) {
			fForegroundSelectionColorNoFocus=Color.BLACK;
			fBackgroundSelectionColorNoFocus=new Color(192,192,192);
			fBackegroudDisabled=new Color(212,208,200);
    	}
    	return fBackegroudDisabled;
    }    	
}
