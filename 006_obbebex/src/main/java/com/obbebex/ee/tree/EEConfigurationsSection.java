/*
 * Fixed "Configurations" grouping node with no configuration section, so getSection and
 * getSectionName return null and accept rejects every node.
 */
package com.obbebex.ee.tree;

import com.obbebex.ee.environment.Configuration;

public class EEConfigurationsSection extends EESectionNode {

	static final long serialVersionUID = 1;

	public EEConfigurationsSection() {
		super("Configurations");
	}

	@Override
	public Configuration.Section getSection()
	{
		return null;
	}

	@Override
	public boolean accept(EETreeNode node) {
		return false;
	}

	@Override
	public String getSectionName()
	{
		return null;
	}
}
