/*
 * Fixed "Environments" grouping node with no configuration section: getSection and getSectionName
 * return null, and accept rejects every node.
 */
package com.obbebex.ee.tree;

import com.obbebex.ee.environment.Configuration;

public class EEEnvironmentsSection extends EESectionNode {

	static final long serialVersionUID = 1;

	public EEEnvironmentsSection() {
		super("Environments");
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
		return "Environments";
	}

	@Override
	public boolean accept(EETreeNode node) {
		return false;
	}
}
