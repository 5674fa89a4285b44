package com.obbebex.ee.environment;

import com.obbebex.ee.property.PropertyObject;
import com.obbebex.ee.util.Parser;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Supported target ids are collected only on the root declaration; derived declarations forward to
 * their origin.
 */
public class CompilerDecl extends DeclObject {
	private Set<Integer> fSupportedTargets;
		
	CompilerDecl(PropertyObject parent, int anId, String name) {
		super(parent, anId, name);
	}		

	CompilerDecl(PropertyObject parent, PropertyObject inherited, Node node) {
		super(parent, inherited, node);
		
		// Each derived child registers itself with this declaration as parent, so the returned
		// object is not kept here.
		for(Element e : Parser.getElements(node, "derived")) {
			new CompilerDecl(this, null, e);
		}	
	}

	private CompilerDecl(CompilerDecl origin, String name) {
		super(origin, name);
	}
	
	public String getType() {
		return isDerived() ? "derived" : "compiler_decl";
	}
		
	protected DeclObject derive(String name) {
		return new CompilerDecl(this, name);
	}
	
	/// Adds target id to the supported targets.
	public void addSupportedTarget(int targetId) {
		// collect all supported targets in root node.
		if (isDerived()) {
			((CompilerDecl) getOrigin()).addSupportedTarget(targetId);
		} else {
			// The set is created lazily on the first supported target.
			if (fSupportedTargets == null) {
				fSupportedTargets = new HashSet<Integer>();
			}
			fSupportedTargets.add(targetId);
		}
	}
	/// Whether compiler supports target.
	public boolean isValidTarget(Target target) {
		if (isDerived()) {
			return ((CompilerDecl) getOrigin()).isValidTarget(target);
		} else {
			// Before any target was added the set is still null, so no target is supported.
			return fSupportedTargets != null && fSupportedTargets.contains(target.getId());
		}
	}
	
	/// Whether compiler supports target.
	public boolean isValidTarget(TargetDecl targetDecl) {
		if (isDerived()) {
			return ((CompilerDecl) getOrigin()).isValidTarget(targetDecl);
		} else {
			return fSupportedTargets != null && fSupportedTargets.contains(targetDecl.getId());
		}
	}
}
