/*
 * Base for named declarations that can have derivates. A top-level declaration carries its own id.
 * A derivate records its origin, takes the origin's id and joins the origin's derivate list.
 * Derivates come either from XML nodes without an id or from createDerivate, which picks a free
 * name and has the subclass's derive build the object.
 */
package com.obbebex.ee.environment;

import com.obbebex.ee.property.PropertyObject;
import com.obbebex.ee.util.Parser;
import com.obbebex.ee.util.XMLWriter;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public abstract class DeclObject extends PropertyObject {
	
	private String fDisplay;
	private int fId;
	private DeclObject fOrigin;
	private List<DeclObject> fDerivedObjects;

	DeclObject(PropertyObject parent, int id, String name) {
		super(name, parent, null);
		fId = id;
		this.fName = name;
	}

	/**
	 * A node with an id attribute makes a top-level declaration. One without is a derivate, so
	 * parent must then be a DeclObject, which adopts it and hands it its id.
	 */
	DeclObject(PropertyObject parent, PropertyObject inherited, Node node) {
		super(null, parent, inherited, node);
		fName = Parser.getStringValue(node, "name");
		if (Parser.hasAttribute(node, "id")) {
			fId = Parser.getIntValue(node, "id");
		} else {
			if (Parser.hasAttribute(node, "display")) {
				fDisplay = Parser.getStringValue(node, "display");
			}
			DeclObject declParent = (DeclObject) parent;
			declParent.addDerivate(this);
		}
	}

	protected DeclObject(DeclObject parent, String display) {
		super(display, parent, null);
		fName = null;
		fDisplay = display;
		parent.addDerivate(this);
	}

	protected abstract DeclObject derive(String display);

	/**
	 * Only a top-level object may derive. The name is checked case-insensitively against the
	 * toString of this object's derivates and gets a counter until it is free. With fName "gcc"
	 * and a derivate already shown as "Copy of gcc", the result is "Copy of gcc (1)", or "(2)" if
	 * that exists too.
	 */
	public DeclObject createDerivate(DeclObject decl, String display) {
		if (fOrigin != null)
			throw new RuntimeException("Cannot derive from a derivated object!");

		String newName;
		if (display == null) {
			newName = "Copy of " + fName;
		} else {
			newName = display;
		}
		if (fDerivedObjects != null) {
			int i = 1;
			boolean found;
			do {
				found = false;
				for (DeclObject derived : fDerivedObjects) {
					if (derived.toString().equalsIgnoreCase(newName)) {
						found = true;
						break;
					}
				}
				if (found) {
					if (display == null) {
						newName = "Copy of " + fName + " (" + i++ + ")";
					} else {
						newName = display + " (" + i++ + ")";
					}
				}
			} while (found);
		}
		return decl.derive(newName);
	}

	public void removeDerivate() {
		if (fOrigin != null) {
			fOrigin.fDerivedObjects.remove(this);
		}
	}

	public List<DeclObject> getDerivates() {
		if (fDerivedObjects == null) {
			fDerivedObjects = new ArrayList<DeclObject>();
		}
		return fDerivedObjects;
	}

	/**
	 * Copying the origin's id means that looking up a derivate by id leads back to its origin's
	 * id.
	 */
	private void addDerivate(DeclObject decl) {
		if (fDerivedObjects == null) {
			fDerivedObjects = new ArrayList<DeclObject>();
		}
		decl.fOrigin = this;
		decl.fId = fId;
		fDerivedObjects.add(decl);
	}

	public DeclObject getOrigin() {
		return fOrigin;
	}

	public boolean isDerived() {
		return fOrigin != null;
	}

	public int getId() {
		return fId;
	}

	@Override
	public String getName() {
		// A derivate is qualified by its origin: origin "gcc" and name "debug" give "gcc.debug",
		// the form the Declarations name lookups match.
		if (fOrigin != null) {
			return fOrigin.fName + "." + fName;
		} else {
			return fName;
		}
	}

	@Override
	public String toString() {
		if (fDisplay == null) {
			return fName;
		} else {
			return fDisplay;
		}
	}

	public void setDisplayName(String name) {

		// A derivate built from a display alone has no fName, so its first rename turns the
		// display into its name.
		if (fName == null) {
			fName = name;
			fDisplay = null;
		} else {
			fDisplay = name;
		}
		super.setName((fDisplay == null ? fName : fDisplay));
	}

	public abstract String getType();

	@Override
	public XMLWriter.Node toXML() {
		XMLWriter.Node node = new XMLWriter.Node(getType());
		node.addChild(super.toXML());
		node.addAttribute(new XMLWriter.Attribute("name", (fName != null ? fName : fDisplay)));
		// Derivates are written without an id, which is how the node constructor tells them apart
		// when reading.
		if (fOrigin != null) {
			if (fDisplay != null) {
				node.addAttribute(new XMLWriter.Attribute("display", fDisplay));
			}
		} else {
			node.addAttribute(new XMLWriter.Attribute("id", fId));
		}
		if (!getEnabled()) {
			node.addAttribute(new XMLWriter.Attribute("enabled", "0"));
		}
		if (fDerivedObjects != null) {
			for (DeclObject decl : fDerivedObjects) {
				node.addChild(decl.toXML());
			}
		}
		return node;
	}
}
