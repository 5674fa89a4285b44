/*
 * Tree node for an Environment placed under an EETarget, which supplies the Environments. The
 * section and section name come from the parent EEEnvironmentNode. getEnvironmentName builds a
 * dotted path from this node up to and including the nearest EECompiler. getKey puts a section
 * name in front of that path to form a configuration key.
 */
package com.obbebex.ee.tree;

import com.obbebex.ee.environment.Configuration;
import com.obbebex.ee.environment.Environment;
import com.obbebex.ee.environment.EnvironmentDecl;
import com.obbebex.ee.environment.EnvironmentObject;
import com.obbebex.ee.environment.Environments;

public class EEEnvironment extends EEEnvironmentNode {

	static final long serialVersionUID = 1;

	public EEEnvironment(Environment userObject) {
		super(userObject);
	}

	public Environment getEnvironment() {
		return (Environment) this.getPropertyObject();
	}

	public EnvironmentDecl getEnvironmentDecl() {
		return (EnvironmentDecl) this.getEnvironment().getDeclaration();
	}

	public Environments getEnvironments() {
		return ((EETarget) this.getParent()).getEnvironments();
	}

	@Override
	public Configuration.Section getSection() {
		return ((EEEnvironmentNode) this.getParent()).getSection();
	}

	@Override
	public String getSectionName() {
		return ((EEEnvironmentNode) this.getParent()).getSectionName();
	}

	@Override
	public boolean isNameEditable() {
		return !getEnvironment().isReadOnly();
	}

	public String getEnvironmentName() {
		String name = this.toString();
		// For example, "Debug" under target "X86" under compiler "GCC" gives "GCC.X86.Debug"; with
		// no EECompiler ancestor, the path runs up to the root.
		for (EETreeNode node = this.parentNode(); node != null; node = node.parentNode())
		{
			name = node.toString() + "." + name;
			if (node instanceof EECompiler)
				break;
		}
		return name;
	}

	public void setName(String name) {
		if (isNameEditable()) {
			// The property object's name is set first, then the environment object's display name.
			super.setName(name);
			((EnvironmentObject) this.getUserObject()).setDisplayName(name);
		} else
			throw new RuntimeException("Node name isn't mutable!");
	}

	@Override
	public boolean accept(EETreeNode node) {
		return false;
	}

	public String getKey(Configuration.Section section) {
		// A null section falls back to the one inherited from the parent, so the key is that
		// section's name, a dot, and the environment path.
		String sectionName = (section == null) ? getSectionName() : section.toString();
		String targetName = getEnvironmentName();

		return sectionName + "." + targetName;
	}
}
