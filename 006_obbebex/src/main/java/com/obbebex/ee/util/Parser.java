package com.obbebex.ee.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.obbebex.ee.property.BooleanProperty;
import com.obbebex.ee.property.DirectoryProperty;
import com.obbebex.ee.property.FileProperty;
import com.obbebex.ee.property.NumberProperty;
import com.obbebex.ee.property.Property;
import com.obbebex.ee.property.PropertyList;
import com.obbebex.ee.property.RealProperty;
import com.obbebex.ee.property.StringProperty;

/**
 * DOM helpers for reading configuration files: the root element of a file, child elements and
 * attributes, the merge key of an element and the property list of a properties element.
 */
public class Parser {

	/** Parses the file and returns its root element; a file that cannot be read or parsed throws. */
	public static Node parseFile(String filename) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// No DOCTYPE is accepted, so no external DTD or entity is read; a file that declares
			// one fails to parse and throws below.
			factory.setExpandEntityReferences(false);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(new File(filename)).getDocumentElement();
		} catch (Exception e) {
			// The message carries the file name, for a missing file as for broken XML.
			throw new RuntimeException("Cannot parse '" + filename + "': " + e.getMessage(), e);
		}
	}

	public static List<Element> getElements(Node node) {
		return getElements(node, null);
	}

	/** Child elements of the node, only those with the given name unless the name is null. */
	public static List<Element> getElements(Node node, String name) {
		List<Element> elements = new ArrayList<Element>();
		// A null node gives an empty list, so lookups chained through getChild on a missing
		// element end in null instead of throwing.
		if (node == null) {
			return elements;
		}
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Text, comment and whitespace nodes between the elements are skipped.
			if (child.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(child.getNodeName()))) {
				elements.add((Element) child);
			}
		}
		return elements;
	}

	public static List<Attr> getAttributes(Node node) {
		List<Attr> attributes = new ArrayList<Attr>();
		NamedNodeMap map = node.getAttributes();
		// Nodes other than elements have no attribute map and give an empty list.
		for (int i = 0; map != null && i < map.getLength(); i++) {
			attributes.add((Attr) map.item(i));
		}
		return attributes;
	}

	/** First child element with the given name, or null. */
	public static Node getChild(Node node, String name) {
		List<Element> elements = getElements(node, name);
		return elements.isEmpty() ? null : elements.get(0);
	}

	public static boolean hasAttribute(Node node, String attribute) {
		// False for null and for nodes other than elements.
		return node instanceof Element && ((Element) node).hasAttribute(attribute);
	}

	/** The attribute's value, or null when the node has no such attribute. */
	public static String getStringValue(Node node, String attribute) {
		// DOM returns an empty string for an absent attribute, so presence is checked first to
		// tell absent from empty.
		return hasAttribute(node, attribute) ? ((Element) node).getAttribute(attribute) : null;
	}

	/** True for "1" (as the writers store flags) or "true". */
	public static boolean getBooleanValue(Node node, String attribute) {
		String value = getStringValue(node, attribute);
		// A missing attribute, "0" or any other text gives false; "TRUE" also counts, since
		// parseBoolean ignores case.
		return "1".equals(value) || Boolean.parseBoolean(value);
	}

	public static int getIntValue(Node node, String attribute) {
		// A missing attribute throws a NullPointerException. Integer.decode reads "0x1F" and "#1F"
		// as 31, and a leading zero as octal: "010" is 8.
		return Integer.decode(getStringValue(node, attribute).trim()).intValue();
	}

	/**
	 * Key of an element when two configuration files are merged: the element names from the root
	 * down, each with its name attribute where it has one.
	 */
	public static String getNodePath(Node node) {
		StringBuilder path = new StringBuilder();
		// Walks up to the document node, so the path starts at the root element, e.g.
		// /configuration/environments/compiler[GNU GCC]/target[Host].
		for (Node n = node; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
			String name = getStringValue(n, "name");
			// Siblings of the same element name without a name attribute get the same key.
			path.insert(0, "/" + n.getNodeName() + (name == null ? "" : "[" + name + "]"));
		}
		return path.toString();
	}

	/** The property elements under a properties element, each by its type, value and flags. */
	public static PropertyList getPropertyList(Node properties) {
		PropertyList list = new PropertyList();
		for (Element e : getElements(properties, "property")) {
			String type = getStringValue(e, "type");
			String value = getStringValue(e, "value");
			String flagText = getStringValue(e, "flags");
			// A missing or empty flags attribute gives 0.
			long flags = flagText == null || flagText.length() == 0 ? 0 : NumberProperty.parseLong(flagText).longValue();
			Property property;
			if ("Boolean".equals(type)) {
				property = new BooleanProperty(flags, value, null);
			} else if ("Number".equals(type)) {
				property = new NumberProperty(flags, value, null);
			} else if ("Real".equals(type) || "Float".equals(type)) {
				property = new RealProperty(flags, value, null);
			} else if ("File".equals(type)) {
				property = new FileProperty(flags, value, null);
			} else if ("Directory".equals(type)) {
				property = new DirectoryProperty(flags, value, null);
			} else {
				property = new StringProperty(flags, value, null);
			}
			list.put(getStringValue(e, "name"), property);
		}
		return list;
	}
}
