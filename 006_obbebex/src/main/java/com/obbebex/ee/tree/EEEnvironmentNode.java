/*
 * Abstract base for environment tree nodes over an EnvironmentObject, and subclasses must report
 * their configuration section. Enabling a node also enables its declaration and, through
 * recursion, each EEEnvironmentNode parent, so enabling spreads up the chain.
 */
package com.obbebex.ee.tree;

import com.obbebex.ee.environment.Configuration;
import com.obbebex.ee.environment.DeclObject;
import com.obbebex.ee.environment.EnvironmentObject;

import javax.swing.tree.TreeNode;

public abstract class EEEnvironmentNode extends EEDefaultTreeNode {

	public EEEnvironmentNode(EnvironmentObject userObject) {
		super(userObject);
	}

	@Override
	public void setEnabled(boolean enabled) {
		EnvironmentObject pao = getEnvironmentObject();
		if (pao != null) {
			if (enabled) {
				DeclObject decl = pao.getDeclaration();
				// Spreading up happens only when the object or its declaration is still disabled,
				// and disabling affects just this object.
				if (!pao.getEnabled() || !decl.getEnabled()) {
					TreeNode parent = this.getParent();
					if (parent instanceof EEEnvironmentNode)
						((EEEnvironmentNode) parent).setEnabled(true);
					decl.setEnabled(true);
				}
			}
			pao.setEnabled(enabled);
		}
	}
	
	public abstract Configuration.Section getSection();
	public abstract String getSectionName();
	
	public EnvironmentObject getEnvironmentObject() {
		return (EnvironmentObject) this.getUserObject();
	}
}
