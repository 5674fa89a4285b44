/*
 * Base tree node for declaration objects, exposing the user object as a DeclObject to subclasses
 * such as EECompilerDecl and EEEnvironmentDecl.
 */
package com.obbebex.ee.tree;

import com.obbebex.ee.environment.DeclObject;

public abstract class EEDeclarationNode extends EEDefaultTreeNode {

	static final long serialVersionUID = 1;

	public EEDeclarationNode(DeclObject userObject) {
		super(userObject);
	}

	public DeclObject getDeclObject() {
		return (DeclObject) this.getUserObject();
	}

}
