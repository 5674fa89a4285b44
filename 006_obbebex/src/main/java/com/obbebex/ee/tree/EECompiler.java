/*
 * Tree node wrapping a Compiler environment object under a section node. Its section, section name
 * and Environments all come from the parent, which must be an EESectionNode or the casts throw
 * ClassCastException. accept admits EETarget nodes whose Target the compiler reports as valid.
 * Renaming is allowed only while the compiler isn't read-only.
 */
package com.obbebex.ee.tree;

import com.obbebex.ee.environment.CompilerDecl;
import com.obbebex.ee.environment.Configuration;
import com.obbebex.ee.environment.EnvironmentObject;
import com.obbebex.ee.environment.Environments;
import com.obbebex.ee.environment.Target;

public class EECompiler extends EEEnvironmentNode {

	static final long serialVersionUID = 1;

	public EECompiler(com.obbebex.ee.environment.Compiler userObject) {
		super(userObject);
	}

	public com.obbebex.ee.environment.Compiler getCompiler() {
		return (com.obbebex.ee.environment.Compiler) this.getPropertyObject();
	}

	public CompilerDecl getCompilerDecl() {
		return (CompilerDecl) this.getCompiler().getDeclaration();
	}

	public Environments getEnvironments() {
		return ((EESectionNode) this.getParent()).getEnvironments();
	}

	@Override
	public Configuration.Section getSection() {
		return ((EESectionNode) this.getParent()).getSection();
	}

	@Override
	public String getSectionName() {
		return ((EESectionNode) this.getParent()).getSectionName();
	}

	@Override
	public boolean accept(EETreeNode node) {
		com.obbebex.ee.environment.Compiler compiler = (com.obbebex.ee.environment.Compiler) this
				.getUserObject();
		// EETargetDecl nodes and all other node types fall through to false.
		if (node instanceof EETarget) {
			return compiler.isValidTarget((Target) node.getUserObject());
		} else if (node instanceof EETargetDecl) {
		}
		return false;
	}

	@Override
	public boolean isNameEditable() {
		return !getCompiler().isReadOnly();
	}

	public void setName(String name) {
		if (isNameEditable()) {
			((EnvironmentObject) this.getPropertyObject()).setDisplayName(name);
			super.setName(name);
		} else
			throw new RuntimeException("Node name isn't mutable!");
	}
}
