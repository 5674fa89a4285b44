/*
 * Picks the icons for tree nodes and property rows and caches their pictures; every image goes
 * through load, which keeps one entry per picture name in a static map shared by all callers.
 */
package com.obbebex.ee.util;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import com.obbebex.ee.property.Property;
import com.obbebex.ee.property.PropertyObject;
import com.obbebex.ee.swing.ComposedImageIcon;
import com.obbebex.ee.tree.EECompiler;
import com.obbebex.ee.tree.EECompilerDecl;
import com.obbebex.ee.tree.EEEnvironment;
import com.obbebex.ee.tree.EEEnvironmentDecl;
import com.obbebex.ee.tree.EETarget;
import com.obbebex.ee.tree.EETargetDecl;
import com.obbebex.ee.tree.EETreeNode;

/**
 * Icons of the tree nodes (by node kind, with an overlay when disabled) and of the property rows
 * (by the property's state), loaded once from pictures/ on the class path.
 */
public class IconManager {

	private static final Map<String, Icon> fIcons = new HashMap<String, Icon>();

	public static Icon getIcon(EETreeNode node) {
		String name;
		if (node instanceof EECompiler || node instanceof EECompilerDecl) {
			name = "compiler";
		} else if (node instanceof EETarget || node instanceof EETargetDecl) {
			name = "target";
		} else if (node instanceof EEEnvironment || node instanceof EEEnvironmentDecl) {
			name = "environment";
		} else {
			name = "section";
		}
		// Enabled nodes get the cached base icon itself; a disabled node gets a new
		// ComposedImageIcon on each call, the base picture with the disabled overlay added.
		if (node.getEnabled()) {
			return load(name);
		}
		ComposedImageIcon icon = new ComposedImageIcon(load(name));
		icon.addIcon(load("disabled_overlay"));
		return icon;
	}

	public static Icon getIcon(PropertyObject propertyObject, Property property) {
		// An error wins over inheritance; an inherited property that was overwritten gets the
		// plain "property" icon.
		if (property.hasError()) {
			return load("property_error");
		}
		return load(property.isInherited() && !property.isOverwritten() ? "property_inherited" : "property");
	}

	/**
	 * Synchronized because the shared HashMap is read and filled here; pictures are found through
	 * the system class loader, and one that is not found gives a null icon.
	 */
	private static synchronized Icon load(String name) {
		Icon icon = fIcons.get(name);
		if (icon == null) {
			URL url = ClassLoader.getSystemResource("pictures/" + name + ".png");
			icon = url == null ? null : new ImageIcon(url);
			fIcons.put(name, icon);
		}
		return icon;
	}
}
