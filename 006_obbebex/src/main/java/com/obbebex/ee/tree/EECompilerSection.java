/*
 * Fixed "Compiler" grouping node with no configuration section: getSection and getSectionName
 * return null, and accept rejects every node.
 */
package com.obbebex.ee.tree;

import com.obbebex.ee.environment.Configuration;

public class EECompilerSection extends EESectionNode {

	static final long serialVersionUID = 1;

	public EECompilerSection() {
		super("Compiler");
	}

	@Override
	public Configuration.Section getSection()
	{
		return null;
	}

	@Override
	public String getSectionName()
	{
		return null;
	}

	@Override
	public String toString()
	{
		return "Compiler";
	}

	@Override
	public boolean accept(EETreeNode node) {
		return false;
	}
}
