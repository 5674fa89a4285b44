/*
 * Base for entries that point to a declaration, which is held as the inherited property object. It
 * keeps an optional display name and a read-only flag, both read from node attributes. toXML
 * writes the declaration's qualified name, plus a display, disabled or read-only marker where one
 * applies, under the element named by getType.
 */
package com.obbebex.ee.environment;

import com.obbebex.ee.property.PropertyObject;
import com.obbebex.ee.util.Parser;
import com.obbebex.ee.util.XMLWriter;

import org.w3c.dom.Node;

public abstract class EnvironmentObject extends PropertyObject {
	
	protected boolean fReadOnly;
	private String fDisplayName;

	EnvironmentObject(PropertyObject parent, DeclObject decl, String display, boolean readOnly) {
		super(display, parent, decl);
		fDisplayName = display;
		fReadOnly = false;
	}

	EnvironmentObject(PropertyObject parent, PropertyObject decl, Node n) {
		super(null, parent, decl, n);

		if (Parser.hasAttribute(n, "display")) {
			fDisplayName = Parser.getStringValue(n, "display");
		} else {
			fDisplayName = null;
		}

		if (Parser.hasAttribute(n, "readonly"))
			fReadOnly = Parser.getBooleanValue(n, "readonly");
		else
			fReadOnly = false;
	}

	public boolean isReadOnly() {
		return fReadOnly;
	}

	public DeclObject getDeclaration() {
		return (DeclObject) fInherited;
	}

	/**
	 * The id comes from the declaration, so an entry made from a derivate reports its origin's id.
	 */
	public int getId() {
		return getDeclaration().getId();
	}

	/**
	 * Falls back to the object's own name when no display name was given.
	 */
	public String getDisplayName() {
		if (fDisplayName != null)
			return fDisplayName;
		return fName;
	}

	public void setDisplayName(String display) {
		fDisplayName = display;
	}

	@Override
	public String toString() {
		return getDisplayName();
	}

	abstract String getType();

	@Override
	public XMLWriter.Node toXML() {
		XMLWriter.Node node = new XMLWriter.Node(getType());
		node.addChild(super.toXML());
		String name = getDeclaration().getName();
		String display = getDisplayName();
		node.addAttribute(new XMLWriter.Attribute("name", name));
		// The display is written only when it differs from the declaration's name.
		if (!name.equals(display))
			node.addAttribute(new XMLWriter.Attribute("display", display));
		// bit 0 of the state marks the object as enabled
		if ((getState() & PROPERTY_STATE_ENABLED) == 0L)
			node.addAttribute(new XMLWriter.Attribute("enabled", "0"));
		if (fReadOnly)
			node.addAttribute(new XMLWriter.Attribute("readonly", "1"));
		return node;
	}
}
