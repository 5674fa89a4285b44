/*
 * Builds an in-memory tree of named nodes with string attributes and writes it as indented XML to
 * a file. Callers either start from a root name and grow the tree with addChild and addAttribute,
 * or copy a DOM element tree through the Node(org.w3c.dom.Node) constructor, which keeps only a
 * fixed set of attributes. write checks or creates the target file, prints the XML declaration,
 * then recurses through writeNode, which indents one space per level and escapes attribute values
 * through encode.
 */
package com.obbebex.ee.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class XMLWriter {
		
	private Node fRoot = null;

	public XMLWriter(String rootName) {
		this.fRoot = new Node(rootName);
	}	

	public XMLWriter(Node rootNode) {
		fRoot = rootNode;
	}	

	/**
	 * Throws IllegalArgumentException for a null or write-protected path and RuntimeException when
	 * the file cannot be created or opened; an existing file is overwritten from the start, since
	 * the FileOutputStream is not opened in append mode.
	 */
	public void write(String targetFile) {
		if (null == targetFile) {
			throw new IllegalArgumentException("Null parameter passed");
		}
		File file = new File(targetFile);
		if (file.exists()) {
			if (!file.canWrite()) {
				throw new IllegalArgumentException("File '" + targetFile + "' is write protected");
			}
		} else {
			try {
				file.createNewFile();
			} catch (Exception e) {
				throw new RuntimeException("Failed to create file '" + targetFile + "'; " + e.getMessage());
			}
		}
		PrintWriter pw = null;

		try { 
			pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "ISO-8859-1"));
		} catch (Exception e) {
			throw new RuntimeException("Failed to open file '" + targetFile + "'; " + e.getMessage());
		}
		// The declaration claims ISO-8859-1, and the PrintWriter encodes with that same charset
		// regardless of the platform default.
		pw.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");		
		writeNode(pw, fRoot, 0);
		// Closing flushes the buffered PrintWriter; output reaches the file only from this point.
		pw.close();		
	}

	/**
	 * A node without children becomes a self-closing tag such as <a x="1"/>; otherwise each child
	 * is written one level deeper and the closing tag returns to this node's indent. Element and
	 * attribute names are written as given; only values pass through encode.
	 */
	private void writeNode(PrintWriter pw, Node node, int indent) {
		writeIndent(pw, indent);
		pw.print("<" + node.fName);
		for (Attribute attr : node.fAttributes) {
			pw.print(" " + attr.fName + "=\"" + encode(attr.fValue) + "\"");
		}
		if (node.fChildren.isEmpty()) {
			pw.println("/>");
		} else {
			pw.println(">");
			for(Node child : node.fChildren) {
				writeNode(pw, child, indent+1);
			}
			writeIndent(pw, indent);
			pw.println("</" + node.fName + ">");
		}
	}

	private void writeIndent(PrintWriter pw, int indent) {
		for(int i = 0; i < indent; i++) {
			pw.print(' ');
		}
	}

	/**
	 * Example: the value a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;. A null value throws
	 * NullPointerException from toCharArray.
	 */
	private String encode(String str) {
		String answer = "";

		char[] charData = str.toCharArray();

		for (int cnt = 0; cnt < charData.length; cnt++) {
			char chr = charData[cnt];

			// Control characters become numeric references, e.g. a tab (9) becomes "&#9;", so they
			// survive inside quoted attribute values.
			if (chr < 0x20) {
				answer = answer + "&#" + ((int) chr) + ";";
			} else {
				if (chr == '<') {
					answer = answer + "&lt;";
				} else if (chr == '>') {
					answer = answer + "&gt;";
				} else if (chr == '&') {
					answer = answer + "&amp;";
				} else if (chr == '\'') {
					answer = answer + "&apos;";
				} else if (chr == '"') {
					answer = answer + "&quot;";
				} else {
					answer = answer + chr;
				}
			}
		}

		return answer;
	}	
	
	/**
	 * Name/value pair written as name="value"; the int constructor stores the decimal text, so 42
	 * is kept as "42".
	 */
	public static class Attribute {
		String fName;
		String fValue;
		
		public Attribute(String name, String value) {
			this.fName = name;
			this.fValue = value;
		}
		public Attribute(String name, int value) {
			this.fName = name;
			this.fValue = Integer.toString(value);
		}
	}
	
	/**
	 * Attributes and children keep insertion order, which is the order writeNode emits them in.
	 */
	public static class Node {
		String fName;
		List<Attribute> fAttributes = new ArrayList<Attribute>();
		List<Node> fChildren = new ArrayList<Node>();
		
		public Node(String name) {
			this.fName = name;
		}

		/**
		 * Copies a DOM node and, recursively, its child elements. For an element named property
		 * only type, name, value and flags are kept, for any other element only name, display, id
		 * and enabled, added in that fixed order rather than document order; all other attributes
		 * are dropped.
		 */
		public Node(org.w3c.dom.Node domNode) {
			this.fName = domNode.getNodeName();
			if (domNode instanceof Element) {
				NamedNodeMap domAttributes = ((Element) domNode).getAttributes();
				List<String> checkedAttributes = new ArrayList<String>();
				if (domAttributes.getLength() > 0) {
					if (fName.equals("property")) {
						checkedAttributes.add("type");
						checkedAttributes.add("name");
						checkedAttributes.add("value");
						checkedAttributes.add("flags");
					} else {
						checkedAttributes.add("name");
						checkedAttributes.add("display");
						checkedAttributes.add("id");
						checkedAttributes.add("enabled");
					}
					String value = null;
					for (String attrName : checkedAttributes) {
						org.w3c.dom.Node attrNode = domAttributes.getNamedItem(attrName);
						// An absent attribute gives null from getNamedItem, fails the instanceof
						// test and is skipped, so only attributes present in the DOM are copied.
						if (attrNode instanceof Attr) {
							value = ((Attr) attrNode).getValue();
							this.addAttribute(new Attribute(attrName, value == null ? "" : value));
						}
					}				
				}
			}
			// Each child element returned by Parser.getElements becomes a child Node, converted by
			// this same constructor.
			for (Element domChild : Parser.getElements(domNode)) {
				addChild(new Node(domChild));
			}
		}
		
		/**
		 * Returns the new child so the caller can add attributes and grandchildren to it directly.
		 */
		public Node addChild(String name) {
			Node child = new Node(name);
			fChildren.add(child);
			return child;
		}

		/**
		 * A null child is not added and null is returned.
		 */
		public Node addChild(Node child) {
			if (null != child) {
				fChildren.add(child);
			}
			return child;
		}
		
		public Attribute addAttribute(Attribute attribute) {
			fAttributes.add(attribute);
			return attribute;
		}

		public Attribute addAttribute(String name, String value) {
			return addAttribute(new Attribute(name, value));
		}
	}
}
