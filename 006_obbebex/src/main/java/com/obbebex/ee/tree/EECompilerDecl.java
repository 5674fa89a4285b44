/*
 * Tree node for a compiler declaration. accept admits EETargetDecl and EETarget nodes whose
 * declaration or target the CompilerDecl reports as valid. Only derived declarations may be
 * renamed, and renaming changes just the declaration's display name.
 */
package com.obbebex.ee.tree;

import com.obbebex.ee.environment.CompilerDecl;
import com.obbebex.ee.environment.DeclObject;
import com.obbebex.ee.environment.Target;
import com.obbebex.ee.environment.TargetDecl;

public class EECompilerDecl extends EEDeclarationNode {

	static final long serialVersionUID = 1;

	public EECompilerDecl(CompilerDecl userObject) {
		super(userObject);
	}

	public CompilerDecl getCompilerDecl() {
		return (CompilerDecl) this.getDeclObject();
	}

	@Override
	public boolean isNameEditable() {
		return ((DeclObject) this.getUserObject()).isDerived();
	}

	@Override
	public void setName(String name) {
		// Unlike EEDefaultTreeNode.setName, this leaves the property object's name untouched and
		// updates only the display name.
		if (isNameEditable())
			((DeclObject) this.getUserObject()).setDisplayName(name);
		else
			throw new RuntimeException("Section name isn't mutable!");
	}

	@Override
	public boolean accept(EETreeNode node) {
		if (node instanceof EETargetDecl) {
			return ((CompilerDecl) this.getUserObject())
					.isValidTarget((TargetDecl) node.getUserObject());
		} else if (node instanceof EETarget) {
			return ((CompilerDecl) this.getUserObject()).isValidTarget((Target) node.getUserObject());
		}
		return false;
	}
}
