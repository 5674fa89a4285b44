package com.obbebex.ite.tessy.logic.impl.xml;

import com.obbebex.ite.tessy.logic.api.ITEObjectXMLEntity;

import org.w3c.dom.Element;

public class ITEObjectFactory {

	/**
	 * Creates no object yet; always returns null.
	 */
	static ITEObjectXMLEntity createObject(String name, ITEObjectXMLEntity parent, Class<?> t) {
		return null;
	}

	/**
	 * Recognizes the known node types but creates no object yet; always returns null.
	 */
	static ITEObjectXMLEntity createObject(ITEObjectXMLEntity parent, Element elem) {
		// Every branch is empty, so the result is null for every node name. The catch prints the
		// element and returns null.
		try {

			if ("project".equals(elem.getNodeName())) {
			}

			if ("folder".equals(elem.getNodeName())) {
			}

			if ("module".equals(elem.getNodeName())) {
			}

			if ("testobject".equals(elem.getNodeName())) {
			}

			if ("testcase".equals(elem.getNodeName())) {
			}

			if ("teststep".equals(elem.getNodeName())) {
			}

		}
		catch (Exception e) {
			System.out.println(elem.toString());
			e.printStackTrace();
			return null;
		}
		return null;
	}

}
