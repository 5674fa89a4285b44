/*
 * Environment declaration that can have derivates. Its node constructor turns each nested
 * "derived" element into a derivate of itself. getType names derivates "derived", so they are
 * written in the form that is read back.
 */
package com.obbebex.ee.environment;

import com.obbebex.ee.property.PropertyObject;
import com.obbebex.ee.util.Parser;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EnvironmentDecl extends DeclObject {
	
	EnvironmentDecl(PropertyObject parent, int id, String name) {
		super(parent, id, name);
	}

	EnvironmentDecl(PropertyObject envs, PropertyObject decls, Node n) {
		super(envs, decls, n);
		for (Element derived : Parser.getElements(n, "derived")) {
			new EnvironmentDecl(this, null, derived);
		}
	}

	private EnvironmentDecl(EnvironmentDecl parent, String display) {
		super(parent, display);
	}

	@Override
	protected EnvironmentDecl derive(String display) {
		return new EnvironmentDecl(this, display);
	}

	@Override
	public String getType() {
		if (isDerived())
			return "derived";
		return "environment_decl";
	}
}
