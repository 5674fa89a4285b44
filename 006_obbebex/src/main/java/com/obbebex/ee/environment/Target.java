/*
 * Target entry under a compiler that owns its environment entries. Environments read from XML are
 * added without a check, and their ids are recorded as supported by the target declaration.
 * newEnvironment accepts only environments that the declaration already supports.
 */
package com.obbebex.ee.environment;

import com.obbebex.ee.property.PropertyObject;
import com.obbebex.ee.util.Parser;
import com.obbebex.ee.util.XMLWriter;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Target extends EnvironmentObject {

	private List<Environment> fEnvironments;

	public Target(PropertyObject compiler, TargetDecl decl, String display, boolean readOnly) {
		super(compiler, decl, display, readOnly);
		fEnvironments = new ArrayList<Environment>();
	}

	/**
	 * Each "environment" element is resolved by name in the shared Configuration. An undeclared
	 * one is reported on standard output and skipped.
	 */
	Target(PropertyObject comps, PropertyObject decls, Node n) {
		super(comps, decls, n);
		fEnvironments = new ArrayList<Environment>();
		for (Element ee : Parser.getElements(n, "environment")) {
			String name = Parser.getStringValue(ee, "name");
			EnvironmentDecl envD = Configuration.getSharedInstance().getEnvironmentDeclaration(name);
			if (null == envD) {
				System.out.println("Parse error: Environment '" + name + "' not declared.");
			} else {
				addEnvironment(new Environment(this, envD, ee));
			}
		}
	}

	public boolean isValidEnvironment(Environment environment) {
		return ((TargetDecl) fInherited).isValidEnvironment(environment);
	}

	public boolean isValidEnvironment(EnvironmentDecl env) {
		return ((TargetDecl) fInherited).isValidEnvironment(env);
	}

	public void removeEnvironment(Environment environment) {
		fEnvironments.remove(environment);
	}

	/**
	 * An environment whose id the declaration does not support is dropped without notice.
	 */
	public void newEnvironment(Environment environment) {
		if (isValidEnvironment(environment)) {
			fEnvironments.add(environment);
		}
	}

	/**
	 * Also widens the declaration's supported set, so a loaded environment later passes
	 * isValidEnvironment.
	 */
	Environment addEnvironment(Environment environment) {
		fEnvironments.add(environment);
		((TargetDecl) fInherited).addSupportedEnvironment(environment.getId());
		return environment;
	}

	public List<Environment> getEnvironments() {
		return fEnvironments;
	}

	@Override
	public String getType() {
		return "target";
	}

	@Override
	public XMLWriter.Node toXML() {
		// Environment children are added after the node built by the base class.
		XMLWriter.Node node = super.toXML();
		for (Environment elem : fEnvironments) {
			node.addChild(elem.toXML());
		}
		return node;
	}
}
