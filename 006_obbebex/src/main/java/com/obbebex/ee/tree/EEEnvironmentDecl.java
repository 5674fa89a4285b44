/*
 * Tree node for an environment declaration whose accept admits only other EEEnvironmentDecl nodes.
 * Only derived declarations may be renamed, renaming changes just the display name, and setName
 * throws otherwise.
 */
package com.obbebex.ee.tree;

import com.obbebex.ee.environment.DeclObject;
import com.obbebex.ee.environment.EnvironmentDecl;

public class EEEnvironmentDecl extends EEDeclarationNode {

	static final long serialVersionUID = 1;

	public EEEnvironmentDecl(EnvironmentDecl userObject) {
		super(userObject);
	}

	public EnvironmentDecl getEnvironmentDecl() {
		return (EnvironmentDecl) this.getDeclObject();
	}

	@Override
	public boolean isNameEditable() {
		return ((DeclObject) this.getUserObject()).isDerived();
	}

	@Override
	public void setName(String name) {
		if (isNameEditable())
			((DeclObject) this.getUserObject()).setDisplayName(name);
		else
			throw new RuntimeException("Node name isn't mutable!");
	}

	@Override
	public boolean accept(EETreeNode node) {
		if (node instanceof EEEnvironmentDecl)
			return true;
		return false;
	}
}
