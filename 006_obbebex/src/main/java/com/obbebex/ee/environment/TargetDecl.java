/*
 * Target declaration that tracks which environment ids it supports. The set lives only on a
 * top-level declaration, and derivates forward both recording and checks to their origin.
 */
package com.obbebex.ee.environment;

import com.obbebex.ee.property.PropertyObject;
import com.obbebex.ee.util.Parser;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TargetDecl extends DeclObject {
	
	/**
	 * Null until the first id is added. While it is null, no environment counts as valid.
	 */
	private Set<Integer> fSupportedEnvironments;

	TargetDecl(PropertyObject targets, int id, String name) {
		super(targets, id, name);
	}

	TargetDecl(PropertyObject targets, PropertyObject decls, Node n) {
		super(targets, decls, n);
		for (Element derived : Parser.getElements(n, "derived")) {
			new TargetDecl(this, null, derived);
		}
	}

	private TargetDecl(TargetDecl parent, String display) {
		super(parent, display);
	}

	@Override
	protected TargetDecl derive(String display) {
		return new TargetDecl(this, display);
	}

	/**
	 * Adding id 3 on a derivate stores it in the origin's set, so every derivate of that origin
	 * then accepts environments with id 3.
	 */
	public void addSupportedEnvironment(int id) {
		if (isDerived()) {
			((TargetDecl) getOrigin()).addSupportedEnvironment(id);
		} else {
			if (fSupportedEnvironments == null) {
				fSupportedEnvironments = new HashSet<Integer>();
			}
			fSupportedEnvironments.add(id);
		}
	}

	public boolean isValidEnvironment(Environment environment) {
		if (isDerived()) {
			return ((TargetDecl) getOrigin()).isValidEnvironment(environment);
		}
		return fSupportedEnvironments != null && fSupportedEnvironments.contains(environment.getId());
	}

	public boolean isValidEnvironment(EnvironmentDecl env) {
		if (isDerived()) {
			return ((TargetDecl) getOrigin()).isValidEnvironment(env);
		}
		return fSupportedEnvironments != null && fSupportedEnvironments.contains(env.getId());
	}

	@Override
	public String getType() {
		if (isDerived())
			return "derived";
		return "target_decl";
	}
}
