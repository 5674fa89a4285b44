/*
 * Environment entry under a target, tied to an environment declaration. It supplies only the
 * element type "environment" and uses the inherited serialization.
 */
package com.obbebex.ee.environment;

import com.obbebex.ee.property.PropertyObject;
import com.obbebex.ee.util.XMLWriter;

import org.w3c.dom.Node;

public class Environment extends EnvironmentObject {

	public Environment(PropertyObject envs, EnvironmentDecl decl, String display, boolean readOnly) {
		super(envs, decl, display, readOnly);
	}

	Environment(PropertyObject targ, PropertyObject decl, Node n) {
		super(targ, decl, n);
	}

	String getType() {
		return "environment";
	}

	@Override
	public XMLWriter.Node toXML() {
		return super.toXML();
	}
}
